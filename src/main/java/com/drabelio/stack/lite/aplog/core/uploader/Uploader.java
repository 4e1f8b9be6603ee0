package com.drabelio.stack.lite.aplog.core.uploader;

import android.content.Context;

import com.drabelio.stack.lite.aplog.core.ConfigManager;
import com.drabelio.stack.lite.aplog.core.logcat.TraceLogger;
import com.drabelio.stack.lite.aplog.core.utils.FileUtil;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Sends each file of the upload folder, oldest first, to the log server of the log settings: a
 * POST of its content with its name ("X-Log-Name") and the content of its key file ("X-Log-Key",
 * the RSA-wrapped entry key, when the entries are encrypted). A file the server takes (2xx) is
 * removed; one that fails is tried up to the settings' retry count and then kept for the next run.
 */
public class Uploader {
    private static final int TIMEOUT = 10000;
    private final Context context;

    public Uploader(Context context) {
        this.context = context;
    }

    /**
     * Synchronized, so two overlapping runs don't post the same file twice.
     */
    public synchronized void upload(File folder) {
        String url = ConfigManager.getInstance().getUploadUrl();
        File[] files = folder.listFiles();
        // With no URL or an unreadable folder, nothing is sent and all files stay.
        if (url == null || url.isEmpty() || files == null) {
            return;
        }
        // Names start with the millis, so name order is write order while the digit counts match.
        Arrays.sort(files);
        for (File file : files) {
            // Makes at least one attempt even when the retry count is zero or negative.
            for (int attempt = 0; attempt < Math.max(1, ConfigManager.getInstance().getRetryCounts()); attempt++) {
                if (send(url, file)) {
                    // Only the log file is deleted here. Its key file is left in place.
                    file.delete();
                    break;
                }
            }
        }
    }

    /** The key file of a "<millis>_<package>_<category>" log file, named as the appender names it. */
    private File keyFile(File file) {
        // Drops the millis prefix. For example, "12_a.b_behavior" gives "a.b_behavior", and its
        // key file is named by the hash code of "a.b_behavior_key".
        String logName = file.getName().substring(file.getName().indexOf('_') + 1);
        return new File(new File(context.getFilesDir(), "zmdap"), String.valueOf((logName + "_key").hashCode()));
    }

    private boolean send(String url, File file) {
        HttpURLConnection connection = null;
        try {
            File key = keyFile(file);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            connection.setRequestProperty("X-Log-Name", file.getName());
            if (key.exists()) {
                // Trimmed, so a trailing line break can't get into the header value.
                connection.setRequestProperty("X-Log-Key", FileUtil.readFile(key).trim());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(FileUtil.readBytes(file));
            }
            // Only 2xx counts as taken. Redirects, errors and -1 (no valid response) are retried.
            return connection.getResponseCode() / 100 == 2;
        } catch (Exception e) {
            // Connection or file errors count as a failed attempt, not as a thrown error.
            TraceLogger.e(e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
