package com.alipay.alipaysecuritysdk.common.legacy.config;

import java.util.HashMap;

/**
 * The SDK's settings for one appName: region, gateway URL, environment (0 online, 1 pre, 2 sit,
 * 3 daily, 4 aaa), whether the umid token is sent, the data secret (null sends plain data), and
 * tags that go with each request as headers (e.g. "tenantId").
 */
public class Configuration {
    public Locale locale = Locale.China;
    /**
     * Empty means the configuration has no gateway of its own; gatewayOf then falls back to the
     * "public" one.
     */
    public String gateway = "";
    public int envMode;
    public boolean needUmid;
    public String secret;
    public HashMap<String, String> tags = new HashMap<String, String>();

    /**
     * The configuration of a region and environment. The gateway addresses of the regions are not
     * held here: its gateway is "", and requests then go to the "public" gateway that the caller
     * set (see {@link #gatewayOf}).
     */
    public static Configuration getConfiguration(Locale locale, int env) {
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        configuration.envMode = env;
        return configuration;
    }

    public static Configuration createConfiguration(String gateway, int env) {
        Configuration configuration = new Configuration();
        configuration.gateway = gateway;
        configuration.envMode = env;
        return configuration;
    }

    /**
     * A configuration with its request tags and umid choice. The last argument (the time flag) is
     * not kept.
     */
    public static Configuration createConfiguration(String gateway, int env, HashMap<String, String> tags,
                                                    boolean needUmid, String time) {
        Configuration configuration = createConfiguration(gateway, env);
        if (tags != null) {
            // The entries are copied into this configuration's own map, so later changes to the
            // caller's map do not reach it.
            configuration.tags.putAll(tags);
        }
        configuration.needUmid = needUmid;
        return configuration;
    }

    /**
     * The gateway that requests for appName go to: its configuration's, or the "public" one when
     * it has none.
     */
    public static String gatewayOf(String appName) {
        Configuration own = GlobalConfig.getConfiguration(appName);
        if (own != null && own.gateway != null && own.gateway.length() > 0) {
            return own.gateway;
        }
        Configuration common = GlobalConfig.getConfiguration("public");
        // Null when there is no "public" configuration, and "" when it has no gateway; refresh
        // treats both as no gateway.
        return common == null ? null : common.gateway;
    }
}
