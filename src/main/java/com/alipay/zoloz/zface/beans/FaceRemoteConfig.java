package com.alipay.zoloz.zface.beans;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration of a face session (its BioAppDescription cfg JSON): the liveness actions in
 * order, what to collect, the extra collections the algorithm asks for (falcon flags), and how
 * often an upload that fails on the network is tried again.
 */
public class FaceRemoteConfig {
    public List<String> actions = new ArrayList<>();
    public Coll coll = new Coll();
    public Map<String, Object> falcon = new HashMap<>();
    /**
     * With the default of 1, the session runs once more after a network or server error.
     */
    public int retryLimit = 1;

    public static FaceRemoteConfig parse(String cfg) {
        // A null cfg, or JSON that parses to null, gives the defaults. Malformed JSON throws.
        FaceRemoteConfig config = cfg == null ? null : JSON.parseObject(cfg, FaceRemoteConfig.class);
        return config == null ? new FaceRemoteConfig() : config;
    }

    public Coll getColl() {
        return coll;
    }
}
