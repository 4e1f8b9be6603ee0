package com.drabelio.stack.lite.aplog.core.layout;

import com.drabelio.stack.lite.aplog.core.LogContextImpl;

/**
 * Turns a record of one kind into its text, with the facts of the log context.
 */
public abstract class AbsLayout<T> {
    protected LogContextImpl logContext;

    /**
     * Must be set before layout is called. Layouts read the context without a null check.
     */
    public void setLogContext(LogContextImpl logContext) {
        this.logContext = logContext;
    }

    public abstract LogLayout layout(T log);
}
