/*
 * Byte and UTF-8 text file helpers. readFile decodes what readBytes gathers, and writeFile and
 * moveFile each create a missing parent folder before they touch the target.
 */
package com.drabelio.stack.lite.aplog.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 text files: read, write (appending or not, making the folder), and move.
 */
public class FileUtil {
    public static String readFile(File file) throws IOException {
        return new String(readBytes(file), StandardCharsets.UTF_8);
    }

    public static byte[] readBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads 8 KB chunks until read returns -1 at end of stream, collecting them in memory,
            // so the whole file must fit in memory.
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    public static void writeFile(File file, String content, boolean append) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is not checked; a folder that can't be made shows up as the
            // FileNotFoundException of the stream below.
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void moveFile(File from, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // An existing target is deleted first, since renameTo can fail when the destination
        // exists; a rename that still fails becomes an IOException.
        if (to.exists()) {
            to.delete();
        }
        if (!from.renameTo(to)) {
            throw new IOException("can't move " + from + " to " + to);
        }
    }
}
