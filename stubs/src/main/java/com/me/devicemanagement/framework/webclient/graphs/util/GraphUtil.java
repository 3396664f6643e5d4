// Stand-in for the host server: chart helpers, a fixed colour palette used in turn.
package com.me.devicemanagement.framework.webclient.graphs.util;

public class GraphUtil {

    private static final GraphUtil INSTANCE = new GraphUtil();

    private static final String[] COLORS = {
        "#4E79A7", "#F28E2B", "#E15759", "#76B7B2", "#59A14F",
        "#EDC948", "#B07AA1", "#FF9DA7", "#9C755F", "#BAB0AC"
    };

    private GraphUtil() {
    }

    public static GraphUtil getInstance() {
        return INSTANCE;
    }

    /** The colour at the index, starting over after the last one. */
    public String getColorFromColorMap(int index) {
        return COLORS[Math.floorMod(index, COLORS.length)];
    }
}
