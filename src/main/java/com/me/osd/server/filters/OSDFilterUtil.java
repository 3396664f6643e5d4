/*
 * Checks that resource identifiers named in an incoming REST request exist, so that a request
 * filter can reject requests that refer to unknown records. getParamList and getresourceList pull
 * the identifiers from a path parameter, a query parameter or a JSON body field, as an
 * OSDValidation annotation directs. validatePathQueryPayload then maps a resource-type string to
 * one isValid... check and aborts the request with an error response when that check fails. Each
 * check queries the persistence layer for the given IDs, either with the thread's customer filter
 * in force or with it suspended through CustomerInfoThreadLocal. Most checks then compare the
 * returned rows against the requested IDs; the driver and vendor-driver checks compare row counts.
 */
package com.me.osd.server.filters;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.v1.service.RepositoryServiceConstants;
import com.me.osd.common.core.DriverUtil;
import com.me.osd.server.util.OSDPEMediaUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.jersey.message.internal.ReaderWriter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
public class OSDFilterUtil {
	private static Logger osdLogger = Logger.getLogger("OSDLogger");
	/**
	 * String forms "true" and "false", passed to CustomerInfoThreadLocal.setSkipCustomerFilter,
	 * which takes a string flag.
	 */
	private static final String BOOLEAN_TRUE = Boolean.TRUE.toString();
	private static final String BOOLEAN_FALSE = Boolean.FALSE.toString();

	private OSDFilterUtil() {
	};

