/*
 * Base activity that reports a session's result. onCreate gets the local broadcast manager, then
 * sendResponseWithSubcode fills a BioResponse, serialises it to JSON and broadcasts it inside the
 * app process. A subclass must run super.onCreate before sending, or the manager is null.
 * sendResponse always reports RESULT_SYSTEM_ERROR, carrying the screen's sub-code and message.
 */
package com.alipay.mobile.security.bio.workspace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alipay.mobile.security.bio.api.BioResponse;
import com.alipay.mobile.security.bio.service.BioAppDescription;

/**
 * The activity base of the bio screens: it sends the session's result to the caller as a local
 * broadcast (action ACTION_CALLBACK, the BioResponse JSON under EXTRA_RESPONSE).
 */
public abstract class BioFragmentContainer extends Activity {
    public static final String ACTION_CALLBACK = "com.drabelio.mobile.security.bio.action.callback";
    public static final String EXTRA_RESPONSE = "com.drabelio.mobile.security.bio.action.intent.rev";
    /** The result of a system error (a refused upload). */
    public static final int RESULT_SYSTEM_ERROR = 205;

    protected BioAppDescription mBioAppDescription;
    protected LocalBroadcastManager mLocalBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts reach only receivers registered in this process.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
    }

    protected void sendResponseWithSubcode(int result, String subCode, String subMsg) {
        BioResponse response = new BioResponse();
        response.subCode = subCode;
        response.subMsg = subMsg;
        // The same text fills both the sub-message and the result message.
        response.setResultMessage(subMsg);
        response.setResult(result);
        // With no screen description set, the tag is null.
        response.setTag(mBioAppDescription == null ? null : mBioAppDescription.getTag());
        Intent intent = new Intent(ACTION_CALLBACK);
        intent.putExtra(EXTRA_RESPONSE, JSON.toJSONString(response));
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    protected void sendResponse(BioFragmentResponse response) {
        sendResponseWithSubcode(RESULT_SYSTEM_ERROR, response.subCode, response.subMsg);
    }
}
