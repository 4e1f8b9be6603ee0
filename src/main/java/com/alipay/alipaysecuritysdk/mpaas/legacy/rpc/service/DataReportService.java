/*
 * One remote call that sends a report and gets back a token, apdid and settings; the device-report
 * interfaces extend it.
 */
package com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.service;

import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model.ReportRequest;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model.ReportResult;

/**
 * The gateway's device-data report operation.
 */
public interface DataReportService {
    ReportResult reportStaticData(ReportRequest request);
}
