/*
 * Holds chart type tags, chart-name keys, the fully qualified class names of the chart data
 * producer and generator, and the relative folder for chart files.
 */
package com.me.osd.server.constants;

import java.io.File;

public class OSDChartConstants {

    public static final String GRAPH_CHART = "GRAPH";
    public static final String MICKEY_VIEW_CHART = "CC";
    public static final String HTML_CHART = "HTML";

    public static final String ACTION_LINK_NAME = "actionlinkName";

    public static final String IMAGES_BY_OS = "images_by_os";
    public static final String DEPLOYMENT_BY_OS = "deployment_by_os";
    public static final String IMAGES_BY_STATUS = "images_by_status";
    public static final String DEPLOYMENT_BY_STATUS = "deployment_by_status";
    public static final String DRIVER_BY_HARDWARE_TYPE = "driver_by_hardware_type";

    /**
     * Class names kept as strings are not checked by the compiler, so moving or renaming those
     * classes requires updating these values.
     */
    public static final String CHART_DATA_PRODUCER_CLASS = "com.me.osd.webclient.chart.OSDChartDataProducerImpl";
    public static final String CHART_GENERATOR_CLASS = "com.me.osd.webclient.chart.OSDChartGenerator";

    /**
     * Built with File.separator and ending in one, for example conf/OSDeployer/graphs/ on Unix, so
     * a file name can be appended directly.
     */
    public static final String CHARTS_LOCATION = new StringBuilder().append("conf").append(File.separator).append("OSDeployer").append(File.separator).append("graphs").append(File.separator).toString();
    public static final String PIE_CHART = "circular";

}
