/*
 * Stand-in for the behaviour-log server, which can't be reached here: a JDK HttpServer on
 * 127.0.0.1 and a free port, with its own RSA key pair. Runs give its url() to the log settings
 * (setUploadUrl) and its publicKey() to setRsaPub. It takes the Uploader's POSTs on /upload, keeps
 * each (file name, key header, body) and opens the file: the "X-Log-Key" header is the entry key
 * wrapped with its public key (RSA/ECB/PKCS1Padding), each "1_" entry is that key's
 * AES/ECB/PKCS5Padding cipher text in Base64, other entries are plain text. It keeps the opened
 * entries and answers 200, or 400 for an upload it can't open (encrypted entries with no key
 * header, or a key that isn't its own).
 */
package com.drabelio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class LogServer implements Closeable {
    /** One upload as received. */
    public static final class Upload {
        public final String name;
        public final String key;
        public final String body;

        Upload(String name, String key, String body) {
            this.name = name;
            this.key = key;
            this.body = body;
        }
    }

    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    /** The entries of the uploads it could open, in plain text, in the order they came. */
    public final List<String> opened = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final KeyPair keys;

    public LogServer() throws IOException {
        keys = StubServers.rsaKeys();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try (InputStream in = exchange.getRequestBody()) {
                    byte[] body = StubServers.body(in);
                    Upload upload = new Upload(exchange.getRequestHeaders().getFirst("X-Log-Name"),
                            exchange.getRequestHeaders().getFirst("X-Log-Key"), new String(body, StandardCharsets.UTF_8));
                    uploads.add(upload);
                    List<String> entries = open(upload);
                    if (entries != null) {
                        opened.addAll(entries);
                    }
                    exchange.sendResponseHeaders(entries == null ? 400 : 200, -1);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    /** The public key in Base64 X.509 text, as the log settings take it. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** The plain entries of an upload, or null when it can't be opened. */
    private List<String> open(Upload upload) {
        List<String> entries = new ArrayList<>();
        SecretKeySpec entryKey = null;
        try {
            for (String entry : upload.body.split("\\$\\$")) {
                if (!entry.startsWith("1_")) {
                    if (!entry.isEmpty()) {
                        entries.add(entry);
                    }
                    continue;
                }
                if (entryKey == null) {
                    if (upload.key == null) {
                        return null;
                    }
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                    entryKey = new SecretKeySpec(rsa.doFinal(Base64.getDecoder().decode(upload.key)), "AES");
                }
                Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
                aes.init(Cipher.DECRYPT_MODE, entryKey);
                entries.add(new String(aes.doFinal(Base64.getDecoder().decode(entry.substring(2))), StandardCharsets.UTF_8));
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
        return entries;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
