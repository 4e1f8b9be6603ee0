/*
 * Holds the tuning settings for the lightweight log pipeline in one process-wide instance: cache
 * sizes and counts, upload batch size, retry count, the encryption switch and key, and the upload
 * address. Every value starts at its field default and changes only through the plain setters. The
 * setters do no bounds checks, so callers must supply sensible numbers.
 */
package com.drabelio.stack.lite.aplog.core;

import android.content.Context;

import com.drabelio.stack.lite.aplog.BuildConfig;

public class ConfigManager {
    private boolean mStartup = true;
    private boolean mBackground = true;
    private int mUploadLogCount = 100;
    private int mMemoryCacheSize = 3;
    /**
     * 30720 is 30 × 1024.
     */
    private int mCacheFileSize = 30720;
    private int mCacheFileCount = 256;
    /**
     * Thirty minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
     */
    private long mCacheClearTimes = 30 * 60 * 1000;
    private int mRetryCounts = 3;

    private boolean mEncrypt = true;
    /**
     * Starts as the key string compiled into BuildConfig.PUB; setRsaPub replaces it for every
     * later getRsaPub caller.
     */
    private String mRsaPub = BuildConfig.PUB;

    private boolean enable = true;
    private boolean mClear = false;
    /**
     * The log server that the upload folder is sent to; while empty, files wait in the folder.
     */
    private String mUploadUrl = "";

    /**
     * Returns the one shared instance. The holder class, and with it INSTANCE, is initialised only
     * on the first call, and JVM class-initialisation locking builds it once even if several
     * threads make that first call together.
     */
    public static ConfigManager getInstance() {
        return ConfigManagerHolder.INSTANCE;
    }

    /**
     * Forwards the context to the shared instance; getInstance does not depend on this call, so
     * the getters already return the defaults before init runs.
     */
    public static void init(Context context) {
        getInstance().intialize(context);
    }

    private static abstract class ConfigManagerHolder {
        private static final ConfigManager INSTANCE = new ConfigManager();
    }

    private void intialize(Context context) {

    }

    public boolean isStartup() {
        return mStartup;
    }

    public void setStartup(boolean startup) {
        this.mStartup = startup;
    }

    public boolean isBackground() {
        return mBackground;
    }

    public void setBackground(boolean background) {
        this.mBackground = background;
    }

    public int getUploadLogCount() {
        return mUploadLogCount;
    }

    public void setUploadLogCount(int uploadLogCount) {
        this.mUploadLogCount = uploadLogCount;
    }

    public int getMemoryCacheSize() {
        return mMemoryCacheSize;
    }

    public void setMemoryCacheSize(int memoryCacheSize) {
        this.mMemoryCacheSize = memoryCacheSize;
    }

    public int getCacheFileSize() {
        return mCacheFileSize;
    }

    public void setCacheFileSize(int cacheFileSize) {
        this.mCacheFileSize = cacheFileSize;
    }

    public int getCacheFileCount() {
        return mCacheFileCount;
    }

    public void setCacheFileCount(int cacheFileCount) {
        this.mCacheFileCount = cacheFileCount;
    }

    public boolean isEncrypt() {
        return mEncrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.mEncrypt = encrypt;
    }

    public String getRsaPub() {
        return mRsaPub;
    }

    public void setRsaPub(String rsaPub) {
        this.mRsaPub = rsaPub;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isClear() {
        return mClear;
    }

    public void setClear(boolean clear) {
        this.mClear = clear;
    }

    public long getCacheClearTimes() {
        return mCacheClearTimes;
    }

    public void setCacheClearTimes(long cacheClearTimes) {
        this.mCacheClearTimes = cacheClearTimes;
    }

    public int getRetryCounts() {
        return mRetryCounts;
    }

    public void setRetryCounts(int retryCounts) {
        this.mRetryCounts = retryCounts;
    }

    public String getUploadUrl() {
        return mUploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.mUploadUrl = uploadUrl;
    }
}
