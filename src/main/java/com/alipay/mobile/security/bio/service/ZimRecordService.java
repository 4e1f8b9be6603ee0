package com.alipay.mobile.security.bio.service;

import com.alipay.mobile.security.bio.common.record.MetaRecord;
import com.drabelio.stack.lite.aplog.BehaviorLog;
import com.drabelio.stack.lite.aplog.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes behaviour records into the log stack: a BehaviorLog under the record's name with its id,
 * business id and the given values. A record with no definition is written as "unknown".
 */
public class ZimRecordService extends BioService {
    /**
     * Either argument may be null. Values go in after the record's ids, so a value keyed recordId
     * or bizId replaces that id.
     */
    public void write(MetaRecord record, HashMap<String, String> values) {
        Map<String, String> params = new HashMap<>();
        if (record != null) {
            params.put("recordId", record.id);
            params.put("bizId", record.bizId);
        }
        if (values != null) {
            params.putAll(values);
        }
        // The logger is initialised with this service's application context on every write.
        LoggerFactory.instance().init(mContext).appendLog(new BehaviorLog(record == null ? "unknown" : record.name, params));
    }
}
