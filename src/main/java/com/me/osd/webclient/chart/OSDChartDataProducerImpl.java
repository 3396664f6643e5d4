/*
 * Builds the data behind five OSD dashboard charts (images by OS, images by status, deployments by
 * OS, deployments by status and drivers by class) by running grouped count queries through
 * RelationalAPI. Three public entry points switch on the same chart-name strings: getChartProps
 * returns localized title and axis labels, getGraphColumnsWithValues turns counts into colored
 * GraphEntry lists, and getGraphValues returns plain category-to-count maps. Each query opens its
 * own connection, reads one row per group, and closes the connection and data set in a finally
 * block, so calls share no state and need no set order. Numeric status codes become localized
 * labels through getTextForImageStatus and getDeploymentByStatus before they are used as keys. The
 * query helpers catch and log their own exceptions, so a failed query yields a partial or empty
 * result instead of an error.
 */
package com.me.osd.webclient.chart;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.devicemanagement.framework.webclient.graphs.util.GraphUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * Adds a third entry point, getGraphValues, beside the two GraphDataProducer overrides; a chart
 * name must appear in each of the three switches for that chart to get both its labels and its
 * data.
 */
public class OSDChartDataProducerImpl extends GraphDataProducer {

    /**
     * Maps a chart name to the three keys title, xaxislabel and yaxislabel, each read through
     * I18N.getMsg; the two image charts share the image-count y-axis label and the two deployment
     * charts share the deployment-count one.
     */
    @Override
    public HashMap<String, String> getChartProps(String name, HashMap parameterMap) throws Exception {
        HashMap<String, String> chartProps = new HashMap<String, String>();
        // A null name makes the string switch throw NullPointerException, which reaches the caller
        // because this method has no catch.
        switch (name) {
            case "images_by_os":
                chartProps.put("title", I18N.getMsg("osd.charts.IMAGES_BY_OS"));
                chartProps.put("xaxislabel", I18N.getMsg("osd.common.OPERATING_SYSTEM"));
                chartProps.put("yaxislabel", I18N.getMsg("osd.charts.NO_OF_IMG"));
                break;
            case "images_by_status":
                chartProps.put("title", I18N.getMsg("osd.charts.IMAGES_BY_STATUS"));
                chartProps.put("xaxislabel", I18N.getMsg("osd.common.STATUS"));
                chartProps.put("yaxislabel", I18N.getMsg("osd.charts.NO_OF_IMG"));
                break;
            case "deployment_by_os":
                chartProps.put("title", I18N.getMsg("osd.charts.DEPLOYMENT_BY_OS"));
                chartProps.put("xaxislabel", I18N.getMsg("osd.common.OPERATING_SYSTEM"));
                chartProps.put("yaxislabel", I18N.getMsg("osd.charts.NO_OF_DEPLOYMENT"));
                break;
            case "deployment_by_status":
                chartProps.put("title", I18N.getMsg("osd.charts.DEPLOYMENT_BY_STATUS"));
                chartProps.put("xaxislabel", I18N.getMsg("osd.common.STATUS"));
                chartProps.put("yaxislabel", I18N.getMsg("osd.charts.NO_OF_DEPLOYMENT"));
                break;
            case "driver_by_hardware_type":
                chartProps.put("title", I18N.getMsg("osd.charts.DRIVER_BY_HARDWARE_TYPE"));
                chartProps.put("xaxislabel", I18N.getMsg("osd.charts.DRIVER_CLASS"));
                chartProps.put("yaxislabel", I18N.getMsg("osd.charts.NO_OF_DRIVERS"));
                break;
            default:
                // Names outside the five cases get whatever map the superclass builds, which
                // replaces the empty local one.
                chartProps = super.getChartProps(name, parameterMap);
                break;
        }
        return chartProps;
    }

