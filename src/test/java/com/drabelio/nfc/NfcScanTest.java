/*
 * Drives the NFC passport-reading screen end to end under Robolectric. Each test starts the screen
 * as a host app would, through the bio service with a JSON config. It then feeds a chip's tag into
 * the screen's pending intent and waits for the single result the screen broadcasts locally. The
 * upload server is shared by all tests and switched between available and unavailable, and the
 * config center is pointed at it again before each test. The checked results are 500 for success,
 * 2001 for bad parameters or an unknown session, 2002 for a birth date that differs from the
 * chip's, 2004 when NFC is off, 2005 when there is no adapter, 202 for cancel and 205 for a system
 * error.
 */
package com.drabelio.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.security.bio.service.BioAppDescription;
import com.alipay.mobile.security.bio.service.BioAppManager;
import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.workspace.BioFragmentContainer;
import com.alipay.zoloz.config.ConfigCenter;
import com.drabelio.builder.R;
import com.drabelio.stub.PassportChip;
import com.drabelio.stub.UploadServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NfcScanTest {
    /**
     * The face image bytes the chip hands out; the success test expects the upload to carry
     * exactly these bytes.
     */
    static final byte[] FACE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
    /**
     * Static so that one server outlives the separate test instances JUnit creates; it is made
     * lazily in setUp and kept for all later tests.
     */
    private static UploadServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every parsed callback response; each test expects exactly one.
     */
    private final List<JSONObject> responses = new CopyOnWriteArrayList<>();
    private ActivityController<NFCScanActivity> controller;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new UploadServer();
        }
        // Reset on every run because the network-error test turns the server off partway through.
        server.available(true);
        BioServiceManager.createInstance(app);
        // Re-run before every test because one test replaces the public key with a key the server
        // cannot use.
        ConfigCenter.getInstance().init(app, server.publicKey(), server.url());
        // These three lines make an NFC adapter present and enabled by default; tests that need
        // otherwise change this after setUp.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The response is JSON text in the broadcast's extra; it is parsed here so that
                // tests can read fields such as result and subCode.
                responses.add(JSON.parseObject(intent.getStringExtra(BioFragmentContainer.EXTRA_RESPONSE)));
            }
        }, new IntentFilter(BioFragmentContainer.ACTION_CALLBACK));
    }

    @After
    public void tearDown() {
        // Restores the static hardware flag, so that a test which clears it does not leave the
        // next test with no adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
    }

    /** Starts the screen for a document, as a host app does. */
    private void start(String cfg) {
        BioAppDescription request = new BioAppDescription();
        request.setBioType(NfcMetaInfo.BIO_TYPE);
        request.setBioAction(NfcMetaInfo.BIO_ACTION);
        request.setCfg(cfg);
        // startBioActivity records an activity start on the application; the next line takes that
        // recorded intent and runs the screen through create, start and resume with it.
        BioServiceManager.getCurrentInstance().getBioService(BioAppManager.class).startBioActivity(app, request);
        controller = Robolectric.buildActivity(NFCScanActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private static String cfg(String documentNumber, String dateOfBirth, String dateOfExpiry) {
        // The config is built by plain concatenation, so the values must not contain quotes; the
        // dates are six-digit strings such as 740812, and 741312 (month 13) is the invalid one.
        return "{\"documentNumber\":\"" + documentNumber + "\",\"dateOfBirth\":\"" + dateOfBirth
                + "\",\"dateOfExpiry\":\"" + dateOfExpiry + "\",\"docType\":\"00000001003\"}";
    }

    /** The system's tag dispatch: the discovered tag, filled into the screen's pending intent. */
    private void present(PassportChip chip) throws Exception {
        // Mimics the system's dispatch: the tag goes into a tech-discovered intent, which is sent
        // through the pending intent the screen registered, and the resulting start is delivered
        // to the running screen as a new intent.
        Intent discovered = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, chip.present());
        shadowOf(NfcAdapter.getDefaultAdapter(app)).getIntent().send(app, 0, discovered);
        controller.newIntent(shadowOf(app).getNextStartedActivity());
    }

    private JSONObject awaitResponse() throws InterruptedException {
        // Polls for up to 400 rounds, each advancing the main looper by 100 ms and sleeping 20 ms
        // of real time so that background work can progress; that is at most about 8 s of wall
        // time and 40 s of looper time.
        for (int i = 0; i < 400 && responses.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Exactly one response is required, so a duplicate broadcast fails the test here.
        assertEquals(1, responses.size());
        return responses.get(0);
    }

    private static PassportChip chip(String dateOfBirth) {
        // Only the birth date varies, while the document number and expiry match what cfg is
        // given. A birth date other than the one in cfg therefore leaves the screen's access data
        // not matching the chip.
        return new PassportChip("L898902C3", dateOfBirth, "320415", "UTO", "ERIKSSON", "ANNA MARIA", "F",
                FACE, "ERIKSSON<<ANNA<MARIA");
    }

    @Test
    public void matchingChipReachesTheSuccessBroadcastWithThePersonData() throws Exception {
        start(cfg("L898902C3", "740812", "320415"));
        present(chip("740812"));
        assertEquals(500, awaitResponse().getIntValue("result"));
        // The last upload is the one this test caused, because the server and its list persist
        // across tests.
        JSONObject content = server.received.get(server.received.size() - 1);
        // personInfo is JSON text whose keys contain spaces, such as "GIVEN NAME"; each value must
        // equal the chip's field.
        JSONObject person = JSON.parseObject(new String(UploadServer.element(content, "personInfo"), StandardCharsets.UTF_8));
        assertEquals("ERIKSSON", person.getString("SURNAME"));
        assertEquals("ANNA MARIA", person.getString("GIVEN NAME"));
        assertEquals("F", person.getString("SEX"));
        assertEquals("L898902C3", person.getString("PASSPORT"));
        assertEquals("ERIKSSON<<ANNA<MARIA", person.getString("FULL NAME"));
        assertArrayEquals(FACE, UploadServer.element(content, "faceImage"));
    }

    @Test
    public void aSecondTapWhileReadingLeavesOneReadAndOneUpload() throws Exception {
        // Counted before the start because uploads from earlier tests stay in the shared list.
        int uploads = server.received.size();
        start(cfg("L898902C3", "740812", "320415"));
        present(chip("740812"));
        // The second tap arrives before the first read finishes; the test expects it to start no
        // second read and no second upload.
        present(chip("740812"));
        assertEquals(500, awaitResponse().getIntValue("result"));
        // Idles for about 3 s more of looper time after the result, so that a late second response
        // or upload would have time to appear before the counts are checked.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(1, responses.size());
        assertEquals(uploads + 1, server.received.size());
    }

    @Test
    public void wrongMrzDataGivesTheProtocolCode() throws Exception {
        start(cfg("L898902C3", "740812", "320415"));
        // The chip holds 750101 while the request says 740812.
        present(chip("750101"));
        assertEquals(2002, awaitResponse().getIntValue("result"));
    }

    @Test
    public void invalidParametersAndAnUnknownSessionEndWithTheirCode() throws Exception {
        // Month 13 makes the request invalid, so the screen answers 2001 without waiting for a
        // tag.
        start(cfg("L898902C3", "741312", "320415"));
        assertEquals(2001, awaitResponse().getIntValue("result"));
        responses.clear();
        // Built directly with an app tag the bio manager never issued, so no session matches it.
        Robolectric.buildActivity(NFCScanActivity.class,
                new Intent(app, NFCScanActivity.class).putExtra(BioAppManager.EXTRA_APP_TAG, "no-such-tag")).setup();
        assertEquals(2001, awaitResponse().getIntValue("result"));
    }

    @Test
    public void noNfcAdapterAndNfcOff() throws Exception {
        // With no hardware, getDefaultAdapter yields null and the screen answers 2005; with
        // hardware present but disabled, it answers 2004.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        start(cfg("L898902C3", "740812", "320415"));
        assertEquals(2005, awaitResponse().getIntValue("result"));
        responses.clear();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        start(cfg("L898902C3", "740812", "320415"));
        assertEquals(2004, awaitResponse().getIntValue("result"));
    }

    @Test
    public void cancelEndsWithTheCancelResult() throws Exception {
        start(cfg("L898902C3", "740812", "320415"));
        // Cancelling is expected to give result 202 with subCode Z3000.
        controller.get().findViewById(R.id.cancel).performClick();
        JSONObject response = awaitResponse();
        assertEquals(202, response.getIntValue("result"));
        assertEquals("Z3000", response.getString("subCode"));

        // Once the screen is gone, its icon animation stops.
        ImageView icon = controller.get().findViewById(R.id.nfc_icon);
        // After destruction, the icon's drawable is read and then read again after 2.2 s of real
        // time; the test expects the same object both times.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Drawable shown = icon.getDrawable();
        Thread.sleep(2200);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, icon.getDrawable());
    }

    private static AlertDialog awaitAlert() throws InterruptedException {
        AlertDialog alert = null;
        // Uses the same polling as awaitResponse, but stops as soon as the latest dialog is
        // showing; a dialog that was already dismissed does not count.
        for (int i = 0; i < 400 && alert == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            alert = latest != null && latest.isShowing() ? latest : null;
        }
        assertNotNull(alert);
        return alert;
    }

    @Test
    public void networkErrorOffersARetryThatUploads() throws Exception {
        // With the server unavailable the upload fails and a dialog appears; the server is made
        // available again before its positive button is pressed, so the retry reaches 500.
        server.available(false);
        start(cfg("L898902C3", "740812", "320415"));
        present(chip("740812"));
        AlertDialog alert = awaitAlert();
        server.available(true);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(500, awaitResponse().getIntValue("result"));
    }

    @Test
    public void anUploadTheServerCannotOpenEndsInTheSystemError() throws Exception {
        // A new 2048-bit RSA public key that the server holds no private key for; configuring the
        // SDK with it makes the upload unreadable to the server.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        ConfigCenter.getInstance().init(app, otherKey, server.url());
        start(cfg("L898902C3", "740812", "320415"));
        present(chip("740812"));
        // The failure still shows a dialog; pressing its positive button is expected to end the
        // session with 205 and subCode Z2006.
        awaitAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject response = awaitResponse();
        assertEquals(205, response.getIntValue("result"));
        assertEquals("Z2006", response.getString("subCode"));
    }
}
