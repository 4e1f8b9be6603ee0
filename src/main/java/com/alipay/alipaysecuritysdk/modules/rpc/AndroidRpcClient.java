/*
 * Turns calls on an RPC interface into blocking HTTP POSTs. getRpcProxy wraps the interface in a
 * dynamic proxy whose handler sends each non-Object method through call. call writes the first
 * argument as JSON, checks the status and reads the whole body back into the method's generic
 * return type. A new connection is opened for each call and disconnected afterwards, so nothing
 * but the context is shared between calls.
 */
package com.alipay.alipaysecuritysdk.modules.rpc;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import org.apache.http.Header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The RPC client over HttpURLConnection: a call of a proxied interface is POSTed to the gateway
 * as the JSON of its argument, with the config's headers and an "operationType" header naming
 * interface and method (unless the headers name one), and the JSON answer is parsed into the
 * method's return type. A failed connection or a non-2xx answer is thrown.
 */
public class AndroidRpcClient implements RpcClient {
    public static final String OPERATION_TYPE = "operationType";
    /**
     * Used for both the connect and the read timeout, in milliseconds; a slower gateway surfaces
     * as an exception from the proxied method.
     */
    private static final int TIMEOUT = 3000;

    /**
     * Only its package name is used, sent as the "appId" header of every call.
     */
    private final Context context;

    public AndroidRpcClient(Context context) {
        this.context = context;
    }

    @Override
    public <T> T getRpcProxy(final Class<T> service, final RpcConfig config) {
        Object proxy = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
                        // equals, hashCode and toString run on this client, not the gateway; e.g.
                        // proxy.toString() describes the AndroidRpcClient.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(AndroidRpcClient.this, args);
                        }
                        // Only the first argument is sent and any others are ignored; a method
                        // without arguments posts the JSON of null.
                        return call(service, method, config, args == null || args.length == 0 ? null : args[0]);
                    }
                });
        return service.cast(proxy);
    }

    private Object call(Class<?> service, Method method, RpcConfig config, Object argument) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(config.gwUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty(OPERATION_TYPE, service.getName() + "." + method.getName());
            connection.setRequestProperty("appId", context.getPackageName());
            // Config headers are set after the built-in ones, so a config header named
            // operationType or appId replaces the built-in value.
            if (config.headers != null) {
                for (Header header : config.headers) {
                    connection.setRequestProperty(header.getName(), header.getValue());
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(JSON.toJSONString(argument).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299, e.g. 302 or 500, is thrown as IOException before the
            // body is read.
            if (code / 100 != 2) {
                throw new IOException("gateway answered " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                    body.write(buffer, 0, read);
                }
                // The body is decoded as UTF-8 whatever charset the answer names, and binding to
                // the generic type keeps element types, e.g. for a List<Foo> return.
                return JSON.parseObject(body.toString("UTF-8"), method.getGenericReturnType());
            }
        } finally {
            // Runs after a result and after any exception alike, so each call releases its
            // connection.
            connection.disconnect();
        }
    }
}
