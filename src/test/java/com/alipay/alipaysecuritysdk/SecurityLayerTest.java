/*
 * Robolectric tests of the security SDK's legacy layer. They cover global switch lookup with and
 * without a host config service, service registration in ServiceManager, DynamicModel parsing,
 * DownloadTool against a local HTTP server, a config RPC that outlasts its timeout, and
 * AtomicDataCollector values by index. HostConfig is the config service the tests register, backed
 * by a static map; tearDown empties it and clears the public registration after each test. Tests
 * that need HTTP start a loopback HttpServer on a free port and stop it in finally.
 */
package com.alipay.alipaysecuritysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.alipaysecuritysdk.api.legacy.service.ConfigService;
import com.alipay.alipaysecuritysdk.api.legacy.service.ServiceManager;
import com.alipay.alipaysecuritysdk.api.legacy.service.SyncService;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceConfigRequest;
import com.alipay.alipaysecuritysdk.apdid.legacy.collector.AtomicDataCollector;
import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.common.legacy.model.DynamicModel;
import com.alipay.alipaysecuritysdk.common.legacy.tool.DownloadTool;
import com.alipay.alipaysecuritysdk.modules.y.UserIdStore;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.RPCServiceImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SecurityLayerTest {

    /** A host configuration service whose values the tests set. */
    public static class HostConfig implements ConfigService {
        /**
         * Static, because ServiceManager builds HostConfig itself from its class name; values put
         * here are seen by whichever instance it creates.
         */
        static final Map<String, String> VALUES = new HashMap<>();

        @Override
        public String getConfig(String key) {
            return VALUES.get(key);
        }

        /**
         * Listeners are ignored; the tests change the map directly and read the new values back.
         */
        @Override
        public void addConfigChangeListener(String key, SyncService.SyncListener listener) {
        }
    }

    @After
    public void tearDown() {
        // Runs after each test, so the next test starts with no host service and only the built-in
        // defaults.
        HostConfig.VALUES.clear();
        ServiceManager.setServiceClass("public", ServiceManager.TYPE_SERVICE_CONFIG, null);
    }

    @Test
    public void globalSwitchesPreferTheServiceOverDefaults() {
        // With no service registered, values come from built-in defaults. This key holds "7", an
        // unknown key gives "", and the int fallback 5 is used only for the unknown key, since
        // rpc_config_timeout defaults to 3600000.
        assertEquals("7", GlobalConfig.getGlobalSwitch("mraas_apsec_main_sign_switch"));
        assertEquals("", GlobalConfig.getGlobalSwitch("no_such_switch"));
        assertEquals(3600000, GlobalConfig.getGlobalSwitchInt("rpc_config_timeout", 5));
        assertEquals(5, GlobalConfig.getGlobalSwitchInt("no_such_switch", 5));
        // Reads inside the default JSON of scp_async_init_switch: uss is 1, bsd is an object whose
        // async is 5000, and the missing key "none" falls back to 9.
        assertEquals(1, GlobalConfig.getGlobalSwitchJson("scp_async_init_switch", "{}").getIntValue("uss"));
        assertEquals(Integer.valueOf(5000),
                GlobalConfig.getGlobalSwitch("scp_async_init_switch", "bsd", new JSONObject()).getInteger("async"));
        assertEquals(Integer.valueOf(1), GlobalConfig.getGlobalSwitch("scp_async_init_switch", "uss", 9));
        assertEquals(Integer.valueOf(9), GlobalConfig.getGlobalSwitch("scp_async_init_switch", "none", 9));

        // From here GlobalConfig reads the registered host service before its defaults.
        ServiceManager.setServiceClass("", ServiceManager.TYPE_SERVICE_CONFIG, HostConfig.class.getName());
        HostConfig.VALUES.put("mraas_apsec_main_sign_switch", "6");
        HostConfig.VALUES.put("rpc_config_timeout", "not a number");
        HostConfig.VALUES.put("scp_async_init_switch", "{\"uss\":0}");
        assertEquals("6", GlobalConfig.getGlobalSwitch("mraas_apsec_main_sign_switch"));
        // "not a number" doesn't parse as an int, so the caller's fallback 5 is returned, not the
        // built-in 3600000.
        assertEquals(5, GlobalConfig.getGlobalSwitchInt("rpc_config_timeout", 5));
        // The service's JSON text is used in place of the default, so uss reads 0.
        assertEquals(0, GlobalConfig.getGlobalSwitchJson("scp_async_init_switch", "{}").getIntValue("uss"));
    }

    @Test
    public void booleanSwitchCanTurnOffATrueDefault() {
        // The default is true without a service. Afterwards "0" turns the switch off, "true" turns
        // it on over a false default, and "maybe" with a false default reads false.
        assertTrue(GlobalConfig.getGlobalSwitchBoolean("apsec_dev_sec_info_on", true));
        ServiceManager.setServiceClass("public", ServiceManager.TYPE_SERVICE_CONFIG, HostConfig.class.getName());
        HostConfig.VALUES.put("apsec_dev_sec_info_on", "0");
        assertFalse(GlobalConfig.getGlobalSwitchBoolean("apsec_dev_sec_info_on", true));
        HostConfig.VALUES.put("apsec_dev_sec_info_on", "true");
        assertTrue(GlobalConfig.getGlobalSwitchBoolean("apsec_dev_sec_info_on", false));
        HostConfig.VALUES.put("apsec_dev_sec_info_on", "maybe");
        assertFalse(GlobalConfig.getGlobalSwitchBoolean("apsec_dev_sec_info_on", false));
    }

    @Test
    public void serviceManagerKeepsOneInstancePerClassAndBlankIsPublic() {
        // Nothing is registered at the start, so the public config service is null.
        assertNull(ServiceManager.getService("public", ServiceManager.TYPE_SERVICE_CONFIG));
        // The blank sub-type " " registers under "public". Both "public" and null then return the
        // same HostConfig instance, created once from the class name.
        ServiceManager.setServiceClass(" ", ServiceManager.TYPE_SERVICE_CONFIG, HostConfig.class.getName());
        Object service = ServiceManager.getService("public", ServiceManager.TYPE_SERVICE_CONFIG);
        assertTrue(service instanceof HostConfig);
        assertSame(service, ServiceManager.getService(null, ServiceManager.TYPE_SERVICE_CONFIG));
        // A class name that can't be loaded yields null rather than an exception.
        ServiceManager.setServiceClass("other", ServiceManager.TYPE_SERVICE_SYNC, "no.such.Service");
        assertNull(ServiceManager.getService("other", ServiceManager.TYPE_SERVICE_SYNC));
        // Passing null clears the sync registration. The config lookup under "other" is null even
        // though HostConfig is registered as public, so a lookup doesn't fall back to the public
        // name.
        ServiceManager.setServiceClass("other", ServiceManager.TYPE_SERVICE_SYNC, null);
        assertNull(ServiceManager.getService("other", ServiceManager.TYPE_SERVICE_CONFIG));
    }

    @Test
    public void dynamicModelFromFullAndAbbreviatedJson() {
        // The full-name JSON gives trace t1 with dynamic and apdid upload on and maps upload off.
        DynamicModel full = DynamicModel.jsonObject2DynamicModel(JSON.parseObject(
                "{\"dynamicTrace\":\"t1\",\"aDynamicSwi\":\"1\",\"dynamicInterval\":\"0\",\"resultType\":\"mix\",\"dynamicCmd\":\"3\"}"));
        assertEquals("t1", full.getTrace());
        assertTrue(full.isDynUpload());
        assertTrue(full.isApdidUpload());
        assertFalse(full.isMapsUpload());

        // The abbreviated keys are read too, giving trace t2, maps upload on, cmd 0 with c set to
        // the non-numeric "x", dynamic upload off, and operation types from the ot array.
        DynamicModel abbr = DynamicModel.jsonObject2DynamicModel(JSON.parseObject(
                "{\"t\":\"t2\",\"i\":\"5\",\"m\":\"cfg\",\"c\":\"x\",\"ot\":[\"a\"]}"));
        assertEquals("t2", abbr.getTrace());
        assertTrue(abbr.isMapsUpload());
        assertEquals(0, abbr.getCmd());
        assertFalse(abbr.isDynUpload());
        assertEquals("a", abbr.getOperationTypes().getString(0));

        // JSON with none of the known keys, and a null object, both give null rather than an empty
        // model.
        assertNull(DynamicModel.jsonObject2DynamicModel(JSON.parseObject("{\"x\":1}")));
        assertNull(DynamicModel.jsonObject2DynamicModel(null));
    }

    @Test
    public void downloadToolReadsAUrlAndGivesNullForAMissingOne() throws Exception {
        final byte[] body = "plain file".getBytes();
        // Port 0 lets the system pick a free port, read back through getAddress. Only /file.bin is
        // served, so other paths get the server's 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertArrayEquals(body, DownloadTool.readFileFromUrl(base + "/file.bin"));
            // A 404 and a null URL both make readFileFromUrl return null rather than throw.
            assertNull(DownloadTool.readFileFromUrl(base + "/missing.bin"));
            assertNull(DownloadTool.readFileFromUrl(null));
        } finally {
            // stop(0) closes at once, even after a failed assertion, so the port isn't left bound
            // for later tests.
            server.stop(0);
        }
    }

    @Test
    public void aConfigCallThatTimesOutGetsNoEarlierCallsResult() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Echoes the request's dataMap.appName back as resultCode, so each answer can be
                // matched to the call that made it.
                String app = JSON.parseObject(new String(DownloadTool.getBytesByInputStream(exchange.getRequestBody()), "UTF-8"))
                        .getJSONObject("dataMap").getString("appName");
                if ("slow".equals(app)) {
                    try {
                        // 2500 ms is longer than the 1000 ms configUpdateTimeout set below, so the
                        // "slow" call must time out.
                        Thread.sleep(2500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                byte[] answer = ("{\"success\":true,\"resultCode\":\"" + app + "\"}").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        server.start();
        ServiceManager.setServiceClass("public", ServiceManager.TYPE_SERVICE_CONFIG, HostConfig.class.getName());
        // The timeout is read from the host config service, which is why HostConfig is registered
        // before the RPC object is built.
        HostConfig.VALUES.put("configUpdateTimeout", "1000");
        try {
            RPCServiceImpl rpc = new RPCServiceImpl();
            // The handler sits on "/", so the /config path reaches it.
            rpc.initConfigReportService(RuntimeEnvironment.getApplication(),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/config", null);
            DeviceConfigRequest fast = new DeviceConfigRequest();
            fast.appName = "fast";
            // The fast call gets its own echo back, "fast".
            assertEquals("fast", rpc.updateConfigData(fast).resultCode);
            DeviceConfigRequest slow = new DeviceConfigRequest();
            slow.appName = "slow";
            // The slow call, made next on the same RPC object, must return null on timeout, not
            // the fast call's earlier result.
            assertNull(rpc.updateSecInfoData(slow));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void atomicDataByIndex() {
        Context context = RuntimeEnvironment.getApplication();
        // A sticky broadcast supplies the battery state the collector reads: status charging,
        // level 30 on a scale of 200.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 30);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 200);
        context.sendStickyBroadcast(battery);
        UserIdStore.getInstance().userId = "user-7";
        // Index 0 is the package name, 2 the OS release, 10 the battery status, 11 the level as a
        // percentage (30 * 100 / 200 = 15) and 12 the user id. An unknown index 99 and a null
        // context both give "".
        List<String> expected = Arrays.asList(context.getPackageName(), Build.VERSION.RELEASE,
                String.valueOf(BatteryManager.BATTERY_STATUS_CHARGING), "15", "user-7", "", "");
        List<String> actual = Arrays.asList(AtomicDataCollector.collectAtomicData(context, 0),
                AtomicDataCollector.collectAtomicData(context, 2),
                AtomicDataCollector.collectAtomicData(context, 10),
                AtomicDataCollector.collectAtomicData(context, 11),
                AtomicDataCollector.collectAtomicData(context, 12),
                AtomicDataCollector.collectAtomicData(context, 99),
                AtomicDataCollector.collectAtomicData(null, 0));
        assertEquals(expected, actual);
        // Index 14 is only checked to be non-null.
        assertNotNull(AtomicDataCollector.collectAtomicData(context, 14));
        // UserIdStore is a shared singleton, so the id is reset for later tests.
        UserIdStore.getInstance().userId = null;
    }
}
