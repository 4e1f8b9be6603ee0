package com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.service;

/**
 * The report operation under the operation type "com.alipay.tscentercore.device.report", which the
 * caller's headers give.
 */
public interface DeviceDataReportServiceV2 extends DataReportService {
}
