// Stand-in for the host server: the base a module extends to give chart properties and data; the base knows no chart and answers empty.
package com.me.devicemanagement.framework.webclient.graphs.data;

import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Logger;

public class GraphDataProducer {

    protected static final Logger logger = Logger.getLogger(GraphDataProducer.class.getName());

    public HashMap<String, String> getChartProps(String name, HashMap parameterMap) throws Exception {
        return new HashMap<String, String>();
    }

    public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameterMap) throws Exception {
        return new LinkedList<GraphEntry>();
    }

    public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) throws Exception {
        return new HashMap<String, Long>();
    }
}
