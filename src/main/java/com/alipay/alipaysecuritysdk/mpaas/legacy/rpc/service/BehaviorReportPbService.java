/*
 * One remote call that sends an app's behaviour data and gets back a success flag and a result
 * code.
 */
package com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.service;

import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model.BehaviorPbRequestPB;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model.BehaviorPbResultPB;

/**
 * The gateway's behaviour upload.
 */
public interface BehaviorReportPbService {
    BehaviorPbResultPB upload(BehaviorPbRequestPB request);
}
