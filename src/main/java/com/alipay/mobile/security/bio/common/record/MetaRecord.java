package com.alipay.mobile.security.bio.common.record;

/**
 * The definition of a behaviour record: its id, type, business id, name and level.
 */
public class MetaRecord {
    public final String id;
    public final String type;
    public final String bizId;
    public final String name;
    public final int level;

    /**
     * All fields are final, so a record definition cannot change after construction. No argument
     * is checked for null.
     */
    public MetaRecord(String id, String type, String bizId, String name, int level) {
        this.id = id;
        this.type = type;
        this.bizId = bizId;
        this.name = name;
        this.level = level;
    }
}
