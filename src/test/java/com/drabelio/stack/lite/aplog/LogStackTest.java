/*
 * Exercises the behaviour-log pipeline against a local log server. Entries appended to the log
 * context go through the "behavior" appender into a per-package file under files/zmdap. They are
 * posted when the upload count is reached or when triggerUpload is called. Settings live in the
 * ConfigManager singleton, so setUp points it at the server and tearDown restores encryption, an
 * upload count of 100 and a memory cache size of 3. setUp also drains whatever earlier tests left,
 * so that each test starts with an empty server record.
 */
package com.drabelio.stack.lite.aplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabelio.stack.lite.aplog.core.ConfigManager;
import com.drabelio.stack.lite.aplog.core.Constant;
import com.drabelio.stack.lite.aplog.core.LogContextImpl;
import com.drabelio.stack.lite.aplog.core.appender.Appender;
import com.drabelio.stub.LogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LogStackTest {
    /**
     * Shared by all tests and created only once.
     */
    private static LogServer server;
    private LogContextImpl logContext;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new LogServer();
        }
        ConfigManager config = ConfigManager.getInstance();
        config.setUploadUrl(server.url());
        config.setRsaPub(server.publicKey());
        // Cast to the implementation because the tests use its triggerUpload, its appender map and
        // its context info.
        logContext = (LogContextImpl) LoggerFactory.instance().init(RuntimeEnvironment.getApplication());
        // Empties what earlier tests left: the key file (other tests' records may have written it
        // under another public key), the buffer, the live file and the upload folder.
        new java.io.File(logFile().getParentFile(), String.valueOf((logFile().getName() + "_key").hashCode())).delete();
        // Flushes whatever is buffered, then waits up to 10 s for the live file to vanish, plus
        // 300 ms more before the upload folder is emptied.
        logContext.triggerUpload();
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !logFile().exists();
            }
        });
        Thread.sleep(300);
        // The upload folder is resolved against the parent of zmdap, that is, the files directory.
        java.io.File[] left = new java.io.File(logFile().getParentFile().getParentFile(), Constant.UPLOAD_FILE_PATH).listFiles();
        for (int i = 0; left != null && i < left.length; i++) {
            left[i].delete();
        }
        // Cleared only after the drain, so that the drain's own uploads are not counted by the
        // test.
        server.uploads.clear();
        server.opened.clear();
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
        // Gives up silently after 10 s; the assertions that follow report any failure.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private void log(String seed) {
        logContext.appendLog(new BehaviorLog(seed, Collections.singletonMap("step", seed)));
    }

    @Test
    public void encryptedEntriesAreUploadedAtTheUploadCount() throws Exception {
        ConfigManager.getInstance().setUploadLogCount(3);
        log("e1");
        log("e2");
        log("e3");
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !server.opened.isEmpty();
            }
        });
        // An upload body joins its entries with "$$", and each encrypted entry is expected to
        // start with "1_".
        for (String entry : server.uploads.get(0).body.split("\\$\\$")) {
            assertTrue(entry.startsWith("1_"));
        }
        // opened holds the records the server could decrypt, one per entry and in the order they
        // were appended.
        assertEquals(3, server.opened.size());
        for (int i = 0; i < 3; i++) {
            // Each record is comma-separated, with the seed followed by its map written as
            // step=seed.
            assertTrue(server.opened.get(i).contains(",e" + (i + 1) + ",step=e" + (i + 1) + ","));
        }
        assertFalse(logFile().exists());
    }

    @Test
    public void triggerUploadFlushesAPartialBuffer() throws Exception {
        log("partial");
        // triggerUpload is repeated every 100 ms until the server has a record or 10 s pass;
        // exactly one record is expected, so the repeated triggers must not send it again.
        long end = System.currentTimeMillis() + 10000;
        while (server.opened.isEmpty() && System.currentTimeMillis() < end) {
            logContext.triggerUpload();
            Thread.sleep(100);
        }
        assertEquals(1, server.opened.size());
    }

    @Test
    public void aFullQueueDropsWithoutThrowing() throws Exception {
        // A count of 1000 keeps the count itself from causing an upload during the burst.
        ConfigManager.getInstance().setUploadLogCount(1000);
        Appender appender = logContext.getAllAppender().get("behavior");
        // The 300 entries are appended while the test holds the appender's lock; the test expects
        // the appends not to throw and only 256 or 257 entries to reach the server.
        synchronized (appender) {
            for (int i = 0; i < 300; i++) {
                log("q" + i);
            }
        }
        Thread.sleep(500);
        logContext.triggerUpload();
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return server.opened.size() >= 256;
            }
        });
        int count = server.opened.size();
        assertTrue(String.valueOf(count), count >= 256 && count <= 257);
    }

    @Test
    public void plainEntriesWhenEncryptionIsOff() throws Exception {
        // With encryption off and both sizes set to 1, the single entry is written and uploaded at
        // once as plain text.
        ConfigManager.getInstance().setEncrypt(false);
        ConfigManager.getInstance().setUploadLogCount(1);
        ConfigManager.getInstance().setMemoryCacheSize(1);
        log("plain");
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !server.opened.isEmpty();
            }
        });
        String record = server.opened.get(0);
        // The plain record is expected to be digits, the package name, an empty field and one more
        // field, then the seed and its map, with a TimeZone= field later on.
        assertTrue(record, record.matches("\\d+,com\\.drabelio\\.builder,,[^,]*,plain,step=plain,.*TimeZone=.*"));
        assertTrue(record.contains("brand="));
    }
}
