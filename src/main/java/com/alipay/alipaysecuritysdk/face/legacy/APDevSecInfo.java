/*
 * Returns device security info for a seed and revision once the context is ready and the feature
 * switch is on. A value stored in preferences takes priority; only when it is blank does
 * DevSecInfoProvider collect a fresh one.
 */
package com.alipay.alipaysecuritysdk.face.legacy;

import android.content.Context;

import com.alipay.alipaysecuritysdk.modules.y.StringUtils;
import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecExceptionEnums;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.UserIdStore;
import com.alipay.alipaysecuritysdk.modules.core.PrefUtil;
import com.alipay.alipaysecuritysdk.modules.core.DevSecInfoProvider;

public class APDevSecInfo {

    public static String getDevSecInfo(String seed, int revision) throws APSecException {
        Logger.log("SEC_SDK-secinfo", "getDevSecInfo IN #1");

        if (!UserIdStore.getInstance().isContextReady()) {

            throw new APSecException(APSecExceptionEnums.CONTEXT_NULL);
        }
        DevSecInfoProvider provider = DevSecInfoProvider.getInstance();
        System.currentTimeMillis();
        // The switch defaults to on; turning it off fails with error code 1.
        if (!GlobalConfig.getGlobalSwitchBoolean("apsec_dev_sec_info_on", true)) {
            throw new APSecException(1);
        }
        Context context = UserIdStore.getInstance().context;
        if (context == null) {
            throw new APSecException(APSecExceptionEnums.CONTEXT_NULL);
        }

        // cached value first, otherwise collect it
        String cached = PrefUtil.getString(context, "si_pref", "76e4", "");

        String devSecInfo = null;
        // The preference default is empty, so a missing entry also leads to collection.
        if (StringUtils.isBlank(cached)) {
            devSecInfo = provider.collect(context, seed, revision);
        } else {
            devSecInfo = cached;
        }
        System.currentTimeMillis();

        return devSecInfo;
    }
}
