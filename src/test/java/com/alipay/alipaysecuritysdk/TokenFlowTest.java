package com.alipay.alipaysecuritysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.alipay.alipaysecuritysdk.api.legacy.service.ServiceManager;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceConfigRequest;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceRpcRequest;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceRpcResponse;
import com.alipay.alipaysecuritysdk.apdid.legacy.manager.ApdidManager;
import com.alipay.alipaysecuritysdk.common.legacy.config.Configuration;
import com.alipay.alipaysecuritysdk.common.legacy.model.InitResultListener;
import com.alipay.alipaysecuritysdk.common.legacy.model.TokenResult;
import com.alipay.alipaysecuritysdk.face.legacy.APDID;
import com.alipay.alipaysecuritysdk.face.legacy.APSecuritySdk;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.RPCServiceImpl;
import com.alipay.deviceid.legacy.APDeviceTokenClient;
import com.drabelio.stub.TokenGatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TokenFlowTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TokenGatewayServer gateway = Gateway.get();

    private void init(String app) throws Exception {
        APSecuritySdk.getInstance().configuration(Configuration.createConfiguration(gateway.gateway(), 0))
                .init(context, app, "biz-" + app);
    }

    /** Runs APDID.initToken for app with appKey and gives the listener's code and result. */
    private Object[] initToken(String app, String appKey) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("appKeyClient", appKey);
        CompletableFuture<Object[]> done = new CompletableFuture<>();
        APDID.initToken(app, params, new InitResultListener() {
            @Override
            public void onResult(Boolean success, TokenResult result, String code) {
                done.complete(new Object[]{code, result});
            }
        });
        return done.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void initRules() throws Exception {
        APSecuritySdk sdk = APSecuritySdk.getInstance();
        try {
            sdk.init(null, "rules-app", "biz");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            sdk.init(context, "rules-app", " ");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(sdk.hasInited("rules-app"));
        sdk.init(context, " ", "biz");
        assertTrue(sdk.hasInited("public"));
        assertTrue(sdk.hasInited(null));
        sdk.init(null, "", null);
    }

    @Test
    public void tokensComeFromTheGatewayPerApp() throws Exception {
        gateway.allowApp("shop", "shop-key");
        gateway.allowApp("bank", "bank-key");
        init("shop");
        init("bank");
        Object[] shop = initToken("shop", "shop-key");
        Object[] bank = initToken("bank", "bank-key");
        assertEquals("0", shop[0]);
        assertEquals(gateway.issuedTokens.get("shop"), ((TokenResult) shop[1]).apdidToken);
        assertEquals(gateway.issuedTokens.get("bank"), ((TokenResult) bank[1]).apdidToken);
        assertFalse(((TokenResult) shop[1]).apdidToken.equals(((TokenResult) bank[1]).apdidToken));
        assertEquals(((TokenResult) shop[1]).apdidToken, APDID.getApdidToken("shop"));
        assertEquals(((TokenResult) bank[1]).apdidToken,
                com.alipay.alipaysecuritysdk.apdid.legacy.face.APSecuritySdk.getInstance().getApdidToken());
    }

    @Test
    public void refusedAppAndDownGatewayGetTheDegradeToken() throws Exception {
        gateway.allowApp("known", "right-key");
        init("known");
        Object[] refused = initToken("known", "wrong-key");
        assertEquals("1", refused[0]);
        assertEquals(56, ((TokenResult) refused[1]).apdidToken.length());

        init("offline");
        gateway.available(false);
        try {
            Object[] down = initToken("offline", "any");
            assertEquals("4", down[0]);
            assertEquals(56, ((TokenResult) down[1]).apdidToken.length());
        } finally {
            gateway.available(true);
        }
    }

    /** A host's external-net service: it sends through the SDK's RPC client to its own gateway, counting the reports. */
    public static class HostNetService extends RPCServiceImpl {
        static final AtomicInteger reports = new AtomicInteger();
        /** Set while the host's network gives no answer. */
        static volatile boolean offline;

        @Override
        public void initDataReportService(Context context, String appName, Map<String, String> headers) {
            super.initDataReportService(context, Gateway.get().gateway(), headers);
        }

        @Override
        public void initConfigReportService(Context context, String appName, Map<String, String> headers) {
            super.initConfigReportService(context, Gateway.get().gateway(), headers);
        }

        @Override
        public DeviceRpcResponse updateStaticData(DeviceRpcRequest request) {
            reports.incrementAndGet();
            return offline ? null : super.updateStaticData(request);
        }
    }

    @Test
    public void anAppInitedWithAnExternalNetClassGetsItsTokenThroughIt() throws Exception {
        gateway.allowApp("exnet-app", "exnet-key");
        APSecuritySdk.getInstance().exNetServiceClassName(HostNetService.class.getName()).init(context, "exnet-app", "biz");
        Object[] token = initToken("exnet-app", "exnet-key");
        assertEquals("0", token[0]);
        assertEquals(gateway.issuedTokens.get("exnet-app"), ((TokenResult) token[1]).apdidToken);
        assertTrue(HostNetService.reports.get() > 0);
    }

    @Test
    public void aCachedTokenStandsWhenAnUpdateGetsNoAnswer() throws Exception {
        gateway.allowApp("exnet-offline", "offline-key");
        APSecuritySdk.getInstance().exNetServiceClassName(HostNetService.class.getName()).init(context, "exnet-offline", "biz");
        String token = ((TokenResult) initToken("exnet-offline", "offline-key")[1]).apdidToken;
        Map<String, String> params = new HashMap<>();
        params.put("appKeyClient", "offline-key");
        CompletableFuture<Object[]> done = new CompletableFuture<>();
        HostNetService.offline = true;
        try {
            APDID.updateToken("exnet-offline", params, new InitResultListener() {
                @Override
                public void onResult(Boolean success, TokenResult result, String code) {
                    done.complete(new Object[]{code, result});
                }
            });
            Object[] update = done.get(30, TimeUnit.SECONDS);
            assertEquals("0", update[0]);
            assertEquals(token, ((TokenResult) update[1]).apdidToken);
        } finally {
            HostNetService.offline = false;
        }
    }

    @Test
    public void aTokenReadStartsNoInitWhileTheInitBitIsOff() throws Exception {
        init("init-off");
        ServiceManager.setServiceClass("public", ServiceManager.TYPE_SERVICE_CONFIG, SecurityLayerTest.HostConfig.class.getName());
        SecurityLayerTest.HostConfig.VALUES.put("mraas_apsec_main_apdid_switch", "6");
        try {
            ApdidManager.getInstance().getTokenResult("init-off");
            assertFalse(ApdidManager.getInstance().isInited("init-off"));
        } finally {
            SecurityLayerTest.HostConfig.VALUES.clear();
            ServiceManager.setServiceClass("public", ServiceManager.TYPE_SERVICE_CONFIG, null);
        }
    }

    @Test
    public void rpcServiceErrors() throws Exception {
        RPCServiceImpl rpc = new RPCServiceImpl();
        assertNull(rpc.updateConfigData(new DeviceConfigRequest()));
        assertNull(rpc.updateStaticData(new DeviceRpcRequest()));
    }

    @Test
    public void deviceTokenClientInitsTheSdkAndGetsAToken() throws Exception {
        APDeviceTokenClient.setGatewayAddress(gateway.gateway());
        gateway.allowApp("client-app", "client-key");
        APDeviceTokenClient client = APDeviceTokenClient.getInstance(context);
        CompletableFuture<Object[]> done = new CompletableFuture<>();
        client.initToken("client-app", "client-key", new APDeviceTokenClient.InitResultListener() {
            @Override
            public void onResult(String token, int status) {
                done.complete(new Object[]{token, status});
            }
        });
        Object[] result = done.get(30, TimeUnit.SECONDS);
        assertEquals(APDeviceTokenClient.STATUS_OK, result[1]);
        assertEquals(gateway.issuedTokens.get("client-app"), result[0]);
        assertEquals(result[0], client.getTokenResult().apdidToken);

        CompletableFuture<Integer> noKey = new CompletableFuture<>();
        client.initToken("client-app", "", new APDeviceTokenClient.InitResultListener() {
            @Override
            public void onResult(String token, int status) {
                noKey.complete(status);
            }
        });
        assertEquals(Integer.valueOf(APDeviceTokenClient.STATUS_APPKEYCLIENT_EMPTY), noKey.get(5, TimeUnit.SECONDS));
    }
}
