/*
 * Records a face session's video to an mp4 in the cache directory through VideoWriter, and reports
 * its end to the listeners once. Calls go initialize, begin, addFrame, then complete. complete
 * asks the writer to close with READY and starts a timer; the writer's completion or the timer,
 * whichever reaches finish first, sets COMPLETED and tells the listeners, and finish ignores the
 * other. reset sets IDLE and discards the recording, which also turns any later finish into a
 * no-op.
 */
package com.alipay.zoloz.video;

import android.content.Context;
import android.net.Uri;

import com.alipay.drabelio.video.VideoWriter;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records a face session's video with VideoWriter into the app's cache: begin opens the file,
 * frames go to the writer, complete closes it. When the writer has not finished COMPLETION_TIMEOUT
 * ms after complete, the listeners get "timeout"; reset discards the recording.
 */
public class PhotinusEmulator {
    public static final long COMPLETION_TIMEOUT = 3000;

    public enum State {
        IDLE,
        RECORDING,
        AWAITING_COMPLETION,
        COMPLETED
    }

    private final List<PhotinusCallbackListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a change made on one thread, such as the timer's in finish, is seen by addFrame
     * on another.
     */
    private volatile State state = State.IDLE;
    private VideoWriter writer;
    private Uri uri;
    private int width;
    private int height;
    private Timer timeout;

    public void initialize(Context context, int width, int height, VideoConfig config) {
        this.width = width;
        this.height = height;
        // The millisecond timestamp gives each initialize a new file; begin needs initialize
        // first, because writer is null until then.
        uri = Uri.fromFile(new File(context.getCacheDir(), "zface_" + System.currentTimeMillis() + ".mp4"));
        writer = new VideoWriter(new VideoWriter.OnVideoListener() {
            @Override
            public void onWriteComplete(VideoWriter w, String status) {
                finish(status);
            }

            @Override
            public void onWriteException(String status, String msg) {
                for (PhotinusCallbackListener listener : listeners) {
                    listener.onEncodeError(status, msg);
                }
            }

            @Override
            public void onLogMessage(String log) {
                for (PhotinusCallbackListener listener : listeners) {
                    listener.onEncoderMsgReport(log);
                }
            }

            @Override
            public void onLogStart(HashMap<String, String> log) {
                for (PhotinusCallbackListener listener : listeners) {
                    listener.onRecordStart(log);
                }
            }

            @Override
            public void onLogEnd(HashMap<String, String> log) {
                for (PhotinusCallbackListener listener : listeners) {
                    listener.onRecordEnd(log);
                }
            }
        }, config);
    }

    public void addCallbackListener(PhotinusCallbackListener listener) {
        listeners.add(listener);
    }

    public void begin() {
        state = State.RECORDING;
        writer.openNewFile(uri, width, height);
    }

    public void addFrame(Frame frame) {
        // Only frames that come while RECORDING reach the writer; IDLE and COMPLETED drop them.
        if (state == State.RECORDING) {
            writer.addFrame(frame);
        }
    }

    public void setCurrentState(State state) {
        this.state = state;
    }

    public synchronized void complete() {
        // A daemon timer, so it never keeps the process alive; after COMPLETION_TIMEOUT (3000 ms)
        // it calls finish with TIMEOUT, unless finish has already run and cancelled it.
        timeout = new Timer(true);
        timeout.schedule(new TimerTask() {
            @Override
            public void run() {
                finish(VideoWriter.TIMEOUT);
            }
        }, COMPLETION_TIMEOUT);
        writer.closeFile(VideoWriter.READY);
    }

    private synchronized void finish(String status) {
        // Makes the report single: once one source sets COMPLETED, the other returns here; IDLE
        // means reset has already discarded the recording.
        if (state == State.COMPLETED || state == State.IDLE) {
            return;
        }
        state = State.COMPLETED;
        if (timeout != null) {
            timeout.cancel();
        }
        for (PhotinusCallbackListener listener : listeners) {
            listener.onFilesReady(uri, status);
        }
    }

    public byte[] getVideoBytes() {
        return writer == null ? null : writer.getFileBytes();
    }

    public synchronized void reset() {
        // State turns IDLE before closeFile, so a completion that the discard triggers returns
        // early in finish and the listeners are not told.
        if (writer != null && state != State.IDLE) {
            state = State.IDLE;
            writer.closeFile(VideoWriter.DISCARD);
        }
        if (timeout != null) {
            timeout.cancel();
        }
    }
}
