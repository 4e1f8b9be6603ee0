package com.alipay.alipaysecuritysdk.modules.internal;

import android.content.Context;

import com.alipay.alipaysecuritysdk.modules.y.UserIdStore;
import com.alipay.alipaysecuritysdk.modules.y.UtdidProvider;

/**
 * Prepares the device identity that token requests carry: the install's utdid and client key.
 */
public class ApdidInitializer {
    /**
     * Order: the utdid step first, then the client key refresh.
     */
    public static void init() {
        Context context = UserIdStore.getInstance().context;
        UtdidProvider.getUtdid(context);
        UserIdStore.getInstance().clientKeyProvider.refresh();
    }
}
