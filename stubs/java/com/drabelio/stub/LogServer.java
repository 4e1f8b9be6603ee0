/*
 * Stand-in for the behaviour-log server, which can't be reached here: a JDK HttpServer on
 * 127.0.0.1 and a free port that takes the Uploader's POSTs on /upload, keeps each (file name,
 * key header, body) and answers 200. Runs give its url() to the log settings.
 */
package com.drabelio.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
    private final HttpServer server;

    public LogServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                uploads.add(new Upload(exchange.getRequestHeaders().getFirst("X-Log-Name"),
                        exchange.getRequestHeaders().getFirst("X-Log-Key"), body.toString("UTF-8")));
                exchange.sendResponseHeaders(200, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
