package com.drabelio.stack.lite.aplog.core;

/**
 * A log record of a category, stamped with the time it was made.
 */
public abstract class AbsLog {
    /**
     * Set when the record is constructed, not when it is written or uploaded.
     */
    private final long time = System.currentTimeMillis();

    public long getTime() {
        return time;
    }

    public abstract String getLogCategray();
}
