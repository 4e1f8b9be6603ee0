/*
 * Keeps a table from event names to MetaRecord descriptors, filled in onCreate. Each writeRecord
 * call is forwarded to the ZimRecordService with the matching descriptor and the caller's map.
 */
package com.drabelio.builder.monitor;

import com.alipay.mobile.security.bio.common.record.MetaRecord;
import com.alipay.mobile.security.bio.service.BioService;
import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.service.ZimRecordService;

import java.util.HashMap;

public class NfcRecordService extends BioService {
    protected HashMap<String, MetaRecord> metaRecords;
    private ZimRecordService zimService;

    /**
     * Writes are dropped while zimService is null, which holds until onCreate has found the
     * service. A name with no entry in metaRecords passes null as the descriptor.
     */
    public final void writeRecord(String name, HashMap<String, String> hashMap) {
        if (this.zimService != null) {
            this.zimService.write(this.metaRecords.get(name), hashMap);
        }
    }

    @Override
    public void onCreate(BioServiceManager bioServiceManager) {
        super.onCreate(bioServiceManager);
        this.metaRecords = new HashMap<>();
        this.metaRecords.put("startNFC", new MetaRecord("UC-YWRLSB-161114-43", "event", "20000189", "startNFC", 1));
        this.metaRecords.put("readingNFC", new MetaRecord("UC-YWRLSB-161114-44", "event", "20000189", "READING_NFC", 1));
        this.metaRecords.put("errorMsg", new MetaRecord("UC-YWRLSB-161114-45", "event", "20000189", "ERROR_MSG", 1));
        this.metaRecords.put("endNFC", new MetaRecord("UC-YWRLSB-161114-46", "event", "20000189", "endNFC", 1));
        // The record service is looked up last, after the table exists, so writeRecord never
        // reaches a null metaRecords once zimService is set.
        this.zimService = bioServiceManager.getBioService(ZimRecordService.class);
    }
}
