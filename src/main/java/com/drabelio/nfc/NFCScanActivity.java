/*
 * Runs a single NFC document read and upload. onCreate checks the session's BAC configuration,
 * builds the hint screen and an icon animation timer, applies the stored locale, prepares NFC
 * foreground dispatch and registers an upload callback. onResume and onPause turn dispatch on and
 * off, so tags reach onNewIntent only while this activity is in front. Each tag starts an
 * NfcReadTask, and its status callbacks update the UI on the main thread. On success, the card
 * info, face image and optional card image are packed into an encrypted blob and uploaded, and
 * onResponse then broadcasts a result, offers a retry or shows an error.
 */
package com.drabelio.nfc;

import android.animation.ObjectAnimator;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alipay.mobile.security.bio.api.BioResponse;
import com.alipay.mobile.security.bio.service.BioAppManager;
import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.service.BioUploadCallBack;
import com.alipay.mobile.security.bio.service.BioUploadResult;
import com.alipay.mobile.security.bio.service.BioUploadService;
import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.mobile.security.bio.workspace.BioFragmentContainer;
import com.alipay.mobile.security.bio.workspace.BioFragmentResponse;
import com.alipay.zoloz.config.ConfigCenter;
import com.alipay.zoloz.toyger.blob.model.BlobElem;
import com.alipay.zoloz.toyger.blob.model.Meta;
import com.alipay.zoloz.utils.AppUtils;
import com.ap.drabelio.hot.reload.ViewLoadService;
import com.drabelio.builder.passport.BacKey;
import com.drabelio.builder.blob.BioSessionConfig;
import com.drabelio.builder.blob.BlobBuilder;
import com.drabelio.builder.monitor.NfcEventReporter;
import com.drabelio.builder.monitor.NfcRecordService;
import com.drabelio.builder.nfc.NfcReadTask;
import com.drabelio.builder.nfc.ReadListener;
import com.drabelio.nfc.api.BacData;
import com.drabelio.nfc.api.ParamCheckUtil;
import com.drabelio.nfc.api.ZLZNfcResponse;
import com.drabelio.nfc.api.ZNFCCode;
import com.drabelio.nfc.data.NFCResultKey;
import com.drabelio.nfc.sdk.NfcViewLoader;
import com.drabelio.nfc.sdk.ZR;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import drabelio.ap.com.toolkit.R2;
import drabelio.ap.com.toolkit.ui.DialogHelper;

/**
 * Extends BioFragmentContainer, which supplies mBioAppDescription, mLocalBroadcastManager,
 * sendResponse and sendResponseWithSubcode used below.
 */
public class NFCScanActivity extends BioFragmentContainer {
    /**
     * Created in onCreate. It shows the progress dialog during upload and the network and system
     * error alerts.
     */
    protected DialogHelper dialogHelper;
    TextView titleText, hintText;
    ProgressBar progressBar;
    View cancelView;
    ImageView iconView;
    /**
     * Set only when a read finishes with status 3. The network retry handler rebuilds the blob
     * from it, so a retry depends on an earlier successful read.
     */
    ZLZNfcResponse response;
    /**
     * Parsed from the session config in onCreate. It holds the three BAC inputs, the docType used
     * by mapCardInfo and the optional Base64 cardImage.
     */
    BacData bacData;
    /**
     * Sends the encoded blob. It is created near the end of onCreate from the current service
     * manager and the app description.
     */
    BioSessionConfig uploader;
    private NfcReadTask readTask;
    private NfcAdapter nfcAdapter;
    /**
     * intentFilters, techLists and pendingIntent are built in onCreate only when NFC is enabled,
     * and onResume hands them to enableForegroundDispatch.
     */
    private IntentFilter[] intentFilters;
    private String[][] techLists;
    private PendingIntent pendingIntent;
    /**
     * Set in onCreate and used by finishWithCode to report elapsed milliseconds.
     */
    private long startTime;
    private String docType;
    /**
     * The icon animation timer; onDestroy cancels it.
     */
    Timer timer;
    TimerTask animationTask;
    /**
     * Incremented on each timer tick. Odd values show the prepare icon and even values the reading
     * icon.
     */
    int animationFrame = 0;
    /**
     * Created partway through onCreate. Earlier failures in onCreate call finishWithCode while it
     * is still null, so no end event is reported for them.
     */
    NfcEventReporter tracker;
    ObjectAnimator progressAnimator;

