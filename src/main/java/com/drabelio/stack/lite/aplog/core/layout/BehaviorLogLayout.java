package com.drabelio.stack.lite.aplog.core.layout;

import com.drabelio.stack.lite.aplog.BehaviorLog;

import java.util.Map;

/**
 * One behaviour record a call, its fields joined by ",": time, package, app version, language,
 * event id, the event's parameters and the extra fields (each "key=value", joined by "^"), ending
 * in the record separator "$$". Values lose their "$", ",", "^" and line breaks, so that no
 * separator appears inside a record.
 */
public class BehaviorLogLayout extends AbsLayout<BehaviorLog> {
    public static final String END = "$$";

    private final LayoutExtParams extParams;

    public BehaviorLogLayout(LayoutExtParams extParams) {
        this.extParams = extParams;
    }

    @Override
    public LogLayout layout(BehaviorLog log) {
        StringBuilder record = new StringBuilder();
        // For example, time 42, package a.b, version 1.0, language en, id e1, params k=v and no
        // extras give "42,a.b,1.0,en,e1,k=v,$$".
        record.append(log.getTime()).append(',')
                .append(clean(logContext.getContextInfo().getPackageName())).append(',')
                .append(clean(logContext.getAppVersion())).append(',')
                .append(clean(logContext.getLanguage())).append(',')
                .append(clean(log.getSeedId())).append(',');
        join(record, log.getParams());
        // This comma stays even when both maps are empty, so every record has the same number of
        // fields.
        record.append(',');
        // getExtParams must not return null, because join iterates it directly.
        join(record, extParams.getExtParams());
        return new LogLayout(record.append(END).toString());
    }

    private static void join(StringBuilder record, Map<String, String> values) {
        boolean first = true;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            record.append(first ? "" : "^").append(clean(entry.getKey())).append('=').append(clean(entry.getValue()));
            first = false;
        }
    }

    private static String clean(String value) {
        // Inside the character class, $ and ^ are literal. A null value becomes an empty field.
        return value == null ? "" : value.replaceAll("[$,^\\r\\n]", "");
    }
}
