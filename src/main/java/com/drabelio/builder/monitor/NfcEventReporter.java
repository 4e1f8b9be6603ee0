/*
 * Turns NFC reading events into string maps and writes them through an NfcRecordService fetched
 * from the current BioServiceManager at construction. Most reports attach the ekycId given to the
 * constructor, and every report method writes nothing when that service is null. reportUploadStart
 * stores its start time in elapsedMs, while reportUploadEnd takes its cost from the caller.
 * uploadMonitorLog works apart from the rest and asks the local MonitorLogService to upload its
 * logs.
 */
package com.drabelio.builder.monitor;

import android.content.Context;

import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.service.local.monitorlog.MonitorLogService;
import com.drabelio.nfc.api.BacData;

import java.util.HashMap;

public final class NfcEventReporter {
    /**
     * Null when the manager has no NfcRecordService. NfcReadTask also reads this field directly to
     * write its own DG2 and DG11 records.
     */
    public NfcRecordService recordService = null;
    public String ekycId = "";
    
    /**
     * The time the last upload started, set by reportUploadStart.
     */
    public long elapsedMs = 0L;

    public NfcEventReporter(String ekycId) {
        this.recordService = BioServiceManager.getCurrentInstance().getBioService(NfcRecordService.class);
        this.ekycId = ekycId;
    }

    /**
     * Static, so it needs only a context. A missing MonitorLogService is skipped without error.
     */
    public static void uploadMonitorLog(Context context) {
        MonitorLogService monitorLogService = BioServiceManager.getLocalService(context, MonitorLogService.class);
        if (monitorLogService != null) {
            monitorLogService.trigUpload();
        }
    }

    /**
     * timeCost is written as text with an "ms" suffix, so 1500 becomes "1500ms". The other timed
     * reports use the same format.
     */
    public final void reportNfcEnd(String result, long timeCost) {
        if (this.recordService != null) {
            HashMap hashMap = new HashMap();
            hashMap.put("result", result);
            hashMap.put("timeCost", timeCost + "ms");
            hashMap.put("ekycId", this.ekycId);
            this.recordService.writeRecord("endNFC", hashMap);
        }
    }

    /**
     * Writes the document number and both dates from bacData under the readingNFC record, together
     * with the step name. bacData must be non-null here, since it is read without a check.
     */
    public final void reportReadingStepWithDocument(BacData bacData, String step) {
        if (this.recordService != null) {
            HashMap hashMap = new HashMap();
            hashMap.put("dateOfBirth", bacData.dateOfBirth);
            hashMap.put("dateOfExpirty", bacData.dateOfExpiry);
            hashMap.put("documentNumber", bacData.documentNumber);
            hashMap.put("ekycId", this.ekycId);
            hashMap.put("step", step);
            this.recordService.writeRecord("readingNFC", hashMap);
        }
    }

    public final void reportReadingStep(String step) {
        if (this.recordService != null) {
            HashMap hashMap = new HashMap();
            hashMap.put("step", step);
            hashMap.put("ekycId", this.ekycId);
            this.recordService.writeRecord("readingNFC", hashMap);
        }
    }

    public final void reportReadingError(String step, String errorMsg, long timeCost) {
        if (this.recordService != null) {
            HashMap hashMap = new HashMap();
            hashMap.put("step", step);
            hashMap.put("errorMsg", errorMsg);
            hashMap.put("timeCost", timeCost + "ms");
            hashMap.put("ekycId", this.ekycId);
            this.recordService.writeRecord("readingNFC", hashMap);
        }
    }

    /**
     * The two alert reports build their map before the null check and, unlike the reading reports,
     * carry no ekycId.
     */
    public final void reportAlertChoice(String pageContent, String clickAlert) {
        HashMap hashMap = new HashMap(3);
        hashMap.put("pageContent", pageContent);
        hashMap.put("clickAlert", clickAlert);
        if (this.recordService != null) {
            this.recordService.writeRecord("alertChoose", hashMap);
        }
    }

    public final void reportAlertShown(String reason) {
        HashMap hashMap = new HashMap(2);
        hashMap.put("reason", reason);
        if (this.recordService != null) {
            this.recordService.writeRecord("alertAppear", hashMap);
        }
    }

    /**
     * A null bacData is allowed here and records a null docType.
     */
    public final void reportNfcStart(BacData bacData, String configPath, String locale) {
        if (this.recordService != null) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("docType", bacData == null ? null : bacData.docType);
            hashMap.put("configPath", configPath);
            hashMap.put("locale", locale);
            hashMap.put("ekycId", this.ekycId);
            this.recordService.writeRecord("startNFC", hashMap);
        }
    }

    public final void reportUploadStart(int blobLength) {
        // The timestamp is stored before the service check, so elapsedMs is set even when no
        // record can be written.
        this.elapsedMs = System.currentTimeMillis();
        if (this.recordService != null) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("step", "uploadStart");
            hashMap.put("blobLength", String.valueOf(blobLength));
            hashMap.put("ekycId", this.ekycId);
            this.recordService.writeRecord("readingNFC", hashMap);
        }
    }

    /**
     * The cost comes from the caller rather than from elapsedMs, which this method leaves
     * untouched.
     */
    public final void reportUploadEnd(String result, long cost) {
        if (this.recordService != null) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("step", "uploadEnd");
            hashMap.put("result", result);
            hashMap.put("timeCost", cost + "ms");
            hashMap.put("ekycId", this.ekycId);
            this.recordService.writeRecord("readingNFC", hashMap);
        }
    }
}
