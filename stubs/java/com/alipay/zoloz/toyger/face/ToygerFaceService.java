/*
 * Stand-in for the native face-liveness engine (the "toyger" algorithm), which is not in the
 * repository. It looks at each frame's luma: a face is a centre region that stands out from the
 * frame's border (contrast of 20 or more, centre brightness 40-230). It runs the configured action
 * list in order and sends the engine's events: -10 (next action index) and -14 (action started)
 * when a face is seen, -15 with a colour for each flash of the photinus action, -11 when an action
 * has seen enough face frames, -16 when the face is lost during an action. It reports the frame
 * state each frame, and finishes with one face info per action (its best frame) and ext info of
 * the session, including the falcon options it was started with.
 */
package com.alipay.zoloz.toyger.face;

import com.alipay.zoloz.toyger.algorithm.TGFrame;
import com.alipay.zoloz.toyger.blob.ToygerBlobManager;
import com.alipay.zoloz.zface.beans.FrameStateData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToygerFaceService {
    /** Face frames an action needs. */
    public static final int FRAMES_PER_ACTION = 4;
    /** The colours the photinus action flashes, one every second face frame. */
    public static final String[] PHOTINUS_COLORS = {"#FFFF0000", "#FF00FF00", "#FF0000FF"};

    /** Told the engine's events, frame states and result. */
    public interface Callback {
        void onAlgorithmEvent(int event, Map<String, Object> extInfo);

        void onFrameState(FrameStateData frameStateData);

        void onAlgorithmFinished(List<ToygerFaceInfo> infos, Map<String, Object> extInfo);
    }

    private final ToygerBlobManager blobManager;
    private final Map<String, Object> extInfo = Collections.synchronizedMap(new HashMap<String, Object>());
    private final List<ToygerFaceInfo> infos = new ArrayList<>();
    private List<LivenessAction> actions = Collections.emptyList();
    private Callback callback;
    private int actionIndex;
    private int faceFrames;
    private int frameCount;
    private boolean running;
    private ToygerFaceInfo best;

    public ToygerFaceService(ToygerBlobManager blobManager) {
        this.blobManager = blobManager;
    }

    public synchronized void start(List<LivenessAction> actions, Map<String, Object> options, Callback callback) {
        this.actions = actions;
        this.callback = callback;
        extInfo.clear();
        extInfo.putAll(options);
        infos.clear();
        actionIndex = 0;
        faceFrames = 0;
        frameCount = 0;
        best = null;
        running = true;
    }

    public synchronized void reset() {
        running = false;
    }

    public Map<String, Object> getExtInfo() {
        return extInfo;
    }

    public ToygerBlobManager getBlobManager() {
        return blobManager;
    }

    public void processImage(TGFrame frame) {
        List<Object[]> events = new ArrayList<>();
        FrameStateData state;
        boolean finished;
        synchronized (this) {
            if (!running || frame.data == null || frame.data.length < frame.width * frame.height) {
                return;
            }
            frameCount++;
            int[] luma = measure(frame);
            boolean face = luma[1] >= 20 && luma[0] >= 40 && luma[0] <= 230;
            state = new FrameStateData(face);
            if (actionIndex < actions.size()) {
                step(face, luma, events);
            }
            finished = actionIndex >= actions.size();
            if (finished) {
                running = false;
                extInfo.put("frameCount", frameCount);
                extInfo.put("actionCount", actions.size());
            }
        }
        callback.onFrameState(state);
        for (Object[] event : events) {
            callback.onAlgorithmEvent((Integer) event[0], (Map<String, Object>) event[1]);
        }
        if (finished) {
            callback.onAlgorithmFinished(new ArrayList<>(infos), extInfo);
        }
    }

    private void step(boolean face, int[] luma, List<Object[]> events) {
        LivenessAction action = actions.get(actionIndex);
        if (!face) {
            if (faceFrames > 0) {
                faceFrames = 0;
                best = null;
                events.add(event(-16, null));
            }
            return;
        }
        if (faceFrames == 0) {
            events.add(event(-10, String.valueOf(action.getIndex())));
            events.add(event(-14, null));
        }
        faceFrames++;
        if (best == null || luma[1] > best.contrast) {
            best = new ToygerFaceInfo();
            best.action = action.getName();
            best.frameIndex = frameCount;
            best.brightness = luma[0];
            best.contrast = luma[1];
        }
        int flashes = PHOTINUS_COLORS.length;
        if (LivenessAction.ACTION_PHOTINUS.equals(action.getName()) && faceFrames % 2 == 1 && faceFrames / 2 < flashes) {
            events.add(event(-15, PHOTINUS_COLORS[faceFrames / 2]));
        }
        int needed = LivenessAction.ACTION_PHOTINUS.equals(action.getName()) ? 2 * flashes : FRAMES_PER_ACTION;
        if (faceFrames >= needed) {
            events.add(event(-11, null));
            infos.add(best);
            actionIndex++;
            faceFrames = 0;
            best = null;
        }
    }

    private static Object[] event(int code, String result) {
        Map<String, Object> ext = new HashMap<>();
        if (result != null) {
            ext.put("result", result);
        }
        return new Object[]{code, ext};
    }

    /** {mean luma of the centre quarter, its difference from the mean of the border}. */
    private static int[] measure(TGFrame frame) {
        long centre = 0;
        long border = 0;
        int centreCount = 0;
        int borderCount = 0;
        for (int y = 0; y < frame.height; y++) {
            for (int x = 0; x < frame.width; x++) {
                int value = frame.data[y * frame.width + x] & 0xFF;
                boolean inCentre = x >= frame.width / 4 && x < frame.width * 3 / 4
                        && y >= frame.height / 4 && y < frame.height * 3 / 4;
                if (inCentre) {
                    centre += value;
                    centreCount++;
                } else {
                    border += value;
                    borderCount++;
                }
            }
        }
        int centreMean = (int) (centre / Math.max(1, centreCount));
        int borderMean = (int) (border / Math.max(1, borderCount));
        return new int[]{centreMean, Math.abs(centreMean - borderMean)};
    }
}
