package com.alipay.zoloz.video;

import android.net.Uri;

import java.util.HashMap;

/**
 * Told how the recording of a face session's video goes: its end ("ready", "timeout" or
 * "discard"), encoder messages and errors, and its start and end records.
 */
public interface PhotinusCallbackListener {
    /**
     * type is the status that finish received, either from the writer or from the timeout.
     */
    void onFilesReady(Uri uri, String type);

    void onEncoderMsgReport(String message);

    void onEncodeError(String code, String message);

    void onLockCameraParameterRequest();

    void onRecordStart(HashMap<String, String> map);

    void onRecordEnd(HashMap<String, String> map);
}
