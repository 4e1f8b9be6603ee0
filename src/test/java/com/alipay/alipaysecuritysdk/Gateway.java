package com.alipay.alipaysecuritysdk;

import com.drabelio.stub.TokenGatewayServer;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The one stand-in token gateway of the test run: the SDK's RPC service keeps the proxies of the
 * first gateway it is given, so all tests share it.
 */
final class Gateway {
    private static TokenGatewayServer server;

    /**
     * Synchronized, so parallel tests start only one server. A failed start throws, and the next
     * call tries again.
     */
    static synchronized TokenGatewayServer get() {
        if (server == null) {
            try {
                server = new TokenGatewayServer();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }
}
