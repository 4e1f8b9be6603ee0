package com.alipay.alipaysecuritysdk.modules.y;

import android.content.Context;

import com.alipay.alipaysecuritysdk.modules.core.DeviceColorProvider;

/**
 * The process-wide holder of the SDK's context, user, bizToken and the services that the managers
 * register on creation. Each value has one field.
 */
public class UserIdStore {
    private static final UserIdStore INSTANCE = new UserIdStore();

    /**
     * Fields are volatile, so a value set on one thread is seen by the others. There is no lock,
     * so each field is set independently.
     */
    public volatile Context context;
    public volatile String userId;
    public volatile String bizToken;
    public volatile ApdidService apdidService;
    public final ClientKeyProvider clientKeyProvider = new ClientKeyProvider();
    public volatile ColorInfoService signManager;
    public volatile DeviceColorProvider deviceColorProvider;

    public static UserIdStore getInstance() {
        return INSTANCE;
    }

    public boolean hasContext() {
        return context != null;
    }

    /**
     * isContextReady and isEnabled both reduce to hasContext: a set context is the one readiness
     * test.
     */
    public boolean isContextReady() {
        return hasContext();
    }

    public boolean isEnabled() {
        return hasContext();
    }
}
