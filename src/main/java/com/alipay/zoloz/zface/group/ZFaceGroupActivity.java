/*
 * Hosts a multi-action face session. It builds a ZFaceGroupPresenter and a colour-flash action
 * presenter, and maps liveness action names to their views. Event -10 stores the action index from
 * "result" and clears the current action, and event -14 looks the action up by that index. After
 * every event the view is chosen again, the group presenter is told whether frames go to the
 * colour-flash presenter, and the event is passed to the chosen view. Frame-state and colour
 * updates are posted to the UI thread before reaching the current view.
 */
package com.alipay.zoloz.zface.group;

import android.content.Intent;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.hardware.camera.widget.AbsSurfaceView;
import com.alipay.zoloz.toyger.ZR;
import com.alipay.zoloz.toyger.face.LivenessAction;
import com.alipay.zoloz.zface.action.ZFacePhotinusActionPresenter;
import com.alipay.zoloz.zface.beans.FrameStateData;
import com.alipay.zoloz.zface.presenter.ZFaceBasePresenter;
import com.alipay.zoloz.zface.presenter.ZFaceCallback;
import com.alipay.zoloz.zface.ui.BodyMotionActionActionView;
import com.alipay.zoloz.zface.ui.LivenessActionView;
import com.alipay.zoloz.zface.ui.PhotinusActionView;
import com.alipay.zoloz.zface.ui.SurfaceScaleActionView;
import com.alipay.zoloz.zface.ui.ZFaceActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZFaceGroupActivity extends ZFaceActivity {
    private static final String TAG = "ZFaceGroupActivity";
    /**
     * Keyed by action name; head and mouth-open share one view instance, and the scale view is
     * added later only if the session's action list contains it.
     */
    private HashMap<String, LivenessActionView> mViewActionMap = new HashMap<>();
    private LivenessActionView mCurrentActionView;
    /**
     * Null between a -10 event and the matching -14 event, which clears the view and the
     * presenter's action routing.
     */
    private LivenessAction mCurrentLivenessAction = null;
    private ZFaceActionPresenter mPhotinusActionPresenter;
    /**
     * Stays -1 until the first -10 event supplies an index.
     */
    private int mCurrentActionIndex = -1;
    /**
     * Makes initScaleAction run only once per activity instance.
     */
    private boolean hasInitScaleViewAction = false;

    @Override
    protected int getLayoutResId() {
        return ZR.layout.activity_multiaction;
    }

    @Override
    protected void onInitView() {
        super.onInitView();
        initActionViewMap();
    }

    private void initActionViewMap() {
        // 头部动作、张嘴共用同一视图
        LivenessActionView faceActionView = new BodyMotionActionActionView();
        mViewActionMap.put(LivenessAction.ACTION_HEAD, faceActionView);
        mViewActionMap.put(LivenessAction.ACTION_MOUSE_OPEN, faceActionView);

        // color
        PhotinusActionView photinusActionView = new PhotinusActionView();
        mViewActionMap.put(LivenessAction.ACTION_PHOTINUS, photinusActionView);

        // onInitView runs once per map entry, so the view shared by head and mouth-open is
        // initialised twice.
        for (Map.Entry<String, LivenessActionView> entry : mViewActionMap.entrySet()) {
            entry.getValue().onInitView(this);
        }
    }

    @Override
    protected ZFaceBasePresenter createPresenter(ZFaceCallback callback, AbsSurfaceView surfaceView) {
        Intent intent = getIntent();
        // This extra may be absent, in which case a null app tag is passed to the presenter.
        mAppTag = intent.getStringExtra("com.drabelio.mobile.security.bio.action.intent.app");
        mZFacePresenter = new ZFaceGroupPresenter(callback, mAppTag, surfaceView);

        // The cast holds because ZFaceGroupPresenter implements ZGroupPresenterDelegate; the
        // action presenter records and does shared frame processing through it.
        mPhotinusActionPresenter = new ZFacePhotinusActionPresenter(callback, (ZGroupPresenterDelegate)mZFacePresenter);
        return mZFacePresenter;
    }

    @Override
    public void onFrameStateUpdate(final FrameStateData frameStateData) {
        super.onFrameStateUpdate(frameStateData);
        // Posted with runOnUiThread so the view is only updated on the UI thread; the current view
        // is read when the runnable runs, not when the update arrives.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mCurrentActionView) {
                    mCurrentActionView.onFrameStateUpdate(frameStateData);
                }
            }
        });
    }

    @Override
    public void onEvent(int event, Map<String, Object> extInfo) {
        List<LivenessAction> livenessActions = mZFacePresenter.getLivenessActions();
        switch (event) {
            case -10:
                mCurrentLivenessAction = null;
                // "result" must be a numeric String, otherwise the parse throws.
                mCurrentActionIndex = Integer.parseInt((String) extInfo.get("result"));
                break;
            case -14:
                // The first action with a matching index wins; if none matches, the current action
                // stays null.
                for (LivenessAction livenessAction : livenessActions) {
                    if (livenessAction.getIndex() == mCurrentActionIndex) {
                        mCurrentLivenessAction = livenessAction;
                        break;
                    }
                }
                break;
        }
        // Runs for every event, and it runs before forwarding, so the view picked on -14 also
        // receives that -14 event.
        setLivenessView(livenessActions);
        if (null != mCurrentActionView) {
            mCurrentActionView.onEvent(event, extInfo);
        }
    }

    @Override
    public void changePageColor(final String color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mCurrentActionView) {
                    mCurrentActionView.changeColor(color);
                }
            }
        });
    }

    @Override
    public String getCurrentActionName() {
        // The empty string means no action; it has no entry in the view map, so no view is
        // selected.
        return mCurrentLivenessAction != null ? mCurrentLivenessAction.getName() : "";
    }

    private void setLivenessView(List<LivenessAction> livenessActions) {
        ZFaceGroupPresenter presenter = (ZFaceGroupPresenter) mZFacePresenter;
        // With no action, the current view and the presenter's action presenter are cleared.
        if (mCurrentLivenessAction == null) {
            mCurrentActionView = null;
            presenter.setCurrentActionPresenter(null);
            return;
        }
        // The scale view must be registered before the lookup below, or a scale action would find
        // no view.
        initScaleAction(livenessActions);
        // An action name without a registered view gives null, and later frame, colour and event
        // updates are then skipped.
        mCurrentActionView = mViewActionMap.get(getCurrentActionName());
        // Only the colour-flash action gets an action presenter; every other action makes the
        // group presenter fall back to its default frame handling.
        if (getCurrentActionName().equals(LivenessAction.ACTION_PHOTINUS)) {
            presenter.setCurrentActionPresenter(mPhotinusActionPresenter);
        } else {
            presenter.setCurrentActionPresenter(null);
        }
        BioLog.d(TAG, "setLivenessView: " + mCurrentActionView);
    }

    private void initScaleAction(List<LivenessAction> livenessActions) {
        // Runs on the first non-null action only, so the action list seen at that moment decides
        // whether a scale view exists for the rest of the activity.
        if (hasInitScaleViewAction){
            return;
        }
        for (LivenessAction livenessAction : livenessActions) {
            if (livenessAction.getName().equals(LivenessAction.ACTION_VIEW_SCALE)) {
                SurfaceScaleActionView surfaceScaleActionView = new SurfaceScaleActionView();
                surfaceScaleActionView.onInitView(this);
                mViewActionMap.put(LivenessAction.ACTION_VIEW_SCALE, surfaceScaleActionView);
            }
        }
        hasInitScaleViewAction = true;
    }

    @Override
    public void stopProcess() {
        super.stopProcess();
        // The presenter is stopped after the base activity's own stop, when it has been created.
        if (null != mZFacePresenter) {
            mZFacePresenter.stopProcess();
        }
    }
}
