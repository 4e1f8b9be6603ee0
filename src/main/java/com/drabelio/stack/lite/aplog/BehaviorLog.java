/*
 * Holds one behaviour event for the log stack: an id and its own copy of the parameters. The
 * creation time comes from AbsLog, and the record reports under the category "behavior".
 */
package com.drabelio.stack.lite.aplog;

import com.drabelio.stack.lite.aplog.core.AbsLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One behaviour event: its id and parameters, stamped with the time it was made.
 */
public class BehaviorLog extends AbsLog {
    public static final String CATEGORY = "behavior";

    private final String seedId;
    private final Map<String, String> params = new LinkedHashMap<>();

    public BehaviorLog(String seedId, Map<String, String> params) {
        this.seedId = seedId;
        // Null params leave the map empty. putAll copies the entries, so later changes to the
        // caller's map don't reach this log, and the LinkedHashMap keeps the caller's iteration
        // order.
        if (params != null) {
            this.params.putAll(params);
        }
    }

    public String getSeedId() {
        return seedId;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String getLogCategray() {
        return CATEGORY;
    }
}
