/*
 * Mutable holder for a module's name, index and version, with no checks; a new one has a null name
 * and index and version zero.
 */
package com.alipay.mobile.security.bio.service;

/**
 * A module that a screen reports: its name, index and version.
 */
public class ZLZModule {
    private String name;
    private int index;
    private int version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