    /**
     * Fills a fresh list through one private helper per chart; the helpers add to the list in
     * place and swallow their own query exceptions, so a failure returns an empty or shortened
     * list rather than throwing.
     */
    @Override
    public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameterMap) throws Exception {
        LinkedList<GraphEntry> graphEntries = new LinkedList<GraphEntry>();
        // As in getChartProps, a null graphName throws NullPointerException from the switch.
        switch (graphName) {
            case "images_by_os":
                setImagesByOSGraphColumns(graphEntries);
                break;
            case "deployment_by_os":
                setDeploymentByOSGraphColumns(graphEntries);
                break;
            case "images_by_status":
                setImagesByStatusGraphColumns(graphEntries);
                break;
            case "deployment_by_status":
                setDeploymentByStatusGraphColumns(graphEntries);
                break;
            case "driver_by_hardware_type":
                setDriverByClassGraphColumns(graphEntries);
                break;
            default:
                // Unknown names return the superclass's list instead of the local one.
                graphEntries = super.getGraphColumnsWithValues(graphName, parameterMap);
                break;
        }
        return graphEntries;
    }

    /**
     * Gets its counts from getImageByOSCount and only builds the entries itself; the other four
     * graph-column helpers query inline but build their entries with this same loop pattern.
     */
    private void setImagesByOSGraphColumns(LinkedList<GraphEntry> graphEntries) throws Exception {
        try {
            HashMap<String, Long> graphData = getImageByOSCount();
            // The color index advances only after an entry with a positive count, so a zero-count
            // entry shares its color with the entry after it; for counts 3, 0, 5 in iteration
            // order the colors come from map positions 0, 1 and 1.
            int index = 0;
            GraphUtil util = GraphUtil.getInstance();
            // Entries follow HashMap key order, not the order of the query rows, so bar order is
            // not tied to the data's sort order.
            ArrayList<String> osList = new ArrayList<String>(graphData.keySet());
            for (int osIndex = 0; osIndex < osList.size(); osIndex++) {
                String osName = osList.get(osIndex);
                // The Long count is turned into an int through its text; a count above
                // Integer.MAX_VALUE makes Integer.valueOf throw NumberFormatException, which the
                // catch below logs, leaving the entries already added in the list.
                int osCount = Integer.valueOf(graphData.get(osName).toString());
                GraphEntry gEntry = new GraphEntry();
                gEntry.setName(osName);
                gEntry.setLabel(osName);
                gEntry.setValue(Long.valueOf(String.valueOf(osCount)));
                gEntry.setColor(util.getColorFromColorMap(index));
                graphEntries.add(gEntry);
                if (Long.valueOf(String.valueOf(osCount)) > 0) {
                    index++;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in setting images by OS graph...");
        }
    }

    /**
     * Counts images per CAPTURED_OS among rows whose STATUS equals 1 and returns OS text mapped to
     * count; on a failure it logs and returns whatever was read so far, possibly an empty map.
     */
    private HashMap<String, Long> getImageByOSCount() {
        HashMap<String, Long> graphData = new HashMap<String, Long>();
        Connection conn = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();

            Column imagedOSColumn = Column.getColumn("ImageDetails", "CAPTURED_OS");
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            query.addSelectColumn(imagedOSColumn);
            // The second select column is a COUNT of CAPTURED_OS, which with the group-by gives
            // one count per OS value; the loop reads it by position 2.
            query.addSelectColumn(imagedOSColumn.count());
            List gbcList = new ArrayList();
            gbcList.add(imagedOSColumn);
            GroupByClause groupByClause = new GroupByClause(gbcList);
            query.setGroupByClause(groupByClause);
            query.setDistinct(true);
            query.setCriteria(new Criteria(
                    Column.getColumn("ImageDetails", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));
            dataSet = relApi.executeQuery(query, conn);
            int i = 0;
            while (dataSet.next()) {
                // A row whose CAPTURED_OS is null makes toString throw; the catch logs it and the
                // map keeps only the rows read before it.
                String osName = dataSet.getValue("CAPTURED_OS").toString();
                graphData.put(osName, dataSet.getLong(2));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting images by OS count...", ex);
        } finally {
            // The connection and the data set are both closed only when a connection was obtained,
            // connection first; a close failure is logged and the map is still returned.
            try {
                if (conn != null) {
                    conn.close();
                    dataSet.close();
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception in closing connection...", ex);
            }
        }
        return graphData;
    }

    /**
     * Counts deployments per captured OS of the deployed image, following DeploymentDetails to
     * DeploymentTemplate by TEMPLATE_ID and then to ImageDetails by IMAGE_ID, and builds one
     * colored entry per OS.
     */
    private void setDeploymentByOSGraphColumns(LinkedList<GraphEntry> graphEntries
    ) throws Exception {
        Connection conn = null;
        DataSet dataSet = null;
        try {
            HashMap<String, Long> graphData = new HashMap<String, Long>();
            // The same code list appears in setDeploymentByStatusGraphColumns and, in another
            // order, in getDeploymentByOS, so editing the set here changes only this chart.
            int[] successFullDeploymentStatus = new int[]{-2, 1, 2, 6, 7, 8, 9, 10, 11, 12, 19, 20, 21, 36, 37};
            Criteria successFullDeploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"),
                    successFullDeploymentStatus, QueryConstants.IN);
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();

            Column deployedOSColumn = Column.getColumn("ImageDetails", "CAPTURED_OS");
            SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentDetails"));
            // Both joins are inner, so a deployment whose template or image row is missing is left
            // out of the OS counts.
            query.addJoin(new Join("DeploymentDetails", "DeploymentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("DeploymentTemplate", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN));
            query.setCriteria(successFullDeploymentCriteria);
            query.addSelectColumn(deployedOSColumn);
            // With the group-by on CAPTURED_OS, this count gives the number of matching deployment
            // rows per OS, read below by position 2.
            query.addSelectColumn(deployedOSColumn.count());
            List gbcList = new ArrayList();
            gbcList.add(deployedOSColumn);
            GroupByClause groupByClause = new GroupByClause(gbcList);
            query.setGroupByClause(groupByClause);
            query.setDistinct(true);
            dataSet = relApi.executeQuery(query, conn);
            int i = 0;
            while (dataSet.next()) {
                String osName = dataSet.getValue("CAPTURED_OS").toString();
                // put keeps one count per OS text; the entry loop below follows the same color
                // rule as setImagesByOSGraphColumns.
                graphData.put(osName, dataSet.getLong(2));
            }
            int index = 0;
            GraphUtil util = GraphUtil.getInstance();
            ArrayList<String> osList = new ArrayList<String>(graphData.keySet());
            for (int osIndex = 0; osIndex < osList.size(); osIndex++) {
                String osName = osList.get(osIndex);
                int osCount = Integer.valueOf(graphData.get(osName).toString());
                GraphEntry gEntry = new GraphEntry();
                gEntry.setName(osName);
                gEntry.setLabel(osName);
                gEntry.setValue(Long.valueOf(String.valueOf(osCount)));
                gEntry.setColor(util.getColorFromColorMap(index));
                graphEntries.add(gEntry);
                if (Long.valueOf(String.valueOf(osCount)) > 0) {
                    index++;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in setting images by OS graph...", ex);
        } finally {
            // The connection is closed before the data set; if closing the connection throws, the
            // data set is not closed and the SQLException leaves the method, since this finally
            // has no catch.
            closeConnection(conn);
            closeDataSet(dataSet);
        }
    }

    /**
     * Counts images per IMAGE_STATUS among rows whose STATUS equals 1 and labels each bar with the
     * localized text from getTextForImageStatus.
     */
    private void setImagesByStatusGraphColumns(LinkedList<GraphEntry> graphEntries
    ) throws Exception {
        Connection conn = null;
        DataSet dataSet = null;
        try {
            HashMap<String, Long> graphData = new HashMap<String, Long>();
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            Column imagedStatus = Column.getColumn("ImageDetails", "IMAGE_STATUS");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ImageDetails"));
            selectQuery.addSelectColumn(imagedStatus);
            selectQuery.addSelectColumn(imagedStatus.count());
            List gbcList = new ArrayList();
            gbcList.add(imagedStatus);
            GroupByClause groupByClause = new GroupByClause(gbcList);
            selectQuery.setGroupByClause(groupByClause);
            // Same STATUS filter as getImageByOSCount; getImagesByStatus sets no criteria, so the
            // two image-status methods can report different totals.
            selectQuery.setCriteria(new Criteria(
                    Column.getColumn("ImageDetails", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));
            dataSet = relationalAPI.executeQuery(selectQuery, conn);
            while (dataSet.next()) {
                Object value = dataSet.getValue("IMAGE_STATUS");
                // Rows with a null status are skipped; the cast needs the value to be an Integer,
                // and a ClassCastException would end the read through the catch below.
                if (value != null) {
                    int imageStatus = (Integer) value;
                    // put replaces any count already stored under the same label rather than
                    // adding to it, so two codes that yield the same text, such as two codes
                    // outside getTextForImageStatus's cases, keep only the later count.
                    graphData.put(getTextForImageStatus(imageStatus), dataSet.getLong(2));
                }
            }
            int index = 0;
            GraphUtil util = GraphUtil.getInstance();
            ArrayList<String> imageStatuses = new ArrayList<String>(graphData.keySet());
            for (String imageStatus : imageStatuses) {
                int osCount = Integer.valueOf(graphData.get(imageStatus).toString());
                GraphEntry gEntry = new GraphEntry();
                gEntry.setName(imageStatus);
                gEntry.setLabel(imageStatus);
                gEntry.setValue(Long.valueOf(String.valueOf(osCount)));
                gEntry.setColor(util.getColorFromColorMap(index));
                graphEntries.add(gEntry);
                if (Long.valueOf(String.valueOf(osCount)) > 0) {
                    index++;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in setting images by OS graph...", ex);
        } finally {
            closeConnection(conn);
            closeDataSet(dataSet);
        }
    }

    /**
     * Counts deployments per status code within the code list, then merges the codes into their
     * localized labels so several codes can add up to one bar.
     */
    private void setDeploymentByStatusGraphColumns(LinkedList<GraphEntry> graphEntries
    ) throws Exception {
        Connection conn = null;
        DataSet dataSet = null;
        try {
            HashMap<String, Long> graphData = new HashMap<String, Long>();
            int[] successFullDeploymentStatus = new int[]{-2, 1, 2, 6, 7, 8, 9, 10, 11, 12, 19, 20, 21, 36, 37};
            Column deploymentStatusCol = Column.getColumn("DeploymentDetails",
                    "DEPLOYMENT_STATUS");
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeploymentDetails"));
            selectQuery.addSelectColumn(deploymentStatusCol);
            selectQuery.addSelectColumn(deploymentStatusCol.count());
            // Only codes in the list are counted; per getDeploymentByStatus, code 2 maps to the
            // in-progress label and the rest of the list to the completed label, so this chart
            // holds at most those two bars.
            selectQuery.setCriteria(new Criteria(deploymentStatusCol,
                    successFullDeploymentStatus, QueryConstants.IN));
            List gbcList = new ArrayList();
            gbcList.add(deploymentStatusCol);
            GroupByClause groupByClause = new GroupByClause(gbcList);
            selectQuery.setGroupByClause(groupByClause);
            // The connection is taken after the query is built, so a failure while building leaves
            // conn null and the finally closes nothing.
            conn = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, conn);
            while (dataSet.next()) {
                // Position 2 is the count column; a row is used only when that count is non-null.
                Object value = dataSet.getValue(2);
                if (value != null) {
                    Object status = dataSet.getValue("DEPLOYMENT_STATUS");
                    // Parsing the status's text accepts any numeric type the data set returns,
                    // unlike the Integer cast in the HashMap overload of getDeploymentByStatus.
                    int deploymentStatus = Integer.parseInt(status.toString());
                    // For rows (1, 4), (6, 3) and (2, 5), codes 1 and 6 both map to the completed
                    // label and give 4 + 3 = 7, while code 2 gives the in-progress label with 5.
                    String key = getDeploymentByStatus(deploymentStatus);
                    Long deploymentCount = Long.valueOf(value.toString());
                    // several status codes share the same label, so their counts are summed
                    if (graphData.containsKey(key)) {
                        deploymentCount += graphData.get(key);
                    }
                    graphData.put(key, deploymentCount);
                }
            }
            int index = 0;
            GraphUtil util = GraphUtil.getInstance();
            ArrayList<String> deploymentStatuses = new ArrayList<String>(graphData.keySet());
            for (String deploymentStatus : deploymentStatuses) {
                // Same int conversion and color rule as the other helpers: zero-count labels do
                // not advance the color index.
                int osCount = Integer.valueOf(graphData.get(deploymentStatus).toString());
                GraphEntry gEntry = new GraphEntry();
                gEntry.setName(deploymentStatus);
                gEntry.setLabel(deploymentStatus);
                gEntry.setValue(Long.valueOf(String.valueOf(osCount)));
                gEntry.setColor(util.getColorFromColorMap(index));
                graphEntries.add(gEntry);
                if (Long.valueOf(String.valueOf(osCount)) > 0) {
                    index++;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in setting images by OS graph...", ex);
        } finally {
            closeConnection(conn);
            closeDataSet(dataSet);
        }
    }

    /**
     * Counts rows of DriverLibraryDetails per DRIVER_CLASS with no join, so each driver row with a
     * non-null class counts once, and builds one entry per class.
     */
    private void setDriverByClassGraphColumns(LinkedList<GraphEntry> graphEntries) throws Exception {
        Connection conn = null;
        DataSet dataSet = null;
        try {
            HashMap<String, Long> graphData = new HashMap<String, Long>();
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            Column driverClassColumn = Column.getColumn("DriverLibraryDetails",
                    "DRIVER_CLASS");
            SelectQuery driverLibraryDetailsSelectQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));
            driverLibraryDetailsSelectQuery.addSelectColumn(driverClassColumn);
            driverLibraryDetailsSelectQuery.addSelectColumn(driverClassColumn.count());
            List gbcList = new ArrayList();
            gbcList.add(driverClassColumn);
            GroupByClause groupByClause = new GroupByClause(gbcList);
            driverLibraryDetailsSelectQuery.setGroupByClause(groupByClause);
            conn = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(driverLibraryDetailsSelectQuery, conn);
            while (dataSet.next()) {
                Object value = dataSet.getValue(2);
                if (value != null) {
                    // The cast needs DRIVER_CLASS values to be strings; the class text becomes
                    // both the entry's name and its label.
                    String driverClass = (String) (dataSet.getValue("DRIVER_CLASS"));
                    graphData.put(driverClass, Long.valueOf(value.toString()));
                }
            }
            int index = 0;
            GraphUtil util = GraphUtil.getInstance();
            ArrayList<String> driverClasses = new ArrayList<String>(graphData.keySet());
            for (String driverClass : driverClasses) {
                // Same int conversion and color rule as setImagesByOSGraphColumns; a count beyond
                // int range throws and is logged.
                int driversCount = Integer.valueOf(graphData.get(driverClass).toString());
                GraphEntry gEntry = new GraphEntry();
                gEntry.setName(driverClass);
                gEntry.setLabel(driverClass);
                gEntry.setValue(Long.valueOf(String.valueOf(driversCount)));
                gEntry.setColor(util.getColorFromColorMap(index));
                graphEntries.add(gEntry);
                if (Long.valueOf(String.valueOf(driversCount)) > 0) {
                    index++;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in setting images by OS graph...", ex);
        } finally {
            closeConnection(conn);
            closeDataSet(dataSet);
        }
    }

    /**
     * This method returns the values for the graph
     *
     * @param graphName name of the graph
     * @param parameterMap request parameters
     * @return Hash Map containing the graph category and its count
     * @throws Exception
     */
    public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) throws Exception {
        // The map is created before the switch, so a null graphName, whose switch throws
        // NullPointerException, is caught and an empty map is returned; names without a case also
        // return an empty map since there is no default.
        HashMap<String, Long> data = null;
        try {
            data = new HashMap<String, Long>();
            switch (graphName) {
                case "images_by_os":
                    // Each helper fills the map in place through a raw HashMap parameter, so keys
                    // and values are whatever objects the helper puts, not necessarily String and
                    // Long.
                    getImagesByOS(data);
                    break;
                case "deployment_by_os":
                    getDeploymentByOS(data);
                    break;
                case "images_by_status":
                    getImagesByStatus(data);
                    break;
                case "deployment_by_status":
                    getDeploymentByStatus(data);
                    break;
                case "driver_by_hardware_type":
                    getDriversByClass(data);
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while generating values for Config graph :: " + graphName, e);
        }
        return data;
    }

    /**
     * Counts images per CAPTURED_OS over all ImageDetails rows and stores the raw key and count
     * objects from the data set.
     */
    private void getImagesByOS(HashMap data) throws Exception {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ImageDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ImageDetails", "CAPTURED_OS"));
            // This counts the non-null CAPTURED_OS values within each CAPTURED_OS group, so a null
            // group counts 0. There is also no STATUS filter here, unlike getImageByOSCount.
            selectQuery.addSelectColumn(Column.getColumn("ImageDetails", "CAPTURED_OS").count());
            List gbcList = new ArrayList();
            gbcList.add(Column.getColumn("ImageDetails", "CAPTURED_OS"));
            GroupByClause groupByClause = new GroupByClause(gbcList);
            selectQuery.setGroupByClause(groupByClause);
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                Object value = dataSet.getValue(2);
                if (value != null) {
                    // A null CAPTURED_OS group is stored under the null key, which HashMap
                    // permits.
                    data.put(dataSet.getValue("CAPTURED_OS"), value);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting Data Map for ImageByOS...", e);
        } finally {
            closeDataSet(dataSet);
            closeConnection(connection);
        }
    }

    /**
     * Counts deployments per captured OS through the same table links by TEMPLATE_ID and IMAGE_ID
     * and the same code filter as setDeploymentByOSGraphColumns, storing the raw OS and count
     * objects.
     */
    private void getDeploymentByOS(HashMap data) throws Exception {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            // Same codes as the other deployment lists with 36 and 37 swapped; order does not
            // matter to an IN criteria.
            int[] successFullDeploymentStatus = new int[]{-2, 1, 2, 6, 7, 8, 9, 10, 11, 12, 19, 20, 21, 37, 36};

            Criteria successFullDeploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"),
                    successFullDeploymentStatus, QueryConstants.IN);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeploymentDetails"));
            selectQuery.addJoin(new Join("DeploymentDetails", "DeploymentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
            selectQuery.addJoin(new Join("DeploymentTemplate", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("ImageDetails", "CAPTURED_OS"));
            // Each OS gets its number of deployments, as in setDeploymentByOSGraphColumns.
            selectQuery.addSelectColumn(Column.getColumn("ImageDetails", "CAPTURED_OS").count());
            selectQuery.setCriteria(successFullDeploymentCriteria);
            List gbcList = new ArrayList();
            gbcList.add(Column.getColumn("ImageDetails", "CAPTURED_OS"));
            GroupByClause groupByClause = new GroupByClause(gbcList);
            selectQuery.setGroupByClause(groupByClause);
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                Object value = dataSet.getValue(2);
                if (value != null) {
                    // No toString is applied here, so a null OS is kept under the null key instead
                    // of failing.
                    data.put(dataSet.getValue("CAPTURED_OS"), value);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting Data Map for ImageByOS...", e);
        } finally {
            closeDataSet(dataSet);
            closeConnection(connection);
        }
    }

    /**
     * Counts deployments per status code with no code filter and folds codes into their localized
     * labels, so any status present in DeploymentDetails appears, including failed, scheduled and
     * license states.
     */
    private void getDeploymentByStatus(HashMap data) throws Exception {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeploymentDetails"));
            selectQuery.addSelectColumn(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"));
            // No criteria is set, unlike setDeploymentByStatusGraphColumns, so all codes are
            // grouped.
            selectQuery.addSelectColumn(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS").count());
            List gbcList = new ArrayList();
            gbcList.add(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"));
            GroupByClause groupByClause = new GroupByClause(gbcList);
            selectQuery.setGroupByClause(groupByClause);
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                Object value = dataSet.getValue(2);
                if (value != null) {
                    // The cast needs an Integer status; a null status group passes the count
                    // check, then unboxing throws NullPointerException, which the catch logs and
                    // which ends the read.
                    int deploymentStatus = (Integer) dataSet.getValue("DEPLOYMENT_STATUS");
                    // When several codes map to the same label, their counts are summed, as in
                    // setDeploymentByStatusGraphColumns.
                    String key = getDeploymentByStatus(deploymentStatus);
                    // Codes without a case, for example 4 with count 2 and 22 with count 3, both
                    // get the label returned for unmatched codes and end as a single entry of 5.
                    Long deploymentCount = Long.valueOf(value.toString());
                    if (data.containsKey(key)) {
                        // Values in the raw map are typed Object, so the stored count is read back
                        // through its text.
                        deploymentCount += Long.valueOf(data.get(key).toString());
                    }
                    data.put(key, deploymentCount);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting Data Map for DeploymentByStatus...", e);
        } finally {
            closeDataSet(dataSet);
            closeConnection(connection);
        }
    }

    /**
     * Counts images per IMAGE_STATUS over all ImageDetails rows, without the STATUS filter used in
     * setImagesByStatusGraphColumns, and keys the counts by localized status text.
     */
    private void getImagesByStatus(HashMap data) throws Exception {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ImageDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ImageDetails", "IMAGE_STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("ImageDetails", "IMAGE_STATUS").count());
            List gbcList = new ArrayList();
            gbcList.add(Column.getColumn("ImageDetails", "IMAGE_STATUS"));
            GroupByClause groupByClause = new GroupByClause(gbcList);
            selectQuery.setGroupByClause(groupByClause);
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                Object value = dataSet.getValue(2);
                if (value != null) {
                    // A null status group unboxes to a NullPointerException here; the catch logs
                    // it and rows after it are not read.
                    int imageStatus = (Integer) dataSet.getValue("IMAGE_STATUS");
                    // put replaces an earlier count for the same label, and the count is stored as
                    // the object the data set returns.
                    data.put(getTextForImageStatus(imageStatus), value);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting Data Map for ImageByOS...", e);
        } finally {
            closeDataSet(dataSet);
            closeConnection(connection);
        }
    }

    /**
     * Counts driver-to-target mapping rows per DRIVER_CLASS by inner-joining
     * HardwareTargetOSMapping on DRIVER_DETAILS_ID.
     */
    private void getDriversByClass(HashMap data) throws Exception {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            Column driverClassColumn = Column.getColumn("DriverLibraryDetails",
                    "DRIVER_CLASS");
            SelectQuery driverLibraryDetailsSelectQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));
            // With the inner join a driver counts once per mapping row and not at all without one;
            // a class with two drivers, one mapped three times and one unmapped, gets 3.
            driverLibraryDetailsSelectQuery.addJoin(new Join("DriverLibraryDetails", "HardwareTargetOSMapping", new String[]{"DRIVER_DETAILS_ID"}, new String[]{"DRIVER_DETAILS_ID"}, Join.INNER_JOIN));
            driverLibraryDetailsSelectQuery.addSelectColumn(driverClassColumn);
            driverLibraryDetailsSelectQuery.addSelectColumn(driverClassColumn.count());
            List gbcList = new ArrayList();
            gbcList.add(driverClassColumn);
            GroupByClause groupByClause = new GroupByClause(gbcList);
            driverLibraryDetailsSelectQuery.setGroupByClause(groupByClause);
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(driverLibraryDetailsSelectQuery, connection);
            while (dataSet.next()) {
                Object value = dataSet.getValue(2);
                if (value != null) {
                    // The cast needs Integer class values, and the keys are those Integer values
                    // rather than the text keys built by setDriverByClassGraphColumns.
                    int driverClass = (Integer) dataSet.getValue("DRIVER_CLASS");
                    data.put(driverClass, value);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting Data Map for ImageByOS...", e);
        } finally {
            closeDataSet(dataSet);
            closeConnection(connection);
        }
    }

    /**
     * Null-safe close so finally blocks can call it whether or not the query ran; a close failure
     * propagates as SQLException.
     */
    private void closeDataSet(DataSet dataSet) throws SQLException {
        if (dataSet != null) {
            dataSet.close();
        }
    }

    /**
     * Same null guard for connections, needed because conn stays null when getConnection or
     * anything before it fails.
     */
    private void closeConnection(Connection conn) throws SQLException {
        if (conn != null) {
            conn.close();
        }
    }

    /**
     * Turns an image status code from -1 to 9 into localized text; any other code, or an I18N
     * failure, returns the empty string.
     */
    private String getTextForImageStatus(int imageStatus) {
        String value = "";
        try {
            switch (imageStatus) {
                case -1:
                    value = I18N.getMsg("osd.common.NOT_STARTED");
                    break;
                case 0:
                    value = I18N.getMsg("osd.common.FAILED");
                    break;
                case 1:
                    value = I18N.getMsg("osd.common.COMPLETED");
                    break;
                case 2:
                    value = I18N.getMsg("osd.common.IN_PROGRESS");
                    break;
                case 3:
                    value = I18N.getMsg("osd.common.INTERRUPTED");
                    break;
                case 4:
                    value = I18N.getMsg("osd.common.PAUSED");
                    break;
                case 5:
                    value = I18N.getMsg("osd.common.STOPPED");
                    break;
                case 6:
                    value = I18N.getMsg("osd.common.PAUSING");
                    break;
                case 7:
                    value = I18N.getMsg("osd.common.STOPPING");
                    break;
                case 8:
                    value = I18N.getMsg("osd.common.RESUMING");
                    break;
                case 9:
                    value = I18N.getMsg("osd.common.RETRYING");
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting text for image status...", e);
        }
        return value;
    }

    /**
     * Shares its name with the HashMap overload, and an int argument selects this one. It folds
     * deployment codes into labels: many codes into completed, several into failed or in progress,
     * and single codes into scheduled, stopped, conflict, connected and license or target states.
     * Codes 4 and 22, and any code below -3 or above 37, have no case and return the empty string,
     * as does an I18N failure.
     */
    private String getDeploymentByStatus(int deploymentStatus) {
        String value = "";
        try {
            switch (deploymentStatus) {
                case -3:
                    value = I18N.getMsg("osd.common.MISSEDSCHEDULE");
                    break;
                case -2:
                case 1:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 19:
                case 20:
                case 21:
                case 36:
                case 37:
                    value = I18N.getMsg("osd.common.COMPLETED");
                    break;
                case -1:
                    value = I18N.getMsg("osd.common.NOT_STARTED");
                    break;
                case 0:
                case 25:
                case 27:
                case 30:
                case 33:
                case 34:
                    value = I18N.getMsg("osd.common.FAILED");
                    break;
                case 2:
                case 23:
                case 24:
                case 26:
                case 28:
                case 29:
                case 31:
                case 32:
                    value = I18N.getMsg("osd.common.IN_PROGRESS");
                    break;
                case 3:
                    value = I18N.getMsg("osd.audit.deployment.DEPLOYMENT_SCHEDULED");
                    break;
                case 5:
                    value = I18N.getMsg("osd.common.STOPPED");
                    break;
                case 13:
                    value = I18N.getMsg("osd.audit.deployment.CONFLICT");
                    break;
                case 14:
                    value = I18N.getMsg("osd.audit.deployment.CONNECTED");
                    break;
                case 15:
                    value = I18N.getMsg("osd.common.LICENSE_LIMIT_EXCEEDED");
                    break;
                case 16:
                    value = I18N.getMsg("osd.common.LICENSE_DOWNGRADE_APPROVAL_PENDING");
                    break;
                case 17:
                    value = I18N.getMsg("osd.common.LICENSE_DOWNGRADE_DENIED");
                    break;
                case 18:
                    value = I18N.getMsg("osd.common.SLOW_RESPONSIVE_TARGET");
                    break;
                case 35:
                    value = I18N.getMsg("osd.common.LICENSE_RETIRED_TARGET");
                    break;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting deployment status text...", ex);
        }
        return value;
    }
}
