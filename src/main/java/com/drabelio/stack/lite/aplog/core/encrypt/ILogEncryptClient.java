package com.drabelio.stack.lite.aplog.core.encrypt;

/**
 * Encrypts log entries under a key, which the key file carries to the log server.
 */
public interface ILogEncryptClient {
    String getKey();

    /**
     * Returns text, so encrypted entries fit into the text log files.
     */
    String encrypt(String data);

    String decrypt(String encData);
}