    /**
     * Keys left out of the person info. mapCardInfo adds FACE_IMAGE on every call, and the set
     * keeps it as a single entry.
     */
    HashSet<String> excludedKeys = new HashSet<>();

    /**
     * Copies card info into a new map, dropping excluded keys and renaming keys that NFCResultKey
     * recognises to the alias chosen by docType. Unknown keys, and every key when docType matches
     * neither value, keep their original name. If two source keys map to the same alias, the one
     * iterated later overwrites the earlier.
     */
    private HashMap<String, String> mapCardInfo(Map<String, String> cardInfo) {
        // FACE_IMAGE is uploaded as its own blob element, keep it out of the person info
        excludedKeys.add("FACE_IMAGE");

        HashMap<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> entry : cardInfo.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            if (excludedKeys.contains(key)) {
                continue;
            }
            // getResult returns null for keys without a mapping, and those keys pass through
            // unchanged.
            NFCResultKey nfcResultKey = NFCResultKey.getResult(key);
            if (nfcResultKey != null) {
                // docType is copied from bacData in onNewIntent before the read starts, so it is
                // set by the time a successful read calls this.
                if ("00000001003".equals(docType)) {
                    key = nfcResultKey.passportAliasName;
                } else if ("00860000011".equals(docType)) {
                    key = nfcResultKey.eepAliasName;
                }
            }
            result.put(key, val);
        }
        return result;
    }

    /**
     * Uploads the monitor log before finishing with 3000; finishWithCode reports the end once.
     */
    private void cancelScan() {
        NfcEventReporter.uploadMonitorLog(this);
        finishWithCode(3000);
    }

    @Override
    public void onBackPressed() {
        // The superclass handling runs first, then cancelScan still sends the 3000 result.
        super.onBackPressed();

        cancelScan();
    }

    /**
     * Maps the code through ZNFCCode.getCode, sends that entry's subcode and message, reports the
     * end with the time since startTime, then finishes. A CANCEL entry is sent with result 202
     * instead of its own code. If cancelScan's 3000 maps to CANCEL, the caller receives 202 and
     * the tracker records "CANCEL".
     */
    private void finishWithCode(int code) {
        ZNFCCode zNFCCode = ZNFCCode.getCode(code);
        if (zNFCCode == ZNFCCode.CANCEL) {
            sendResponseWithSubcode(202, zNFCCode.subCode, zNFCCode.messaage);
            if (tracker != null) {
                tracker.reportNfcEnd("CANCEL", System.currentTimeMillis() - startTime);
            }
        } else {
            sendResponseWithSubcode(zNFCCode.code, zNFCCode.subCode, zNFCCode.messaage);
            if (tracker != null) {
                tracker.reportNfcEnd(zNFCCode.name(), System.currentTimeMillis() - startTime);
            }
        }
        finish();
    }

    /**
     * Returns at once when there is no dialog helper or a dialog is already showing, so a burst of
     * errors produces a single alert. The one button sends a response carrying subCode and
     * finishes the activity.
     */
    protected final void showSystemError(final String subCode) {
        if (dialogHelper == null || dialogHelper.isShowing()) {
            return;
        }

        tracker.reportAlertShown(subCode);
        dialogHelper.alert(R2.string.system_error_title(), R2.string.system_error_msg(),
                R2.string.system_error_got_it(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        tracker.reportAlertChoice("systemException_error",
                                Integer.toString(1));

                        dialog.dismiss();
                        // Only subCode and subMsg pass into the fragment response. An empty
                        // subCode leaves whatever default BioUploadResult holds.
                        BioUploadResult bioResult = new BioUploadResult();
                        if (!TextUtils.isEmpty(subCode)) {
                            bioResult.subCode = subCode;
                        }
                        BioFragmentResponse response = new BioFragmentResponse();
                        response.subCode = bioResult.subCode;
                        response.subMsg = bioResult.subMsg;
                        sendResponse(response);
                        finish();
                    }
                }, null, null);
    }

    /**
     * Each session check that fails calls finishWithCode(2001) and returns before any UI, NFC or
     * upload setup is done. When the intent is null, the checks are skipped entirely.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ZR.layout.activity_nfc_hint_view);
        titleText = (TextView) findViewById(ZR.id.dialog_content_title);
        hintText = (TextView) findViewById(ZR.id.nfc_hint);
        cancelView = findViewById(ZR.id.cancel);
        progressBar = (ProgressBar) findViewById(ZR.id.progress_bar_h);
        iconView = (ImageView) findViewById(ZR.id.nfc_icon);
        dialogHelper = new DialogHelper(this);
        // Orientation is fixed to portrait on every SDK level except 26.
        if (Build.VERSION.SDK_INT != 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A session that can't be found, or whose data is missing or invalid, ends with 2001.
        if (getIntent() != null) {
            String appTag = getIntent().getStringExtra("com.drabelio.mobile.security.bio.action.intent.app");
            BioLog.d("ZLZNFC", "onCreate: mAppTag " + appTag);
            // Without a current service manager, no app description can be looked up.
            if (BioServiceManager.getCurrentInstance() == null) {
                BioLog.e("ZLZNFC", "onCreate: FAIL_MAYBE_DOUBLE_CLICK, internal error ");
                finishWithCode(2001);
                return;
            }
            BioAppManager bioAppManager = BioServiceManager.getCurrentInstance().getBioService(BioAppManager.class);
            if (bioAppManager == null) {
                BioLog.e("ZLZNFC", "onCreate: FAIL_MAYBE_DOUBLE_CLICK, internal error ");
                finishWithCode(2001);
                return;
            }
            // appTag from the intent selects the app description, whose config string is the JSON
            // parsed into bacData.
            mBioAppDescription = bioAppManager.getBioAppDescription(appTag);
            if (mBioAppDescription == null || mBioAppDescription.getCfg() == null) {
                BioLog.e("ZLZNFC", "onCreate: FAIL_MAYBE_CONFIG_NULL, will not occur error ");
                finishWithCode(2001);
                return;
            }

            bacData = JSON.parseObject(mBioAppDescription.getCfg(), BacData.class);
            if (bacData == null) {
                BioLog.e("ZLZNFC", "onCreate: FAIL_PARAM, will not occur error ");
                finishWithCode(2001);
                return;
            }

            // The three BAC inputs are checked here, before any read can be attempted.
            if (!ParamCheckUtil.checkParam(bacData.documentNumber, bacData.dateOfBirth, bacData.dateOfExpiry)) {
                BioLog.d("ZLZNFC", "onCreate: mBacData is invalid");
                finishWithCode(2001);
                return;
            }
        }

        // Cancelling animationTask in the read callback stops the icon swapping; onDestroy cancels
        // the timer itself.
        timer = new Timer();
        animationFrame = 0;

        // The task is created once. A java.util.TimerTask can be scheduled only once, and once
        // cancelled it cannot be scheduled again.
        if (animationTask == null) {
            animationTask = new TimerTask() {
                @Override
                public void run() {
                    // The Timer runs on its own thread, so the icon swap is posted to the UI
                    // thread. With a 1000 ms period, tick 1 shows the prepare icon, tick 2 the
                    // reading icon, and they alternate from there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            animationFrame++;
                            int drawableId;
                            if (animationFrame % 2 == 1) {
                                drawableId = ZR.drawable.znfc_prepare;
                            } else {
                                drawableId = ZR.drawable.znfc_reading;
                            }
                            iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), drawableId));
                        }
                    });
                }
            };
        }
        // Starts at once with no delay and repeats every second.
        timer.scheduleAtFixedRate(animationTask, 0, 1000);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelScan();
            }
        });

        startTime = System.currentTimeMillis();
        // Registers NfcRecordService under its class name.
        BioServiceManager.getCurrentInstance().putBioService(NfcRecordService.class.getName(), NfcRecordService.class);
        // ekycId, configPath and locale come from default shared preferences. Missing values fall
        // back to an empty string, an empty string and en-US.
        String eKYCId = PreferenceManager.getDefaultSharedPreferences(this).getString("ekycId", "");
        tracker = new NfcEventReporter(eKYCId);
        String configPath = PreferenceManager.getDefaultSharedPreferences(this).getString("configPath", "");
        String locale = PreferenceManager.getDefaultSharedPreferences(this).getString("locale", "en-US");
        // "en-US" splits into language en and country US. "en-" splits into one part and becomes a
        // bare language. A three-part value such as "zh-Hans-CN" falls back to the first locale
        // already configured. A value without a hyphen is used as a bare language.
        if (locale != null) {
            try {
                Configuration config = getResources().getConfiguration();
                Locale chosenLocale;
                if (locale.contains("-")) {
                    String[] parts = locale.split("-");
                    if (parts.length == 2) {
                        chosenLocale = new Locale(parts[0], parts[1]);
                    } else if (parts.length == 1) {
                        chosenLocale = new Locale(parts[0]);
                    } else {
                        chosenLocale = getResources().getConfiguration().getLocales().get(0);
                    }
                } else {
                    chosenLocale = new Locale(locale);
                }
                config.setLocale(chosenLocale);
                // Updates the base context's resources so later string lookups use the chosen
                // locale. Any failure is only logged, and the existing locale stays.
                getBaseContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            } catch (Exception e) {
                BioLog.e(e);
            }
        }
        // The start event carries the BAC data, the config path and the raw locale string.
        tracker.reportNfcStart(bacData, configPath, locale);

        titleText.setText(NfcViewLoader.NfcHintText.getStartReadTitle());//修改首标题提示语
        hintText.setText(NfcViewLoader.NfcHintText.getStartReadSubTitle()); // 修改首子标题提示语
        //启动NFC扫描
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        // There are three outcomes. With no adapter, a toast is shown and the activity ends with
        // 2005. With NFC disabled, the system NFC settings open and the activity ends with 2004.
        // With NFC enabled, the dispatch parameters are built.
        if (nfcAdapter == null) {
            ViewLoadService mViewLoadService = NfcViewLoader.getViewLoadService();
            // The text comes from the view load service when one is registered, otherwise from a
            // fixed English message.
            Toast.makeText(this, mViewLoadService != null ? mViewLoadService.getString("znfc_device_not_support", ZR.string.znfc_device_not_support) : "the device not support nfc.", Toast.LENGTH_SHORT).show();
            finishWithCode(2005);

        } else if (nfcAdapter.isEnabled()) {
            int flag;
            // From API 31 every PendingIntent must declare its mutability. It must be mutable, for
            // the system fills the discovered tag into it. Below 31 the flag is 0.
            if (Build.VERSION.SDK_INT >= 31) {
                flag = PendingIntent.FLAG_MUTABLE;
            } else {
                flag = 0;
            }
            // FLAG_ACTIVITY_SINGLE_TOP delivers the tag intent to onNewIntent of this running
            // instance instead of starting a new one.
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, NFCScanActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flag);
            // Only ACTION_TECH_DISCOVERED is requested. Each inner techLists array is matched on
            // its own, so a tag offering IsoDep, NfcA or NfcB alone qualifies.
            intentFilters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),};
            techLists = new String[][]{new String[]{IsoDep.class.getName()}, new String[]{NfcA.class.getName()}, new String[]{NfcB.class.getName()},};
        } else {
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
            finishWithCode(2004);
        }

        // start upload service
        uploader = new BioSessionConfig(BioServiceManager.getCurrentInstance(), mBioAppDescription);

        BioUploadService bioUploadService = BioServiceManager.getCurrentInstance().getBioService(BioUploadService.class);
        bioUploadService.clearUp();
        bioUploadService.addCallBack(new BioUploadCallBack() {
            @Override
            public boolean onResponse(final BioUploadResult result) {
                BioLog.d("ZLZNFC", "onResponse: " + result.productRetCode);
                tracker.reportUploadEnd(JSON.toJSONString(result),
                        System.currentTimeMillis() - tracker.elapsedMs);
                // 上传完成后调用
                if (dialogHelper != null) {
                    dialogHelper.dismissDialog();
                }

                switch (result.productRetCode) {
                    case 1001:
                        // After 800 ms, broadcasts a BioResponse with result 500 and the upload's
                        // subcode and message as JSON on the callback action. It then finishes
                        // directly, without going through finishWithCode.
                        hintText.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (dialogHelper != null) {
                                    dialogHelper.dismissDialog();
                                }
                                BioResponse resp = new BioResponse();
                                resp.subCode = result.subCode;
                                resp.subMsg = result.subMsg;
                                resp.setResultMessage(result.subMsg);
                                resp.setResult(500);
                                resp.setTag(mBioAppDescription.getTag());
                                resp.setTag(mBioAppDescription.getTag());
                                Intent intent = new Intent("com.drabelio.mobile.security.bio.action.callback");
                                Bundle bundle = new Bundle();
                                bundle.putString("com.drabelio.mobile.security.bio.action.intent.rev", JSON.toJSONString(resp));
                                intent.putExtras(bundle);
                                mLocalBroadcastManager.sendBroadcast(intent);
                                finish();
                            }
                        }, 800);
                        break;
                    // 3001 and 3002 show a network alert with retry and exit buttons. Debug builds
                    // append the upload's subMsg to the message.
                    case 3001:
                    case 3002: {
                        Log.d("ZLZNFC", "handleNetWorkError: ");
                        String errorMsg;
                        if (AppUtils.isDebug(NFCScanActivity.this)) {
                            errorMsg = R2.string.network_error_msg() + " " + result.subMsg;
                        } else {
                            errorMsg = R2.string.network_error_msg();
                        }
                        tracker.reportAlertShown(errorMsg);
                        dialogHelper.alert(R2.string.network_error_title(), errorMsg,
                                R2.string.network_error_retry(),
                                new DialogInterface.OnClickListener() {//重试逻辑
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retry rebuilds the same blob from the stored response
                                        // and bacData and uploads it again. Its answer comes back
                                        // through this same onResponse, so another network failure
                                        // brings the alert back.
                                        dialog.dismiss();

                                        tracker.reportAlertChoice("network_error",
                                                Integer.toString(1));

                                        dialogHelper.showProgressDialog("", false, null, true);

                                        dialogHelper.showProgressDialog("", false, null, true);

                                        List<BlobElem> blobElemList = new ArrayList<>();
                                        BlobElem ele = new BlobElem();
                                        ele.type = "znfc";
                                        // FACE_IMAGE is decoded from Base64 without line wraps and
                                        // goes in as its own element, while mapCardInfo keeps it
                                        // out of personInfo.
                                        ele.content = Base64.decode(response.cardInfo.get("FACE_IMAGE"), Base64.NO_WRAP);
                                        ele.subType = "faceImage";
                                        blobElemList.add(ele);

                                        ele = new BlobElem();
                                        ele.type = "znfc";
                                        ele.content = JSON.toJSONString(mapCardInfo(response.cardInfo)).getBytes();
                                        ele.subType = "personInfo";
                                        blobElemList.add(ele);

                                        if (!TextUtils.isEmpty(bacData.cardImage)) {
                                            ele = new BlobElem();
                                            ele.type = "znfc";
                                            ele.content = Base64.decode(bacData.cardImage, Base64.NO_WRAP);
                                            ele.subType = "cardImage";
                                            blobElemList.add(ele);
                                        } else {
                                            BioLog.d("ZLZNFC", "cardImage is empty.");
                                        }

                                        BlobElem[] blobElems = blobElemList.toArray(new BlobElem[blobElemList.size()]);
                                        // The builder is seeded with the RSA public key from
                                        // ConfigCenter. getKey and isUTF8 are read after
                                        // encodeBlob and passed to the uploader with the blob.
                                        BlobBuilder blobBuilder = new BlobBuilder(ConfigCenter.getInstance().getRSAPublicKey());

                                        Meta meta = new Meta();
                                        meta.type = "znfc";
                                        meta.extInfo = new HashMap<String, String>();

                                        byte[] blob = blobBuilder.encodeBlob(blobElems, meta);
                                        uploader.upload(blob, blobBuilder.getKey(), blobBuilder.isUTF8(),
                                                "mBisToken");
                                        tracker.reportUploadStart(blob.length);
                                    }
                                }, R2.string.network_error_exit(), // 退出逻辑
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();

                                        tracker.reportAlertChoice("network_error",
                                                Integer.toString(0));

                                        // Exit ends the session with the NETWORK_ERROR code.
                                        finishWithCode(ZNFCCode.NETWORK_ERROR.code);
                                    }
                                });

                    }
                    break;
                    // Any other productRetCode shows the system error alert with the upload's
                    // subcode.
                    default:
                        showSystemError(result.subCode);
                }
                return false;
            }
        });
    }

    /**
     * Stops the read task, the progress animation and the icon timer so none of them touches the
     * views after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (readTask != null) {
            readTask.cancel(true);
        }
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Handles a tag delivered by foreground dispatch. An intent without extras, with another
     * action, without a tag or without IsoDep support is reported and shown in a toast, and the
     * activity keeps waiting for the next tap.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null || intent.getExtras() == null) {
            tracker.reportReadingStepWithDocument(bacData, "intent is null");
            Toast.makeText(this, "intent is null.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            tracker.reportReadingStepWithDocument(bacData, "intent.getAction error : " + intent.getAction());
            Toast.makeText(this, "intent.getAction error : " + intent.getAction(), Toast.LENGTH_SHORT).show();
            return;
        }
        tracker.reportReadingStepWithDocument(bacData, "onNewIntent");
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            Toast.makeText(this, "tag is null.", Toast.LENGTH_SHORT).show();
            tracker.reportReadingStepWithDocument(bacData, "tag is null");
            return;
        }
        titleText.setText(NfcViewLoader.NfcHintText.getReadingTitle());
        hintText.setText(NfcViewLoader.NfcHintText.getReadingSubTitle());
        progressBar.setVisibility(View.VISIBLE);
        // IsoDep.get returns null when the tag does not support ISO-DEP.
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            tracker.reportReadingStepWithDocument(bacData, "isoDep is null");
            Toast.makeText(this, "isoDep is null.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Built from the same three values checked in onCreate.
        BacKey key = new BacKey(bacData.documentNumber, bacData.dateOfBirth, bacData.dateOfExpiry);
        BioLog.d("ZLZNFC", "mDocType: " + bacData.docType);
        docType = bacData.docType;
        // A new task is created for each tag; an earlier read still running is cancelled, so only
        // the latest tap reports and uploads.
        if (readTask != null) {
            readTask.cancel(true);
        }
        // UI work is posted with runOnUiThread, so it runs on the main thread whichever thread
        // calls onResult. The icon animation stops on the first callback of any status.
        readTask = new NfcReadTask(isoDep, key, tracker, new ReadListener() {
            @Override
            public void onResult(final int status, final HashMap result) {
                if (animationTask != null) {
                    animationTask.cancel();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Status 2 means reading, 1 means waiting for the card, 2002 and 2003 mean
                        // failure and 3 means success. Any other status changes nothing.
                        switch (status) {
                            case 2:
                                titleText.setText(NfcViewLoader.NfcHintText.getReadingTitle());
                                hintText.setText(NfcViewLoader.NfcHintText.getReadingSubTitle());
                                progressBar.setVisibility(View.VISIBLE);
                                iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), ZR.drawable.znfc_reading));

                                // start a slow progress transition
                                progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 90);
                                progressAnimator.setDuration(6000);
                                progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                                progressAnimator.start();

                                break;
                            case 1:
                                titleText.setText(NfcViewLoader.NfcHintText.getStartReadTitle());
                                hintText.setText(NfcViewLoader.NfcHintText.getStartReadSubTitle());
                                progressBar.setVisibility(View.INVISIBLE);
                                iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), ZR.drawable.znfc_prepare));
                                break;
                            case 2002:
                            case 2003:
                                // Uploads the monitor log, shows the failure screen with cancel
                                // hidden, and after 800 ms finishes with the same status as the
                                // code, 2002 or 2003.
                                NfcEventReporter.uploadMonitorLog(NFCScanActivity.this);

                                titleText.setText(NfcViewLoader.NfcHintText.getReadedFailTitle());
                                hintText.setText(NfcViewLoader.NfcHintText.getReadedFailSubTitle());
                                progressBar.setVisibility(View.INVISIBLE);
                                cancelView.setVisibility(View.INVISIBLE);

                                iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), ZR.drawable.znfc_fail));
                                iconView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishWithCode(status);
                                    }
                                }, 800);
                                break;

                            case 3:
                                NfcEventReporter.uploadMonitorLog(NFCScanActivity.this);

                                titleText.setText(NfcViewLoader.NfcHintText.getReadedSuccessTitle());
                                hintText.setText(NfcViewLoader.NfcHintText.getReadedSuccessSubTitle());
                                iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), ZR.drawable.znfc_success));
                                progressBar.setVisibility(View.INVISIBLE);
                                cancelView.setVisibility(View.INVISIBLE);
                                // Kept in the field so the network retry can rebuild the blob
                                // later.
                                response = new ZLZNfcResponse();
                                response.retCode = 1000;
                                response.cardInfo = result;

                                // onResponse dismisses this dialog once the upload answers.
                                dialogHelper.showProgressDialog("", false, null, true);
                                List<BlobElem> blobElemList = new ArrayList<>();
                                BlobElem ele = new BlobElem();
                                ele.type = "znfc";
                                ele.content = Base64.decode(response.cardInfo.get("FACE_IMAGE"), Base64.NO_WRAP);
                                ele.subType = "faceImage";
                                blobElemList.add(ele);

                                ele = new BlobElem();
                                ele.type = "znfc";
                                ele.content = JSON.toJSONString(mapCardInfo(response.cardInfo)).getBytes();
                                ele.subType = "personInfo";
                                blobElemList.add(ele);

                                // The card image is optional. Without it the blob has two
                                // elements, faceImage and personInfo, instead of three.
                                if (!TextUtils.isEmpty(bacData.cardImage)) {
                                    ele = new BlobElem();
                                    ele.type = "znfc";
                                    ele.content = Base64.decode(bacData.cardImage, Base64.NO_WRAP);
                                    ele.subType = "cardImage";
                                    blobElemList.add(ele);
                                } else {
                                    BioLog.d("ZLZNFC", "cardImage is empty.");
                                }

                                BlobElem[] blobElems = blobElemList.toArray(new BlobElem[blobElemList.size()]);
                                BlobBuilder blobBuilder = new BlobBuilder(ConfigCenter.getInstance().getRSAPublicKey());

                                Meta meta = new Meta();
                                meta.type = "znfc";
                                meta.extInfo = new HashMap<String, String>();

                                byte[] blob = blobBuilder.encodeBlob(blobElems, meta);
                                uploader.upload(blob, blobBuilder.getKey(), blobBuilder.isUTF8(),
                                        "mBisToken");
                                tracker.reportUploadStart(blob.length);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });
        readTask.execute();
    }

    /**
     * Foreground dispatch is disabled while paused, since Android requires it to be turned off
     * before the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        BioLog.i("ZLZNFC", "onPause");

        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Dispatch is re-enabled each time the activity returns to the front, so tags go to
     * onNewIntent here rather than to other apps.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BioLog.d("ZLZNFC", "onResume: ");
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