	/**
	 * Returns true only if every requested value appears in the given column of the fetched rows.
	 * Values on both sides go through normalizeValue, so type and surrounding spaces do not
	 * matter: the request value " 12 " matches a stored Long 12. An empty paramList yields true,
	 * and duplicate requested values are harmless because lookup is by set membership.
	 */
	private static boolean containsAllValues(DataObject dataObject, String tableName, String columnName, List paramList, boolean ignoreCase)
			throws Exception {
		Set<String> foundValues = new HashSet<>();
		for (Object value : DBUtil.getColumnValuesAsList(dataObject.getRows(tableName), columnName)) {
			foundValues.add(normalizeValue(value, ignoreCase));
		}
		for (Object param : paramList) {
			if (!foundValues.contains(normalizeValue(param, ignoreCase))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * String.valueOf turns a null into the text "null" rather than throwing. The lower-casing uses
	 * Locale.ROOT so the result does not depend on the server's default locale.
	 */
	private static String normalizeValue(Object value, boolean ignoreCase) {
		String text = String.valueOf(value).trim();
		return ignoreCase ? text.toLowerCase(Locale.ROOT) : text;
	}

	/**
	 * Reads the whole request body into memory, then puts a fresh stream over the same bytes back
	 * on the context. Without that reset, the resource method or a later filter would find the
	 * body already consumed. Because of this, the method can be called more than once per request.
	 * An empty body parses as "{}", an empty JSONObject. A non-JSON body makes the JSONObject
	 * constructor throw.
	 */
	public static JSONObject getEntityBodyAsJsonObject(ContainerRequestContext requestContext) throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		InputStream payloadInputStream = requestContext.getEntityStream();
		String payload = "{}";
		ReaderWriter.writeTo(payloadInputStream, byteArrayOutputStream);
		byte[] requestEntity = byteArrayOutputStream.toByteArray();
		if (requestEntity.length != 0) {
			payload = new String(requestEntity, StandardCharsets.UTF_8);
		}
		requestContext.setEntityStream(new ByteArrayInputStream(requestEntity));
		return new JSONObject(payload);
	}

	/**
	 * Returns a map with two keys. "resourceList" holds the IDs for the annotation's main
	 * parameter. "resourceDependencyMap" maps each dependency name to its own ID list.
	 */
	public static Map getParamList(ContainerRequestContext containerRequestContext, OSDValidation osdValidation) throws Exception {
		Map paramMap = new HashMap();
		List resourceIDList = getresourceList(containerRequestContext, osdValidation.pathParam(), osdValidation.queryParam(), osdValidation.payload());
		Map dependencyMap = new HashMap();
		// The two dependency arrays are read in parallel by index, so dependencyResource must have
		// at least as many entries as dependencyResourceLocation. With a location other than the
		// three known words, all three names stay empty, and getresourceList returns an empty list
		// for that dependency.
		for (int index = 0; index < osdValidation.dependencyResourceLocation().length; index++) {
			String value = osdValidation.dependencyResource()[index];
			String dependenceLocation = osdValidation.dependencyResourceLocation()[index];
			String pathParam = "";
			String queryParam = "";
			String payload = "";
			if (dependenceLocation.equals("pathParam")) {
				pathParam = value;
			} else if (dependenceLocation.equals("queryParam")) {
				queryParam = value;
			} else if (dependenceLocation.equals("payload")) {
				payload = value;
			}
			dependencyMap.put(value, getresourceList(containerRequestContext, pathParam, queryParam, payload));
		}
		paramMap.put("resourceList", resourceIDList);
		paramMap.put("resourceDependencyMap", dependencyMap);
		return paramMap;
	}

	/**
	 * Only the first non-empty source is used, in this order: path parameter, then query
	 * parameter, then body field. A path parameter gives a one-element list from its first value.
	 * A query value "3,5,7" is split on commas into ["3","5","7"], without trimming;
	 * containsAllValues trims later. A body field that is a string gives one element, and a JSON
	 * array gives its elements. A field of any other type, or a missing field, leaves the list
	 * empty, and an empty list makes every isValid... check pass.
	 */
	public static List getresourceList(ContainerRequestContext containerRequestContext, String pathParam, String queryParam, String payload) throws Exception {
		MultivaluedMap<String, String> pathParameters = containerRequestContext.getUriInfo().getPathParameters();
		MultivaluedMap<String, String> queryParameters = containerRequestContext.getUriInfo().getQueryParameters();
		List resourceIDList = new ArrayList();
		if (!pathParam.isEmpty() && pathParameters.containsKey(pathParam)) {
			// Arrays.asList returns a fixed-size list, so callers must not add to or remove from
			// the result; exculingExistingMediaDriverID copies it before removing.
			resourceIDList = Arrays.asList(((List) pathParameters.get(pathParam)).toArray()[0].toString());
		} else if (!queryParam.isEmpty() && queryParameters.containsKey(queryParam)) {
			String queryString = ((List) queryParameters.get(queryParam)).toArray()[0].toString();
			resourceIDList = Arrays.asList(queryString.split(","));
		} else if ((!payload.isEmpty())) {
			JSONObject requestBody = getEntityBodyAsJsonObject(containerRequestContext);
			if (requestBody.has(payload)) {
				Object obj = requestBody.get(payload);
				if (obj instanceof String) {
					resourceIDList.add(String.valueOf(obj));
				} else if (obj instanceof JSONArray) {
					resourceIDList = ((JSONArray) obj).toList();
				}
			}
		}
		return resourceIDList;
	}

	/**
	 * Empty paramList means nothing to check and returns true. Otherwise every requested
	 * OSD_RESOURCE_ID must come back from the query.
	 */
	public static boolean isValidOSDResource(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			// With checkCustomerRel the query runs with whatever customer filtering the thread
			// already has. Otherwise the filter is switched off only for this one query.
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("OSDResource",
						new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), paramList.toArray(), QueryConstants.IN));
			}
			else {
				// The finally block sets the flag to "false" even if the query throws, so a later
				// query on the same thread is not left unfiltered. It writes "false" outright and
				// does not restore any earlier value.
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"),
							paramList.toArray(), 8));
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			if (!containsAllValues(dataObject, "OSDResource", "OSD_RESOURCE_ID", paramList, false)) {
				return Boolean.FALSE;
			}
		}

		return Boolean.TRUE;
	}

	/**
	 * Same pattern as isValidOSDResource, applied to BRANCH_OFFICE_ID in BranchOfficeDetails.
	 * Example: IDs ["4","9"] where only row 4 comes back gives false.
	 */
	public static boolean isValidRemoteOffice(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("BranchOfficeDetails",
						new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), paramList.toArray(), 8));
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("BranchOfficeDetails",
							new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), paramList.toArray(), 8));
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			if (!containsAllValues(dataObject, "BranchOfficeDetails", "BRANCH_OFFICE_ID", paramList, false)) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * Same lookup-and-compare pattern for PE_MEDIA_ID in PEMediaDetails.
	 */
	public static boolean isValidMedia(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("PEMediaDetails",
						new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), paramList.toArray(), 8));
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("PEMediaDetails",
							new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), paramList.toArray(), 8));
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			if (!containsAllValues(dataObject, "PEMediaDetails", "PE_MEDIA_ID", paramList, false)) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * Checks SHARE_REPOSITORY_ID with no restriction on storage type. isValidImageRepository and
	 * isValidDriverRepository add that restriction.
	 */
	public static boolean isValidRepository(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("ShareRepository",
						new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), paramList.toArray(), 8));
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("ShareRepository",
							new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), paramList.toArray(), 8));
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			if (!containsAllValues(dataObject, "ShareRepository", "SHARE_REPOSITORY_ID", paramList, false)) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * Same lookup-and-compare pattern for IMAGE_ID in ImageDetails.
	 */
	public static boolean isValidImage(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"),
						paramList.toArray(), 8));
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"),
							paramList.toArray(), 8));
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			if (!containsAllValues(dataObject, "ImageDetails", "IMAGE_ID", paramList, false)) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * Same lookup-and-compare pattern for USMT_BACKUP_ID in USMTBackupDetails.
	 */
	public static boolean isValidUSMT(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("USMTBackupDetails", new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"),
						paramList.toArray(), 8));
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("USMTBackupDetails", new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"),
							paramList.toArray(), 8));
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			if (!containsAllValues(dataObject, "USMTBackupDetails", "USMT_BACKUP_ID", paramList, false)) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * The inner join with ImageDetails drops replication rows whose IMAGE_ID has no ImageDetails
	 * row. A replication ID is therefore accepted only when its image row is also returned.
	 */
	public static boolean isValidReplication(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			SelectQuery selectQuery;
			selectQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
			Join join = new Join("ImageReplicationDetails", "ImageDetails", new String[] { "IMAGE_ID" }, new String[] { "IMAGE_ID" },
					Join.INNER_JOIN);
			Criteria criteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), paramList.toArray(), QueryConstants.IN);
			selectQuery.addJoin(join);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("ImageDetails", "*"));
			// IMAGE_REPLICATION_ID must be selected, because containsAllValues reads that column
			// from the result.
			selectQuery.addSelectColumn(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"));
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get(selectQuery);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get(selectQuery);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			if (!containsAllValues(dataObject, "ImageReplicationDetails", "IMAGE_REPLICATION_ID", paramList, false)) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * A repository passes only if it exists and its STORAGE_TYPE is one of
	 * RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES. An existing repository of another type
	 * makes the whole request fail.
	 */
	public static boolean isValidDriverRepository(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), paramList.toArray(), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES,
					QueryConstants.IN));
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("ShareRepository", criteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("ShareRepository", criteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			if (!containsAllValues(dataObject, "ShareRepository", "SHARE_REPOSITORY_ID", paramList, false)) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * Looks up Resource rows by NAME, limited to RESOURCE_TYPE 5. The final comparison ignores
	 * case and surrounding spaces, so a requested " Corp " matches a stored "CORP".
	 */
	public static boolean isValidDomainName(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(5), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), paramList.toArray(), QueryConstants.IN, false));
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("Resource", criteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("Resource", criteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			if (!containsAllValues(dataObject, "Resource", "NAME", paramList, true)) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * Same RESOURCE_TYPE restriction as isValidDomainName, but matched on RESOURCE_ID with exact,
	 * case-sensitive comparison.
	 */
	public static boolean isValidDomainId(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(5), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), paramList.toArray(), QueryConstants.IN));
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("Resource", criteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("Resource", criteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			if (!containsAllValues(dataObject, "Resource", "RESOURCE_ID", paramList, false)) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * Accepts only repositories whose STORAGE_TYPE equals 0. An existing repository with another
	 * storage type fails.
	 */
	public static boolean isValidImageRepository(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), paramList.toArray(), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(0),
					QueryConstants.EQUAL));
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("ShareRepository", criteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("ShareRepository", criteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			if (!containsAllValues(dataObject, "ShareRepository", "SHARE_REPOSITORY_ID", paramList, false)) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * Drivers already attached to the media named in the dependency map are removed before
	 * validation, so only the newly added drivers are checked. "mediaId" takes precedence over
	 * "oldMediaID". If neither is present, all requested drivers are checked. If every driver is
	 * removed, the empty list passes.
	 */
	public static boolean isValidDriverWithDependencies(OSDValidation osdValidation, List paramList, Map dependences) throws Exception {
		List driverList = null;
		if (dependences.containsKey("mediaId")) {
			driverList = exculingExistingMediaDriverID((List) dependences.get("mediaId"), paramList);
		}
		else if (dependences.containsKey("oldMediaID")) {
			driverList = exculingExistingMediaDriverID((List) dependences.get("oldMediaID"), paramList);
		} else {
			driverList = paramList;
		}
		return isValidDriver(osdValidation, driverList);
	}

	/**
	 * A driver counts only if it joins through HardwareTargetOSMapping to an existing
	 * ShareRepository. Unlike the other checks, this one compares the number of
	 * DriverLibraryDetails rows with the number of requested IDs rather than matching values. For
	 * example, ["4","4"] fetches one row, so 2 != 1 gives false.
	 */
	public static boolean isValidDriver(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			SelectQuery selectQuery;
			selectQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));
			selectQuery.addJoin(new Join("DriverLibraryDetails", "HardwareTargetOSMapping", new String[] { "DRIVER_DETAILS_ID" },
					new String[] { "DRIVER_DETAILS_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[] { "LIBRARY_ID" },
					new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
			selectQuery.setCriteria(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), paramList.toArray(), QueryConstants.IN));
			selectQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get(selectQuery);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get(selectQuery);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return !dataObject.isEmpty() && paramList.size() == dataObject.size("DriverLibraryDetails");
		}
		return Boolean.TRUE;
	}

	/**
	 * Works on mutable ArrayList copies of both inputs, so the caller's lists, including
	 * fixed-size ones from Arrays.asList, are left unchanged.
	 */
	public static List exculingExistingMediaDriverID(List mediaIDs, List drierIdList) throws Exception {
		DataObject mediaDriversDO = null;
		ArrayList mediaDrivers = new ArrayList();
		ArrayList driverToValidate = (ArrayList) drierIdList.stream().collect(Collectors.toCollection(ArrayList::new));
		ArrayList mediaList = (ArrayList) mediaIDs.stream().collect(Collectors.toCollection(ArrayList::new));
		if (mediaList != null) {
			Criteria mediaIDCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaList.toArray(), QueryConstants.IN);
			// Media drivers are fetched by PE_MEDIA_ID. When no data object comes back, or it is
			// empty, nothing is removed and the driver list is returned as copied.
			mediaDriversDO = OSDPEMediaUtil.getInstance().getMediaDriversDO(mediaIDCriteria);
			if ((mediaDriversDO != null) && (!(mediaDriversDO.isEmpty()))) {
				mediaDrivers = (ArrayList) DBUtil.getColumnValuesAsList(mediaDriversDO.getRows("SelectedPEDrivers"), "PE_MEDIA_DRIVER_ID");
			}
		}
		// Each attached driver ID is compared in string form using equals, so only String entries
		// in the driver list can match. For example, drivers ["11","12"] with attached driver 11
		// leave ["12"]. remove(Object) removes only the first equal entry, so a duplicated "11"
		// keeps one copy.
		for (Object mediaDriver : mediaDrivers) {
			if (driverToValidate.contains(String.valueOf(mediaDriver))) {
				driverToValidate.remove(String.valueOf(mediaDriver));
			}
		}
		return driverToValidate;
	}

	/**
	 * Row lookup goes through DriverUtil.getDriverVendorDetailsDo. As in isValidDriver, the result
	 * is judged by comparing the DriverVendorFiles row count with the number of requested IDs.
	 */
	public static boolean isValidVendorDriver(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria criteria = new Criteria(Column.getColumn("DriverVendorFiles", "DRIVER_VENDOR_FILE_ID"), paramList.toArray(), QueryConstants.IN);
			if (osdValidation.checkCustomerRel()) {
				dataObject = DriverUtil.getInstance().getDriverVendorDetailsDo(criteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = DriverUtil.getInstance().getDriverVendorDetailsDo(criteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return !dataObject.isEmpty() && paramList.size() == dataObject.size("DriverVendorFiles");
		}
		return Boolean.TRUE;
	}

	/**
	 * Dispatches on resourceType to one check. On failure it logs and calls abortWith, which ends
	 * request processing with the given error code. It does not throw in that case, so the caller
	 * keeps running after an abort. Several types share error codes; for example, the three
	 * repository kinds all use OSDREPO0002.
	 */
	public static void validatePathQueryPayload(ContainerRequestContext containerRequestContext, OSDValidation osdValidation, String resourceType, List paramList, Map dependences)
			throws Exception {
		switch (resourceType) {
		case "osdResource":
			boolean isValidOSDResource = isValidOSDResource(osdValidation, paramList);
			if (!isValidOSDResource) {
				osdLogger.log(Level.SEVERE, "OSDCommonAuthorization Filter : Resource not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDRESOURCE0001"));
			}
			break;
		case "osdRemoteOffice":
			boolean isValidRemoteOffice = isValidRemoteOffice(osdValidation, paramList);
			if (!isValidRemoteOffice) {
				osdLogger.log(Level.SEVERE, "OSDCommonAuthorization Filter : RemoteOffice not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDCOMMON0015"));
			}
			break;
		case "shareRepository":
			boolean isValidRepository = isValidRepository(osdValidation, paramList);
			if (!isValidRepository) {
				osdLogger.log(Level.SEVERE, "OSDCommonAuthorization Filter : Repository not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDREPO0002"));
			}
			break;
		case "imageRepository":
			boolean isValidImageRepository = isValidImageRepository(osdValidation, paramList);
			if (!isValidImageRepository) {
				osdLogger.log(Level.SEVERE, "OSDCommonAuthorization Filter : Image Repository not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDREPO0002"));
			}
			break;
		// Both driver repository kinds share one check, because isValidDriverRepository accepts
		// every storage type in DRIVER_REPOSITORY_TYPES.
		case "manualDriverRepository":
		case "automaticDriverRepository":
			boolean isValidDriverRepository = isValidDriverRepository(osdValidation, paramList);
			if (!isValidDriverRepository) {
				osdLogger.log(Level.SEVERE, "OSDCommonAuthorization Filter : Driver Repository not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDREPO0002"));
			}
			break;
		case "domainName":
			boolean isValidDomainName = isValidDomainName(osdValidation, paramList);
			if (!isValidDomainName) {
				osdLogger.log(Level.SEVERE, "OSDCommonAuthorization Filter : Domain not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDCOMMON0002"));
			}
			break;
		case "domainId":
			boolean isValidDomainId = isValidDomainId(osdValidation, paramList);
			if (!isValidDomainId) {
				osdLogger.log(Level.SEVERE, "OSDCommonAuthorization Filter : Domain not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDCOMMON0002"));
			}
			break;
		case "image":
			boolean isValidImage = isValidImage(osdValidation, paramList);
			if (!isValidImage) {
				osdLogger.log(Level.SEVERE, "OSDCommonAuthorization Filter : Image not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDIMAGE0001"));
			}
			break;
		case "replication":
			boolean isValidReplication = isValidReplication(osdValidation, paramList);
			if (!isValidReplication) {
				osdLogger.log(Level.SEVERE, "OSDCommonAuthorization Filter : Replication not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDIMAGE0011"));
			}
			break;
		case "USMT":
			boolean isValidUSMT = isValidUSMT(osdValidation, paramList);
			if (!isValidUSMT) {
				osdLogger.log(Level.SEVERE, "OSDCommonAuthorization Filter : USMT not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDUSMT0001"));
			}
			break;
		case "media":
			boolean isValidMedia = isValidMedia(osdValidation, paramList);
			if (!isValidMedia) {
				osdLogger.log(Level.SEVERE, "OSDCommonAuthorization Filter : Media not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDMEDIA0010"));
			}
			break;
		case "drivers":
			// This is the only case that uses the dependency map, to drop drivers already attached
			// to a media.
			boolean isValidDriver = isValidDriverWithDependencies(osdValidation, paramList, dependences);
			if (!isValidDriver) {
				osdLogger.log(Level.SEVERE, "OSDCommonAuthorization Filter : Driver not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDDRIVER0007"));
			}
			break;
		case "driverVendorFileId":
			boolean isValidVendorDriver = isValidVendorDriver(osdValidation, paramList);
			if (!isValidVendorDriver) {
				osdLogger.log(Level.SEVERE, "OSDCommonAuthorization Filter : Vendor Driver not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDDRIVER0001"));
			}
			break;
		// An unrecognised resource type is a setup fault in the annotation rather than bad input.
		// It throws instead of aborting, so the exception reaches the caller.
		default:
			osdLogger.log(Level.SEVERE, "OSDCommonAuthorization Filter : Resource Type not matched");
			throw new APIException("OSDCOMMON0036");
		}
	}
}
