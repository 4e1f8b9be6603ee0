/*
 * Base activity for face screens. onCreate sets the subclass layout, binds the preview, action
 * container and prompt views, then looks up the session by the intent's app tag and, if it is
 * found, builds and starts the presenter with itself as callback. Presenter callbacks may arrive
 * on any thread, so each UI change is posted to the main thread. onResult sends only the first
 * result and finishes, and onDestroy releases the presenter.
 */
package com.alipay.zoloz.zface.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alipay.mobile.security.bio.service.BioAppDescription;
import com.alipay.mobile.security.bio.service.BioAppManager;
import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.workspace.BioFragmentContainer;
import com.alipay.zoloz.hardware.camera.widget.AbsSurfaceView;
import com.alipay.zoloz.hardware.camera.widget.CameraSurfaceView;
import com.alipay.zoloz.toyger.ZR;
import com.alipay.zoloz.zface.beans.FrameStateData;
import com.alipay.zoloz.zface.presenter.ZFaceBasePresenter;
import com.alipay.zoloz.zface.presenter.ZFaceCallback;

import java.util.Map;

/**
 * The base of the face screens: shows the camera preview and the action views of its layout,
 * makes the presenter for the session of its app tag and starts it, and sends the session's result
 * to the caller. Back cancels (202); a session that can't be found ends with 2001.
 */
public abstract class ZFaceActivity extends BioFragmentContainer implements ZFaceCallback {
    public static final int RESULT_CANCEL = 202;
    public static final int RESULT_NO_SESSION = 2001;

    protected String mAppTag;
    protected ZFaceBasePresenter mZFacePresenter;
    protected CameraSurfaceView mSurfaceView;
    protected FrameLayout mActionContainer;
    protected TextView mPromptView;
    /**
     * Set by the first onResult on the main thread, so the caller gets a single response.
     */
    private boolean mResultSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the ids onInitView looks up, because onFrameStateUpdate and
        // stopProcess use those views without null checks.
        setContentView(getLayoutResId());
        onInitView();
        String tag = getIntent().getStringExtra(BioAppManager.EXTRA_APP_TAG);
        BioServiceManager manager = BioServiceManager.getCurrentInstance();
        // A missing service manager is handled the same way as an unknown tag.
        BioAppDescription session = manager == null ? null
                : manager.getBioService(BioAppManager.class).getBioAppDescription(tag);
        if (session == null) {
            // Returns without a presenter, so mZFacePresenter stays null; onDestroy checks for
            // that.
            onResult(RESULT_NO_SESSION, "Z2001", "no face session");
            return;
        }
        // Stored in the field inherited from BioFragmentContainer before the presenter is created.
        mBioAppDescription = session;
        mZFacePresenter = createPresenter(this, mSurfaceView);
        mZFacePresenter.start();
    }

    protected abstract int getLayoutResId();

    protected void onInitView() {
        mSurfaceView = findViewById(ZR.id.zface_surface);
        mActionContainer = findViewById(ZR.id.zface_action_container);
        mPromptView = findViewById(ZR.id.zface_prompt);
    }

    protected abstract ZFaceBasePresenter createPresenter(ZFaceCallback callback, AbsSurfaceView surfaceView);

    @Override
    public void onFrameStateUpdate(final FrameStateData frameStateData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears the prompt when a face is seen and otherwise shows the no-face hint.
                mPromptView.setText(frameStateData.hasFace ? "" : getString(ZR.string.zface_no_face));
            }
        });
    }

    @Override
    public void onEvent(int event, Map<String, Object> extInfo) {
    }

    @Override
    public void changePageColor(String color) {
    }

    @Override
    public String getCurrentActionName() {
        return "";
    }

    /** Hides the action views; subclasses stop their presenter. */
    @Override
    public void stopProcess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only hides the action container; the presenter keeps running unless a subclass
                // stops it.
                mActionContainer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onFrameComplete(boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPromptView.setText(ZR.string.zface_processing);
            }
        });
    }

    @Override
    public void releaseCameraView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mZFacePresenter.releaseCamera();
            }
        });
    }

    @Override
    public void switchToCamera1(final boolean useCamera1) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mZFacePresenter.switchCamera(useCamera1);
            }
        });
    }

    @Override
    public void onResult(final int result, final String subCode, final String subMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Later results, such as a cancel after an error, are dropped because the flag is
                // checked and set only on the main thread.
                if (!mResultSent) {
                    mResultSent = true;
                    sendResponseWithSubcode(result, subCode, subMsg);
                    // Finishing leads to onDestroy, which releases the presenter.
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Hides the action views before the cancel result is posted.
        stopProcess();
        onResult(RESULT_CANCEL, "Z3000", "cancelled by the user");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate found no session.
        if (mZFacePresenter != null) {
            mZFacePresenter.release();
        }
    }
}
