/*
 * Downloads the body of a URL into a byte array with a plain HTTP GET. readFileFromUrl opens the
 * connection and passes its stream to getBytesByInputStream, which buffers the stream into memory.
 * Both methods log failures and return null instead of throwing.
 */
package com.alipay.alipaysecuritysdk.common.legacy.tool;

import com.alipay.alipaysecuritysdk.modules.y.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTool {

    /**
     * A null URL, a malformed URL, a timeout after 30 seconds of connecting or reading, or any
     * other exception yields null.
     */
    public static byte[] readFileFromUrl(String URLPath) {
        if (URLPath == null) {
            return null;
        }
        HttpURLConnection conn = null;
        InputStream is = null;
        byte[] data = null;
        try {
            URL url = new URL(URLPath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");
            is = conn.getInputStream();
            data = getBytesByInputStream(is);
        } catch (Exception e) {
            Logger.warn("SEC_SDK-edge", "read file from Url error!");
        } finally {
            // Closing bis inside getBytesByInputStream already closes this stream, so this close
            // acts on a stream that is already closed.
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.error("SEC_SDK-edge", e);
                }
            }
        }
        return data;
    }

    /**
     * The stream is read in 8192-byte chunks until read returns -1. An empty stream gives a
     * zero-length array, and an IOException gives null. bos must be flushed before toByteArray,
     * otherwise bytes still held in its buffer would be missing. Closing bis also closes the
     * caller's stream.
     */
    public static byte[] getBytesByInputStream(InputStream is) {
        byte[] bytes = null;
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(os);
        byte[] buffer = new byte[8192];
        int length = 0;
        try {
            while ((length = bis.read(buffer)) > 0) {
                bos.write(buffer, 0, length);
            }
            bos.flush();
            bytes = os.toByteArray();
        } catch (IOException e) {
            Logger.error("SEC_SDK-edge", "read or write input error!");
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                Logger.error("SEC_SDK-edge", "close bos error!");
            }
            try {
                bis.close();
            } catch (IOException e) {
                Logger.error("SEC_SDK-edge", "close bis error!");
            }
        }
        return bytes;
    }
}
