/*
 * Stand-in for the bio upload server, which can't be reached here: a JDK HttpServer on 127.0.0.1
 * and a free port, with its own RSA key pair (publicKey() is what ConfigCenter holds). It takes
 * BioUploadService's POST {blob, key}: decrypts the AES key with its private key and the blob
 * (AES/ECB/PKCS5Padding) with that key. Content that decrypts and parses as a blob with elements
 * is kept and answered 1001; anything else is answered 2006. available(false) makes it answer 503.
 */
package com.drabelio.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class UploadServer implements Closeable {
    /** The content of each accepted blob: {blob: {blobVersion, blobElem: [...]}, meta}. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final KeyPair keys;
    private volatile boolean available = true;

    public UploadServer() throws IOException {
        keys = StubServers.rsaKeys();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try (InputStream in = exchange.getRequestBody()) {
                    byte[] body = StubServers.body(in);
                    if (!available) {
                        exchange.sendResponseHeaders(503, -1);
                        return;
                    }
                    byte[] answer = answer(JSON.parseObject(new String(body, StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, answer.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(answer);
                    }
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

    public String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    public void available(boolean up) {
        available = up;
    }

    /** The bytes of the first element of a kept content with the given sub-type, or null. */
    public static byte[] element(JSONObject content, String subType) {
        for (Object element : content.getJSONObject("blob").getJSONArray("blobElem")) {
            JSONObject elem = (JSONObject) element;
            if (subType.equals(elem.getString("subType"))) {
                return elem.getBytes("content");
            }
        }
        return null;
    }

    private String answer(JSONObject request) {
        JSONObject result = new JSONObject();
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(request.getString("key")));
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            byte[] content = aes.doFinal(Base64.getDecoder().decode(request.getString("blob")));
            JSONObject parsed = JSON.parseObject(new String(content, StandardCharsets.UTF_8));
            if (parsed.getJSONObject("blob").getJSONArray("blobElem").isEmpty()) {
                throw new IllegalArgumentException("empty blob");
            }
            received.add(parsed);
            result.put("productRetCode", 1001);
            result.put("subCode", "Z1000");
            result.put("subMsg", "accepted");
        } catch (Exception e) {
            result.put("productRetCode", 2006);
            result.put("subCode", "Z2006");
            result.put("subMsg", "blob can't be opened: " + e.getMessage());
        }
        return result.toJSONString();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
