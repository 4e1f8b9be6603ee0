package com.alipay.alipaysecuritysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.alipaysecuritysdk.api.legacy.service.ServiceManager;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecExceptionEnums;
import com.alipay.alipaysecuritysdk.devicecolor.legacy.manager.DeviceColorManager;
import com.alipay.alipaysecuritysdk.face.legacy.APDevSecInfo;
import com.alipay.alipaysecuritysdk.face.legacy.APSceneRisk;
import com.alipay.alipaysecuritysdk.face.legacy.APSecuritySdk;
import com.alipay.alipaysecuritysdk.face.legacy.APSign;
import com.alipay.alipaysecuritysdk.modules.y.ConfigStore;
import com.alipay.alipaysecuritysdk.modules.y.UserIdStore;
import com.alipay.alipaysecuritysdk.sign.legacy.manager.SignManager;
import com.alipay.deviceid.legacy.SgomInfoClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SigningTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        APSecuritySdk.getInstance().init(context, "sign-app", "biz-sign");
        ServiceManager.setServiceClass("public", ServiceManager.TYPE_SERVICE_CONFIG, SecurityLayerTest.HostConfig.class.getName());
    }

    @After
    public void tearDown() {
        SecurityLayerTest.HostConfig.VALUES.clear();
        ServiceManager.setServiceClass("public", ServiceManager.TYPE_SERVICE_CONFIG, null);
    }

    private static int code(ThrowingCall call) {
        try {
            call.run();
            fail();
            return 0;
        } catch (APSecException e) {
            return e.getErrorCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private interface ThrowingCall {
        void run() throws Exception;
    }

    @Test
    public void signingRulesAndSwitch() throws Exception {
        String first = APSign.getColorInfo("biz", "body-1", null);
        assertFalse(first.isEmpty());
        assertEquals(first, APSign.getColorInfo("biz", "body-1", null));
        assertNotEquals(first, APSign.getColorInfo("biz", "body-2", null));
        assertEquals(APSign.getColorInfo("biz-sign", "body-1", null), APSign.getColorInfo("body-1", null));
        assertEquals(APSecExceptionEnums.BIZTOKEN_NULL.getErrorCode(), code(new ThrowingCall() {
            @Override
            public void run() throws Exception {
                APSign.getColorInfo(" ", "b", null);
            }
        }));

        Context saved = UserIdStore.getInstance().context;
        UserIdStore.getInstance().context = null;
        try {
            assertEquals(APSecExceptionEnums.CONTEXT_NULL.getErrorCode(), code(new ThrowingCall() {
                @Override
                public void run() throws Exception {
                    APSign.getColorInfo("biz", "b", null);
                }
            }));
        } finally {
            UserIdStore.getInstance().context = saved;
        }

        SecurityLayerTest.HostConfig.VALUES.put("mraas_apsec_main_sign_switch", "6");
        assertEquals("", APSign.getColorInfo("biz", "body-1", null));
        assertFalse(APSign.preColorInfo(1, "d").isEmpty());
        SecurityLayerTest.HostConfig.VALUES.put("mraas_apsec_main_sign_switch", "5");
        assertEquals("", APSign.preColorInfo(1, "d"));
    }

    @Test
    public void preColorInfoOfAMapAndSgomInfo() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        String info = APSign.preColorInfo(3, params);
        assertEquals(APSign.preColorInfo(3, "{\"a\":\"1\",\"b\":\"2\"}"), info);
        assertEquals(APSign.preColorInfo(3, ""), APSign.preColorInfo(3, new HashMap<>()));
        assertNotEquals(info, APSign.preColorInfo(4, params));

        SgomInfoClient.SgomResult result = SgomInfoClient.getInstance(context).updateSgomInfo(3, params);
        assertEquals(0, result.resCode);
        assertEquals(info, result.resInfo);
    }

    @Test
    public void sceneRiskJson() throws Exception {
        JSONObject risk = JSON.parseObject(APSceneRisk.getSceneRisk("sign-app", 5, "biz", "s", null));
        String token = risk.getString(APSceneRisk.KEY_TOKEN);
        assertFalse(token.isEmpty());
        assertEquals(5, risk.getIntValue(APSceneRisk.KEY_SCENE));
        assertEquals(token + "5s", risk.getString(APSceneRisk.KEY_SIGN_FACTOR));
        assertEquals(APSign.getColorInfo("biz", token + "5s", null), risk.getString(APSceneRisk.KEY_SIGN));
    }

    @Test
    public void devSecInfoFromTheCacheOrCollected() throws Exception {
        JSONObject collected = JSON.parseObject(APDevSecInfo.getDevSecInfo("seed-1", 2));
        assertEquals("seed-1", collected.getString("seed"));
        assertEquals(2, collected.getIntValue("revision"));
        assertTrue(collected.containsKey("ramSize"));

        // The SDK reads through the context of its init.
        Context sdkContext = UserIdStore.getInstance().context;
        sdkContext.getSharedPreferences("si_pref", Context.MODE_PRIVATE).edit().putString("76e4", "cached-info").commit();
        try {
            assertEquals("cached-info", APDevSecInfo.getDevSecInfo("seed-1", 2));
            SecurityLayerTest.HostConfig.VALUES.put("apsec_dev_sec_info_on", "0");
            assertEquals(1, code(new ThrowingCall() {
                @Override
                public void run() throws Exception {
                    APDevSecInfo.getDevSecInfo("seed-1", 2);
                }
            }));
        } finally {
            sdkContext.getSharedPreferences("si_pref", Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    @Test
    public void colourLabelAndCodeUpdates() throws Exception {
        String label = UserIdStore.getInstance().deviceColorProvider.getColorLabel(1, "sign", null);
        assertTrue(label.startsWith("r1-"));
        assertNotEquals(label, DeviceColorManager.getInstance().getColorLabel(1, "other", null));

        // A config sync that sent the update switch with no value leaves it empty: read as open.
        ConfigStore.put("switch", "edge_device_color_update_switch", "");
        try {
            DeviceColorManager.getInstance().updateColorLabel("scene", "{\"color\":\"blue\"}");
            SignManager.getInstance().updateColorCode("config", "code-9");
        } finally {
            ConfigStore.put("switch", "edge_device_color_update_switch", "0");
        }
        long end = System.currentTimeMillis() + 5000;
        while ((!ConfigStore.get("color", "label").equals("blue") || !ConfigStore.get("color", "code").equals("code-9"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("blue", ConfigStore.get("color", "label"));
        assertEquals("code-9", ConfigStore.get("color", "code"));
    }
}
