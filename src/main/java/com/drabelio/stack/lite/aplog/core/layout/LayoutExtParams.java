package com.drabelio.stack.lite.aplog.core.layout;

import java.util.Map;

/**
 * Extra fields that every laid-out record carries.
 */
public interface LayoutExtParams {
    /**
     * Must not return null, because the layout iterates it for every record.
     */
    Map<String, String> getExtParams();
}
