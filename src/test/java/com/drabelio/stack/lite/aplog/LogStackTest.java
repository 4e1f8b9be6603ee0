package com.drabelio.stack.lite.aplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabelio.stack.lite.aplog.core.ConfigManager;
import com.drabelio.stack.lite.aplog.core.LogContextImpl;
import com.drabelio.stack.lite.aplog.core.appender.Appender;
import com.drabelio.stack.lite.aplog.core.encrypt.AesLogEncryptClient;
import com.drabelio.stack.lite.aplog.core.utils.Base64;
import com.drabelio.stub.LogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class LogStackTest {
    private static LogServer server;
    private static KeyPair serverKeys;
    private LogContextImpl logContext;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new LogServer();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            serverKeys = generator.generateKeyPair();
        }
        ConfigManager config = ConfigManager.getInstance();
        config.setUploadUrl(server.url());
        config.setRsaPub(Base64.encode(serverKeys.getPublic().getEncoded()));
        logContext = (LogContextImpl) LoggerFactory.instance().init(RuntimeEnvironment.getApplication());
        // Empties what earlier tests left: the buffer, the live file and the upload folder.
        logContext.triggerUpload();
        waitFor(() -> !logFile().exists());
        Thread.sleep(300);
        server.uploads.clear();
        // Other tests' records may have written the key file under another public key.
        new java.io.File(logFile().getParentFile(), String.valueOf((logFile().getName() + "_key").hashCode())).delete();
    }

    @After
    public void tearDown() {
        ConfigManager config = ConfigManager.getInstance();
        config.setEncrypt(true);
        config.setUploadLogCount(100);
        config.setMemoryCacheSize(3);
    }

    private java.io.File logFile() {
        return new java.io.File(logContext.getContext().getFilesDir(), "zmdap/" + logContext.getContextInfo().getPackageName() + "_behavior");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private void log(String seed) {
        logContext.appendLog(new BehaviorLog(seed, Collections.singletonMap("step", seed)));
    }

    private String received() {
        StringBuilder all = new StringBuilder();
        server.uploads.forEach(upload -> all.append(upload.body));
        return all.toString();
    }

    @Test
    public void encryptedEntriesAreUploadedAtTheUploadCount() throws Exception {
        ConfigManager.getInstance().setUploadLogCount(3);
        log("e1");
        log("e2");
        log("e3");
        waitFor(() -> !server.uploads.isEmpty());
        LogServer.Upload upload = server.uploads.get(0);
        String[] entries = upload.body.split("\\$\\$");
        assertEquals(3, entries.length);
        AesLogEncryptClient client = new AesLogEncryptClient(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            assertTrue(entries[i].startsWith("1_"));
            assertTrue(client.decrypt(entries[i].substring(2)).contains(",e" + (i + 1) + ",step=e" + (i + 1) + ","));
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, serverKeys.getPrivate());
        assertEquals(client.getKey(), new String(rsa.doFinal(Base64.decode(upload.key))));
        assertFalse(logFile().exists());
    }

    @Test
    public void triggerUploadFlushesAPartialBuffer() throws Exception {
        log("partial");
        long end = System.currentTimeMillis() + 10000;
        while (server.uploads.isEmpty() && System.currentTimeMillis() < end) {
            logContext.triggerUpload();
            Thread.sleep(100);
        }
        assertEquals(1, received().split("\\$\\$").length);
    }

    @Test
    public void aFullQueueDropsWithoutThrowing() throws Exception {
        ConfigManager.getInstance().setUploadLogCount(1000);
        Appender appender = logContext.getAllAppender().get("behavior");
        synchronized (appender) {
            for (int i = 0; i < 300; i++) {
                log("q" + i);
            }
        }
        Thread.sleep(500);
        logContext.triggerUpload();
        waitFor(() -> received().split("\\$\\$").length >= 256);
        int count = received().split("\\$\\$").length;
        assertTrue(String.valueOf(count), count >= 256 && count <= 257);
    }

    @Test
    public void plainEntriesWhenEncryptionIsOff() throws Exception {
        ConfigManager.getInstance().setEncrypt(false);
        ConfigManager.getInstance().setUploadLogCount(1);
        ConfigManager.getInstance().setMemoryCacheSize(1);
        log("plain");
        waitFor(() -> !server.uploads.isEmpty());
        String record = received();
        assertTrue(record, record.matches("\\d+,com\\.drabelio\\.builder,,[^,]*,plain,step=plain,.*TimeZone=.*\\$\\$"));
        assertTrue(record.contains("brand="));
    }
}
