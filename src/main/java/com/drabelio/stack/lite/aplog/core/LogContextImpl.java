/*
 * Wires together the behavior log pipeline for one Android context. Entries handed to appendLog go
 * into a bounded queue drained by a background AppenderWorker, appenders are flushed on a shared
 * executor, and folders are uploaded by a lazily created Uploader. The constructor picks the
 * uploader factory from manifest metadata and builds one AES client that the file appender and the
 * uploader share. It then registers one appender and one layout and starts an initial flush.
 */
package com.drabelio.stack.lite.aplog.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.drabelio.stack.lite.aplog.core.appender.Appender;
import com.drabelio.stack.lite.aplog.core.appender.AppenderWorker;
import com.drabelio.stack.lite.aplog.core.appender.BehaviorFileLogAppender;
import com.drabelio.stack.lite.aplog.core.encrypt.AesLogEncryptClient;
import com.drabelio.stack.lite.aplog.core.encrypt.ILogEncryptClient;
import com.drabelio.stack.lite.aplog.core.layout.AbsLayout;
import com.drabelio.stack.lite.aplog.core.layout.BehaviorLogLayout;
import com.drabelio.stack.lite.aplog.core.layout.MasExtParams;
import com.drabelio.stack.lite.aplog.core.logcat.TraceLogger;
import com.drabelio.stack.lite.aplog.core.uploader.DefaultCreater;
import com.drabelio.stack.lite.aplog.core.uploader.IUploadCreater;
import com.drabelio.stack.lite.aplog.core.uploader.Uploader;
import com.drabelio.stack.lite.aplog.core.utils.LogThreadPool;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;

public class LogContextImpl implements ILogContext {
    private Map<String, Appender> mAllAppender = new HashMap<String, Appender>();
    private Map<String, AbsLayout<?>> mLayouts = new HashMap<String, AbsLayout<?>>();

    private Context mContext;
    private ContextInfo mContextInfo;
    private AppenderWorker mAppenderWorker;
    private ArrayBlockingQueue<AbsLog> mLogQueue;
    private ExecutorService mExecutor;

    private volatile Uploader mUploader = null;
    private IUploadCreater mUploadCreater;
    private ILogEncryptClient mEncryptClient;


    public LogContextImpl(Context context) {
        mContext = context;
        mContextInfo = new ContextInfo(mContext);
        // Capacity 256; once full, appendLog rejects further entries instead of blocking the
        // caller.
        mLogQueue = new ArrayBlockingQueue<AbsLog>(256);
        // A class name under the ZLOG_CREATER metadata key selects a custom IUploadCreater. A
        // missing key, an unknown class, a class without a public no-argument constructor, or one
        // that is not an IUploadCreater all fall back to DefaultCreater.
        String cls = getMetaData(context, "ZLOG_CREATER");
        if (TextUtils.isEmpty(cls)) {
            mUploadCreater = new DefaultCreater();
        } else {
            try {
                mUploadCreater = (IUploadCreater) Class.forName(cls).newInstance();
            } catch (Exception e) {
                mUploadCreater = new DefaultCreater();
            }
        }

        // The per-app AES client encrypts the entries when ConfigManager.isEncrypt() is on.
        mEncryptClient = new AesLogEncryptClient(mContext);
        Appender appender = new BehaviorFileLogAppender(mContext, mContextInfo, mEncryptClient);
        // Appenders are keyed by their own category, so a second appender with the same category
        // would replace this one.
        mAllAppender.put(appender.getLogCategory(), appender);
        MasExtParams params = new MasExtParams(mContext);
        mLayouts.put("behavior", new BehaviorLogLayout(params));
        // The executor must exist before triggerUpload on the next line, because that call submits
        // work to it.
        mExecutor = LogThreadPool.newCachedThreadPool();
        triggerUpload();
    }

    /**
     * Any failure, including an app with no metadata bundle, is logged and becomes null, which the
     * constructor treats as "no custom factory".
     */
    private String getMetaData(Context context, String name) {
        try {
            //获取应用的metadata内容
            return mContext.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(name);
        } catch (Throwable e) {
            BioLog.e(e);
        }
        return null;
    }

    public String getLanguage() {
        return Locale.getDefault().toString();
    }

    public Context getContext() {
        return mContext;
    }

    public ContextInfo getContextInfo() {
        return mContextInfo;
    }

    public Map<String, AbsLayout<?>> getLayouts() {
        return mLayouts;
    }

    public Map<String, Appender> getAllAppender() {
        return mAllAppender;
    }

    @Override
    public void appendLog(final AbsLog log) {
        // The worker thread starts lazily on first use and restarts if it has stopped; as a daemon
        // thread it does not keep the process alive.
        if (mAppenderWorker == null || mAppenderWorker.isStop()) {
            mAppenderWorker = null;
            mAppenderWorker = new AppenderWorker(this, mLogQueue);
            mAppenderWorker.setDaemon(true);
            mAppenderWorker.setName("MonitorLogAppendWorker");
            mAppenderWorker.start();
        }
        try {
            // ArrayBlockingQueue.add throws IllegalStateException when all 256 slots are taken;
            // the catch logs it and the entry is dropped.
            boolean result = mLogQueue.add(log);
            if (!result) {
                throw new RuntimeException("add log event to queue fail, current size: "
                        + mLogQueue.size());
            }
        } catch (Throwable e) {
            TraceLogger.e(e);
        }
    }

    @Override
    public synchronized void triggerUpload() {
        if (mAllAppender != null) {
            // The second argument to submit is only the value the returned Future yields, not a
            // thread name.
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    for (Appender appender : mAllAppender.values()) {
                        appender.flush();
                    }
                }
            }, "behavior-flush");
        }
    }

    public void upload(final File uploadFolder) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Building the uploader on the executor thread keeps its first creation off the
                // caller's thread, and later uploads reuse the same instance.
                createUploader();
                mUploader.upload(uploadFolder);
            }
        }, "behavior-upload");
    }

    /**
     * Double-checked creation guarded by mUploadCreater's monitor; mUploader is volatile, so no
     * thread sees a partly built uploader.
     */
    void createUploader() {
        if (mUploader == null) {
            synchronized (mUploadCreater) {
                if (mUploader == null) {
                    mUploader = mUploadCreater.create(mContext, mEncryptClient);
                }
            }
        }
    }

    @Override
    public String getAppVersion() {
        return mContextInfo.getAppVersion();
    }
}
