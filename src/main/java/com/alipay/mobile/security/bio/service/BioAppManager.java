/*
 * startBioActivity scans the registered meta infos in order and takes the first application whose
 * type and action both match. It then builds a session copy carrying the caller's cfg and a new
 * UUID tag, stores it, and launches that application's activity with the tag as an intent extra.
 * getBioAppDescription later finds the session by that tag. Nothing in this class removes a
 * session once it is stored.
 */
package com.alipay.mobile.security.bio.service;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts bio screens and keeps each started session's description under its tag.
 */
public class BioAppManager extends BioService {
    public static final String EXTRA_APP_TAG = "com.drabelio.mobile.security.bio.action.intent.app";

    /**
     * A concurrent map, so sessions can be stored and looked up from different threads; the keys
     * are the tags.
     */
    private final Map<String, BioAppDescription> mSessions = new ConcurrentHashMap<>();

    /**
     * Starts the screen registered for the request's type and action with the request's
     * configuration, and gives the session's tag; null when no screen is registered for it.
     */
    public String startBioActivity(Context context, BioAppDescription request) {
        for (BioMetaInfo metaInfo : mBioServiceManager.getMetaInfos()) {
            for (BioAppDescription app : metaInfo.getApplications()) {
                if (app.getBioType() == request.getBioType() && app.getBioAction() == request.getBioAction()) {
                    BioAppDescription session = new BioAppDescription();
                    session.setBioType(app.getBioType());
                    session.setBioAction(app.getBioAction());
                    session.setAppName(app.getAppName());
                    session.setAppInterfaceName(app.getAppInterfaceName());
                    session.setCfg(request.getCfg());
                    session.setTag(UUID.randomUUID().toString());
                    // Stored before startActivity, so the session can already be found when the
                    // new screen looks up its tag.
                    mSessions.put(session.getTag(), session);
                    Intent intent = new Intent().setClassName(context, app.getAppName())
                            .putExtra(EXTRA_APP_TAG, session.getTag());
                    // Starting an activity from a context that is not an Activity, such as the
                    // application context, needs FLAG_ACTIVITY_NEW_TASK.
                    if (!(context instanceof android.app.Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                    return session.getTag();
                }
            }
        }
        return null;
    }

    public BioAppDescription getBioAppDescription(String tag) {
        // ConcurrentHashMap rejects null keys, so a null tag gives null here instead of throwing.
        return tag == null ? null : mSessions.get(tag);
    }
}
