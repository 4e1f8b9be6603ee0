/*
 * Stand-in for the security SDK's token gateway (a mobile RPC gateway that can't be reached here):
 * a JDK HttpServer on 127.0.0.1 and a free port, serving the calls that RPCServiceImpl makes
 * through AndroidRpcClient, told apart by their "operationType" header:
 * - report (…reportStaticData, or com.alipay.tscentercore.device.report) on /mgw2.htm: the device
 *   data of an app; a token and apdid derived from that data (the same data gives the same token),
 *   or resultCode "3" for an appName or appKey it does not know;
 * - the same operation on /queryConfig: a security-info upload, kept;
 * - getEdgeConfig on /queryConfig: the switches it holds;
 * - upload: a behaviour upload, kept.
 * available(false) makes it answer 503, as a gateway that is down.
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TokenGatewayServer implements Closeable {
    private final HttpServer server;
    private final Map<String, String> appKeys = new ConcurrentHashMap<>();
    private final Map<String, String> switches = new ConcurrentHashMap<>();
    /** The token last issued per appName. */
    public final Map<String, String> issuedTokens = new ConcurrentHashMap<>();
    /** Security-info and behaviour uploads received, as JSON. */
    public final List<JSONObject> uploads = new CopyOnWriteArrayList<>();
    private volatile boolean available = true;

    public TokenGatewayServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                TokenGatewayServer.this.handle(exchange);
            }
        });
        server.start();
    }

    /** The gateway URL to configure: http://127.0.0.1:port/mgw2.htm. */
    public String gateway() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mgw2.htm";
    }

    /** Accepts reports of appName; a report that names an appKey must name this one. */
    public void allowApp(String appName, String appKey) {
        appKeys.put(appName, appKey);
    }

    public void putSwitch(String key, String value) {
        switches.put(key, value);
    }

    public void available(boolean up) {
        available = up;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = StubServers.body(in);
            if (!available) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            String operation = String.valueOf(exchange.getRequestHeaders().getFirst("operationType"));
            JSONObject request = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            JSONObject answer = new JSONObject();
            answer.put("success", true);
            boolean configPath = exchange.getRequestURI().getPath().endsWith("/queryConfig");
            if (operation.endsWith(".getEdgeConfig")) {
                answer.put("configData", new TreeMap<>(switches));
            } else if (operation.endsWith(".upload") || configPath) {
                uploads.add(request);
            } else {
                report(request, answer);
            }
            byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } finally {
            exchange.close();
        }
    }

    private void report(JSONObject request, JSONObject answer) {
        JSONObject data = request == null ? null : request.getJSONObject("dataMap");
        Map<String, Object> sorted = new TreeMap<>(data == null ? new JSONObject() : data);
        String appName = (String) sorted.get("appName");
        String appKey = (String) sorted.get("appKeyClient");
        if (appName != null && (!appKeys.containsKey(appName) || (appKey != null && !appKey.equals(appKeys.get(appName))))) {
            answer.put("success", false);
            answer.put("resultCode", "3");
            return;
        }
        String apdid = hash("apdid|" + sorted.get("utdid")).substring(0, 24);
        String token = hash("token|" + appName + "|" + sorted);
        issuedTokens.put(appName == null ? "" : appName, token);
        answer.put("resultCode", "1");
        answer.put("token", token);
        answer.put("apdid", apdid);
        answer.put("lastTime", String.valueOf(System.currentTimeMillis()));
        answer.put("timeInterval", "86400000");
        answer.put("dynamicKey", hash("key|" + apdid).substring(0, 16));
        Map<String, String> resultData = new TreeMap<>();
        resultData.put("clientKey", hash("client|" + apdid + "|" + appName).substring(0, 32));
        answer.put("resultData", resultData);
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
