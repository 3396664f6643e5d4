/*
 * Reads OSD package records through the shared persistence layer and derives values from them: a
 * package's relative upload folder, its version, its source URL rows, an id-to-name map of
 * packages not marked deleted, and its size on disk. getInstance hands out one shared instance.
 * checkPackName and getPackageSize both rely on the stored PACKAGE_PATH, which checkPackName
 * expects to equal the path built by getOSDUploadDirRelative.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDHttpRepositoryUtil;
import com.me.osd.server.util.OSDPackageUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDPackage {
	private static OSDPackage osdPackage = null;
	private Logger osdlogger = Logger.getLogger("OSDLogger");

	/**
	 * Lazily creates the single shared instance; synchronized so that two first callers cannot
	 * each build their own.
	 */
	public static synchronized OSDPackage getInstance() {
		if (osdPackage == null) {
			osdPackage = new OSDPackage();
		}
		return osdPackage;
	}

	/**
	 * Prefixes the customer id unless it is -1, so customer 5 and package Win10 give
	 * 5/osduploads/Win10 with the platform separator, while -1 gives osduploads/Win10. customerID
	 * is unboxed for the comparison, so it must not be null.
	 */
	public String getOSDUploadDirRelative(Long customerID, String packageName) {
		String custIDPath = customerID != -1L ? customerID + File.separator : "";

		String swuploadPath = custIDPath + "osduploads" + File.separator + packageName;

		return swuploadPath;
	}

	/**
	 * The starting value of 1 is not a fallback: any failure in the query or the parse is logged
	 * and rethrown as a SyMException with code 1001.
	 */
	public long getOSDPackageVersion(Long packageID) throws SyMException {
		long packageVersion = 1;
		try {
			Criteria criteria = new Criteria(Column.getColumn("OSDPackageVersion", "PACKAGE_ID"), packageID, QueryConstants.EQUAL, false);
			DataObject packageVersionDO = SyMUtil.getPersistence().get("OSDPackageVersion", criteria);
			packageVersion = Long.parseLong(packageVersionDO.getFirstValue("OSDPackageVersion", "PACKAGE_VERSION")
					.toString());
		} catch (Exception ex) {
			osdlogger.log(Level.SEVERE,
					"Caught exception while retrieving master meta data for given repository name : " + packageID, ex);
			throw new SyMException(1001, ex.getMessage(), ex.fillInStackTrace());
		}
		return packageVersion;
	}

	public DataObject getOSDPackageDO(Criteria criteria) throws Exception {
		try {
			DataObject dataObject = SyMUtil.getPersistence().get("OSDPackage", criteria);
			return dataObject;
		} catch (Exception e) {
			osdlogger.log(Level.SEVERE, "exception in fetching all packages");
			throw e;
		}
	}

	/**
	 * Unlike getOSDPackageDO, a failed query here is logged and swallowed, so callers receive null
	 * and must check for it.
	 */
	public DataObject getOSDPackageSourceURLDO(Criteria pkgToSrouceCrit) throws Exception {
		DataObject packageFiles = null;
		try {
			packageFiles = SyMUtil.getPersistence().get("OSDPackageSourceURL", pkgToSrouceCrit);
		} catch (Exception e) {
			osdlogger.log(Level.SEVERE, "exception in fetching osdpacktosourceurl", e);
		}
		return packageFiles;
	}

	/**
	 * Selects the OSDPackageSourceURL rows for the package id, and yields null when the query
	 * fails.
	 */
	public DataObject getIncludedFilesForPackage(Long packageID) throws Exception {
		DataObject packageFiles = null;
		try {
			Criteria packageFilesCriteria = new Criteria(Column.getColumn("OSDPackageSourceURL", "PACKAGE_ID"),
					packageID, QueryConstants.EQUAL);
			packageFiles = getOSDPackageSourceURLDO(packageFilesCriteria);
		} catch (Exception e) {
			osdlogger.log(Level.SEVERE, "exception in getting included files for the package", e);
		}
		return packageFiles;
	}

	/**
	 * An empty result gives an empty table, and a failure is logged and rethrown, so no partial
	 * map is returned.
	 */
	public Hashtable<Long, String> fetchAllOSDPackagesUI() throws Exception {
		Hashtable<Long, String> packages = new Hashtable<Long, String>();
		Iterator<Row> it;
		try {
			DataObject allpackages = getOSDPackageDO(new Criteria(Column.getColumn("OSDPackage", "IS_DELETED"),
					OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL));
			if (!allpackages.isEmpty()) {
				it = allpackages.getRows("OSDPackage");
				while (it.hasNext()) {
					Row r = it.next();
					packages.put(Long.parseLong(r.get("PACKAGE_ID").toString()), r.get("PACKAGE_NAME").toString());
				}
			}
		} catch (Exception e) {
			osdlogger.log(Level.SEVERE, "exception in creating packageStrucutre for UI ", e);
			throw e;
		}
		return packages;
	}

	/**
	 * Removes from a copy of firstList every occurrence of each element of secondList, matched by
	 * equals, so [a, b, a, c] minus [a] gives [b, c]. An empty secondList returns firstList itself
	 * rather than a copy, and an empty firstList or any exception yields null.
	 */
	public ArrayList subtractArrays(ArrayList firstList, ArrayList secondList) throws Exception {
		ArrayList returnArray = null;
		try {
			if (secondList.isEmpty()) {
				return firstList;
			}

			if (firstList.isEmpty()) {
				return null;
			}

			returnArray = new ArrayList(firstList);
			returnArray.removeAll(secondList);
		} catch (Exception e) {
			osdlogger.log(Level.SEVERE, "exception in subtracting", e);
			return null;
		}
		return returnArray;
	}

	/**
	 * Matches a package that is not deleted by both its name and the relative path built for that
	 * name and customer. Returns the first PACKAGE_ID found, or null when nothing matches or on
	 * any exception.
	 */
	public Long checkPackName(String packageName, Long customerID) {
		try {
			Criteria crit = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_NAME"), packageName, QueryConstants.EQUAL);
			crit = crit.and(Column.getColumn("OSDPackage", "PACKAGE_PATH"),
					getOSDUploadDirRelative(customerID, packageName), QueryConstants.EQUAL, false);
			crit = crit.and(Column.getColumn("OSDPackage", "IS_DELETED"), Integer.valueOf(0), QueryConstants.EQUAL);
			DataObject osdPackageDO = getOSDPackageDO(crit);
			if (osdPackageDO.isEmpty())
				return null;
			return Long.parseLong(osdPackageDO.getFirstRow("OSDPackage").get("PACKAGE_ID").toString());
		} catch (NullPointerException e1) {
			osdlogger.log(Level.SEVERE, "package Name does not exist", e1);
		} catch (Exception e) {
			osdlogger.log(Level.SEVERE, "exception in checking packageName", e);
		}
		return null;
	}

	public Long getPackageSize(long packageId) throws Exception {
		try {
			Criteria packageCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"),Long.valueOf(packageId), QueryConstants.EQUAL);

			DataObject packageDO = getOSDPackageDO(packageCriteria);
			String baseDirectory = OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir();
			// The absolute folder is the HTTP repository base directory plus the stored relative
			// PACKAGE_PATH. getFolderSize receives it together with the package's file names.
			// Failures are logged and rethrown.
			String path = baseDirectory + File.separator+packageDO.getFirstValue("OSDPackage", "PACKAGE_PATH").toString();
			return OSDUtil.getInstance().getFolderSize(path,OSDPackageUtil.getInstance().getPackageFileNames(packageId));
		} catch (Exception e) {
			osdlogger.log(Level.WARNING, "Exception in getting package size", e);
			throw e;
		}
	}

}
