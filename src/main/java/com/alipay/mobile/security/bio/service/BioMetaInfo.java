package com.alipay.mobile.security.bio.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The screens (applications) that a part of the library registers with the bio framework, and the
 * modules it reports.
 */
public abstract class BioMetaInfo {
    /**
     * Add only through addApplication; getApplications returns this list itself, so callers see
     * later additions.
     */
    private final List<BioAppDescription> mApplications = new ArrayList<>();

    protected void addApplication(BioAppDescription application) {
        mApplications.add(application);
    }

    public List<BioAppDescription> getApplications() {
        return mApplications;
    }

    /**
     * Reports no modules unless a subclass overrides this; the context is unused here.
     */
    public List<ZLZModule> getModules(Context context) {
        return Collections.emptyList();
    }
}
