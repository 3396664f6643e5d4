package com.me.osd.server.multicast.models;

public class PacketTimeTracker {
    long lastRetryTime;
    long retryCount;

    public PacketTimeTracker(){
        this.lastRetryTime=System.currentTimeMillis();
        // Starts at -1 so the first isToSendRequestToAgent call raises it to 0 and sends at once.
        this.retryCount = -1;
    }

    public void setLastRetryTime(long lastRetryTime) {
        this.lastRetryTime = lastRetryTime;
    }

    void increaseRetry(){
        this.retryCount++;
    }

    // Sends on the first attempt, afterwards only once 75 seconds have passed since the last retry
    public boolean isToSendRequestToAgent(){
        // Every call counts as a retry, even when the result is false, so only the first call ever
        // sees zero.
        increaseRetry();
        // 75*1E3 is a double, so the comparison is done in floating point; 75000 ms is the gap
        // between resends.
        return (retryCount == 0 || (((System.currentTimeMillis() - lastRetryTime)) >= 75*1E3));

    }
}
