package com.drabelio.stack.lite.aplog.core.layout;

/**
 * One laid-out record, ready to append.
 */
public class LogLayout {
    /**
     * Fixed at construction and holds the whole record text.
     */
    private final String content;

    public LogLayout(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
