package com.alipay.alipaysecuritysdk.modules.y;

/**
 * The stored device id of an app and the server's last-update time for it.
 */
public class ApdidModel {
    /**
     * Stored as fastjson text by LocalStorage, so renaming a field stops stored models from being
     * read back.
     */
    public String apdid;
    public String lastTime;
}
