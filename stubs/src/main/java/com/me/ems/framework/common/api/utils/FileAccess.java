// Stand-in for the host server: the uploaded-file register, rows of the DCFiles table in the persistence store, files on the local disk.
package com.me.ems.framework.common.api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;

public class FileAccess {

    private static final String TABLE = "DCFiles";

    private static Criteria fileCriteria(Long fileID) {
        return new Criteria(Column.getColumn(TABLE, "FILE_ID"), fileID, 0);
    }

    private static Criteria fileCriteria(Long fileID, Long customerID, String moduleName) {
        return fileCriteria(fileID)
                .and(new Criteria(Column.getColumn(TABLE, "CUSTOMER_ID"), customerID, 0))
                .and(new Criteria(Column.getColumn(TABLE, "MODULE_NAME"), moduleName, 0));
    }

    /** Sets one column to a value in the rows of a table whose key column holds the given key. */
    public static void modifyDbUpdate(String tableName, String columnName, String keyColumnName, Object keyValue, Object value) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
        updateQuery.setUpdateColumn(columnName, value);
        updateQuery.setCriteria(new Criteria(Column.getColumn(tableName, keyColumnName), keyValue, 0));
        SyMUtil.getPersistence().update(updateQuery);
    }

    /** The stored location of an uploaded file, or null when no such file is registered. */
    public static String getFilePath(Long fileID) throws DataAccessException {
        DataObject fileDO = SyMUtil.getPersistence().get(TABLE, fileCriteria(fileID));
        Row fileRow = fileDO.isEmpty() ? null : fileDO.getRow(TABLE);
        return fileRow == null ? null : (String) fileRow.get("FILE_SYSTEM_LOCATION");
    }

    public DataObject getFileDetailsDO(Long fileID, Long customerID, String moduleName) throws DataAccessException {
        return SyMUtil.getPersistence().get(TABLE, fileCriteria(fileID, customerID, moduleName));
    }

    public String getFileName(Long fileID, Long customerID, String moduleName) throws DataAccessException {
        DataObject fileDO = getFileDetailsDO(fileID, customerID, moduleName);
        Row fileRow = fileDO.isEmpty() ? null : fileDO.getRow(TABLE);
        return fileRow == null ? null : (String) fileRow.get("FILE_NAME");
    }

    public void updateFilePath(Long fileID, String filePath) throws DataAccessException {
        modifyDbUpdate(TABLE, "FILE_SYSTEM_LOCATION", "FILE_ID", fileID, filePath);
    }

    /** Deletes the file from the disk and its row from the register. */
    public void deleteFileFromTableAndLocation(Long fileID, Long customerID, String moduleName) throws DataAccessException {
        Criteria criteria = fileCriteria(fileID, customerID, moduleName);
        DataObject fileDO = SyMUtil.getPersistence().get(TABLE, criteria);
        Row fileRow = fileDO.isEmpty() ? null : fileDO.getRow(TABLE);
        if (fileRow != null && fileRow.get("FILE_SYSTEM_LOCATION") != null) {
            new File(fileRow.get("FILE_SYSTEM_LOCATION").toString()).delete();
        }
        SyMUtil.getPersistence().delete(criteria);
    }
}
