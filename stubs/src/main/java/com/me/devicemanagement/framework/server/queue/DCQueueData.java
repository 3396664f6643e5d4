// Stand-in for the host server: one item of a host queue, as the senders fill it in.
package com.me.devicemanagement.framework.server.queue;

public class DCQueueData {

    public int queueDataType;
    public long postTime;
    public String fileName;
    public Long customerID;
    public boolean priority;
    public String servletContextPath;
    public String requestURI;
    public String contentType;
    public String operationValue;
    public boolean isAgentQueue;
    /** The payload; DCQueueHandler.addToQueue sets it. */
    public Object queueData;
}
