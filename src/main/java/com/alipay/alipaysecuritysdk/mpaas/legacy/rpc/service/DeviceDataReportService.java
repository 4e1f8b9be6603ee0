package com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.service;

/**
 * The report operation under the interface's own operation type.
 */
public interface DeviceDataReportService extends DataReportService {
}
