/*
 * A plain holder with a getter and setter per field and no checks. BioAppManager reads registered
 * entries and builds a new one for each started session, copying the type, action and names and
 * adding the caller's cfg and a fresh tag.
 */
package com.alipay.mobile.security.bio.service;

/**
 * A bio screen: its type and action, the activity that shows it, and for a started session its
 * configuration (JSON) and tag.
 */
public class BioAppDescription {
    private int bioType;
    private int bioAction;
    /**
     * Passed to Intent.setClassName with the caller's context, so it must be a fully qualified
     * activity class in that context's package.
     */
    private String appName;
    private String appInterfaceName;
    private String cfg;
    /**
     * Set by BioAppManager to a random UUID string, which is also the key under which the session
     * is kept.
     */
    private String tag;

    public int getBioType() {
        return bioType;
    }

    public void setBioType(int bioType) {
        this.bioType = bioType;
    }

    public int getBioAction() {
        return bioAction;
    }

    public void setBioAction(int bioAction) {
        this.bioAction = bioAction;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppInterfaceName() {
        return appInterfaceName;
    }

    public void setAppInterfaceName(String appInterfaceName) {
        this.appInterfaceName = appInterfaceName;
    }

    public String getCfg() {
        return cfg;
    }

    public void setCfg(String cfg) {
        this.cfg = cfg;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
