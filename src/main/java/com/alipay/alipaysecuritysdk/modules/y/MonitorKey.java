package com.alipay.alipaysecuritysdk.modules.y;

/**
 * Keys of the monitor events sent through EventReporter.reportMonitor.
 */
public class MonitorKey {
    public static final String UC_SI_MONITOR = "uc_si_monitor";
}
