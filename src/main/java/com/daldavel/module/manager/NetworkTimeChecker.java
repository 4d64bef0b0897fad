package com.daldavel.module.manager;

/** How long a request may wait, in milliseconds. */
public class NetworkTimeChecker {
    public static final long MIN_TIME_TO_WAIT = 1000;
    private long timeToWait = MIN_TIME_TO_WAIT;

    public long getTimeToWait() {
        return timeToWait;
    }

    public void setTimeToWait(long timeToWait) {
        this.timeToWait = Math.max(MIN_TIME_TO_WAIT, timeToWait);
    }
}
