/*
 * Runs each upload on one daemon thread, so uploads go one at a time in call order. send builds
 * the JSON body, POSTs it to ConfigCenter's upload URL and turns the outcome into a
 * BioUploadResult. Each path gives a result: a non-2xx status becomes SERVER_ERROR, any exception
 * NETWORK_ERROR, and otherwise the parsed body. The result is posted to the main looper and handed
 * to each callback registered when it runs there.
 */
package com.alipay.mobile.security.bio.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.config.ConfigCenter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Uploads a sealed blob to the upload server of ConfigCenter, in the background: a POST of the
 * JSON {blob, key (both Base64), utf8, token, tag}; the server answers the JSON of a
 * BioUploadResult. The answer goes to every registered callback on the main thread.
 */
public class BioUploadService extends BioService {
    /**
     * Milliseconds, used as both the connect and the read timeout.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Copy-on-write, so callbacks can be added or cleared from any thread while the main thread
     * iterates over a snapshot.
     */
    private final List<BioUploadCallBack> mCallBacks = new CopyOnWriteArrayList<>();
    /**
     * One worker thread makes uploads run in order, and as a daemon it does not keep the process
     * alive.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "bio-upload");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public void addCallBack(BioUploadCallBack callBack) {
        mCallBacks.add(callBack);
    }

    /** Forgets the callbacks of an earlier session. */
    public void clearUp() {
        // Also affects results of uploads already queued, since callbacks are read only when a
        // result is delivered.
        mCallBacks.clear();
    }

    public void upload(final byte[] blob, final byte[] key, final boolean isUTF8, final String token, final String tag) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Blocks the upload thread, not the caller.
                final BioUploadResult result = send(blob, key, isUTF8, token, tag);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // What onResponse returns is not used here; every callback gets the
                        // result.
                        for (BioUploadCallBack callBack : mCallBacks) {
                            callBack.onResponse(result);
                        }
                    }
                });
            }
        });
    }

    private BioUploadResult send(byte[] blob, byte[] key, boolean isUTF8, String token, String tag) {
        BioUploadResult result = new BioUploadResult();
        HttpURLConnection connection = null;
        try {
            JSONObject request = new JSONObject();
            // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
            request.put("blob", Base64.encodeToString(blob, Base64.NO_WRAP));
            request.put("key", Base64.encodeToString(key, Base64.NO_WRAP));
            request.put("utf8", isUTF8);
            request.put("token", token);
            request.put("tag", tag);
            // A null or malformed URL throws here and is reported as NETWORK_ERROR.
            connection = (HttpURLConnection) new URL(ConfigCenter.getInstance().getUploadUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            // Integer division keeps only the status class, for example 404 / 100 = 4, so anything
            // outside 200–299 is a server error.
            if (connection.getResponseCode() / 100 != 2) {
                result.productRetCode = BioUploadResult.SERVER_ERROR;
                result.subMsg = "upload server answered " + connection.getResponseCode();
                return result;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                    body.write(buffer, 0, read);
                }
                // Fields absent from the body keep their defaults, for example subCode
                // "SYSTEM_ERROR" and productRetCode 0.
                return JSON.parseObject(body.toString("UTF-8"), BioUploadResult.class);
            }
        } catch (Exception e) {
            BioLog.e(e);
            // Timeouts, I/O failures and JSON parse failures all land here.
            result.productRetCode = BioUploadResult.NETWORK_ERROR;
            // String.valueOf turns a null message into "null".
            result.subMsg = String.valueOf(e.getMessage());
            return result;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns.
                connection.disconnect();
            }
        }
    }
}
