package com.ap.drabelio.hot.reload;

import com.alipay.mobile.security.bio.service.BioService;

/**
 * The texts of the bio screens by key: the app's string resource of that key's id.
 */
public class ViewLoadService extends BioService {
    public String getString(String key, int resId) {
        return mContext.getString(resId);
    }
}
