package com.alipay.alipaysecuritysdk.modules.y;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

/**
 * Network state checks: whether the route to the server's probe (WebRTC) URLs, or the system's
 * HTTP settings, go through a proxy.
 */
public class DeviceStateChecker {
    /** True when the system HTTP(S) proxy is set. */
    public static class SystemProxyChecker {
        boolean isProxySet() {
            // Either property, when set and non-empty, counts as a proxy.
            return StringUtils.isNotEmpty(System.getProperty("http.proxyHost"))
                    || StringUtils.isNotEmpty(System.getProperty("https.proxyHost"));
        }
    }

    /**
     * An empty list gives false. Null or empty entries are skipped, and an entry that can't be
     * parsed or routed is logged and skipped.
     */
    public static boolean check(List<String> urls) {
        for (String url : urls) {
            if (StringUtils.isEmpty(url)) {
                continue;
            }
            try {
                for (Proxy proxy : ProxySelector.getDefault().select(URI.create(url))) {
                    // The first non-DIRECT proxy for any URL gives true.
                    if (proxy.type() != Proxy.Type.DIRECT) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Logger.log("SEC_SDK-apdid", "bad probe url " + url);
            }
        }
        return false;
    }

    public static boolean check(SystemProxyChecker checker) {
        return checker.isProxySet();
    }
}
