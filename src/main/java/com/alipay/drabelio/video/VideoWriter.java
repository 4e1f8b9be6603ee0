/*
 * Records preview frames into an H.264 MP4 file on one background thread. openNewFile, addFrame
 * and closeFile push requests into a locked queue. The worker polls that queue and builds a
 * MediaCodec encoder and a MediaMuxer when a movie starts. Each frame is scaled, rotated and, for
 * planar codecs, split into separate chroma planes before it is queued to the encoder.
 * drainEncoder moves encoded output into the muxer, starting the muxer when the encoder first
 * reports its output format. On close the worker sends end-of-stream, stops and releases both
 * objects, and reports timing and file size through OnVideoListener.
 */
package com.alipay.drabelio.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.util.Log;

import com.alipay.zoloz.video.Frame;
import com.alipay.zoloz.video.VideoConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoWriter {
  private static final String TAG        = "VideoWriter";
  private static final boolean VERBOSE   = true;           // lots of logging
  private static final String MIME_TYPE  = "video/avc";    // H.264 Advanced Video Coding
  private static final int FRAME_RATE    = 30;               // 30fps
  private static final int IFRAME_INTERVAL = 10;          // 10 seconds between I-frames

  /**
   * Static, so every writer shares it; createEncoder sets it and adapter reads it to choose
   * between semi-planar and planar output. It keeps its previous value, initially 0, when a codec
   * offers neither format.
   */
  private static int mColorFormat;

  /**
   * Supplies the encoder's output size and bitrate. Its width and height, swapped, are also the
   * target size for scaling.
   */
  private VideoConfig                         mVideoConfig;

  public  static final String                 READY                         = "ready";
  public  static final String                 TIMEOUT                       = "timeout";
  public  static final String                 DISCARD                       = "discard";
  
  private              File                   _outputFile                   = null;
  /**
   * Keeps the worker loop alive; it is cleared by the close request or by onError.
   */
  private              boolean                _running                      = false;
  /**
   * Read and written under the _globalRequestQueue lock by pushRequest and onError; openNewFile
   * sets it without that lock before starting the thread.
   */
  private              boolean                _acceptsNewRequests           = false;

  private              MediaCodec             _Encoder;
  private              MediaMuxer             _Muxer;
  /**
   * Track returned by addTrack in drainEncoder; it is valid only once _MuxerStarted is true.
   */
  private              int                    _TrackIndex;
  private              boolean                _MuxerStarted;
  /**
   * Wall-clock start of the current movie, taken when the start request is handled; the close log
   * measures from it.
   */
  private              long                   _tsStart;
  /**
   * Counts frames handed to the encoder, starting at 1; it also feeds the presentation time.
   */
  private              int                    _frameIndex;
  /**
   * Source frame size given to openNewFile, used as the input size when scaling each frame.
   */
  private              int                    _previewWidth;
  private              int                    _previewHeight;
  /**
   * Latches the first "corrupt" report. Nothing shown resets it, so onWriteException("corrupt")
   * fires at most once per writer.
   */
  private              boolean                isEncodeError;

  private              OnVideoListener        _listener;

  /**
   * Builds the worker loop but does not start it; openNewFile starts the thread.
   */
  public VideoWriter(OnVideoListener listener, VideoConfig videoConfig) {
    _listener = listener;
    mVideoConfig = videoConfig;

    // Inside the anonymous Runnable, this would name the Runnable, so the writer is captured here
    // for onWriteComplete.
    final VideoWriter     callbackThis    = this;

    Runnable requestBlock = new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "Started request thread");

        // Each pass takes one request from the front of the queue, so requests run strictly in the
        // order they were pushed.
        while (_running) {
          Request request = popRequest();
          if (request == null) {
            try {
              Thread.sleep(10);   // poll the queue until a request arrives
            } catch (Exception e) { /* ignore */ }
            continue;
          }

          switch (request.type) {
            case rStartNewMovie:
              _tsStart    = System.currentTimeMillis();
              // _outputFile must be set before createInnerEncoder, because createEncoder opens the
              // MediaMuxer at its absolute path.
              _outputFile = new File(request.fileUri.getPath());
              createInnerEncoder(videoConfig.isRetry);
              _frameIndex = 0;
              break;
            case rAddMovieFrame:
              try {
                ++_frameIndex;
                // The converted bytes replace frame.data on the caller's own Frame object before
                // encoding.
                request.frame.data = adapter(request.frame, _previewWidth, _previewHeight, videoConfig.rotation);
                encodeNextFrame(_frameIndex, request.frame);
                Log.d(TAG, "VideoWriter encoded frame " + _frameIndex);
                // Only frames 1 to 9 reach the listener's log; every frame still goes to Logcat.
                if (_listener != null && _frameIndex < 10) {
                  _listener.onLogMessage("Info: VideoWriter encoded frame " + _frameIndex);
                }
              } catch (Exception e) {
                e.printStackTrace();
                // On any frame failure the encoder is rebuilt with isRetry set, which skips the
                // "google"-named codec and takes the first H.264 encoder. The old encoder and
                // muxer are let go first, so the new pair starts the file afresh.
                releaseEncoder();
                createInnerEncoder(true);
                if (_listener != null) {
                  _listener.onWriteException("encoded frame", "Info: VideoWriter encoded frame Error" + e.getMessage());
                }
              }
              break;
            case rCloseMoveFile:
              try {
                // A null frame makes encodeNextFrame queue end-of-stream and drain until the
                // encoder emits its last buffer. That buffer reuses the last frame's index, so it
                // carries the same time stamp.
                encodeNextFrame(_frameIndex, null);
                if (_Encoder != null) {
                  _Encoder.stop();
                  _Encoder.release();
                  _Encoder = null;
                }
                if (_Muxer != null) {
                  // stop() throws when no frame ever started the muxer; it is released anyway.
                  try {
                    _Muxer.stop();
                  } finally {
                    _Muxer.release();
                  }
                  _Muxer = null;
                  _MuxerStarted = false;
                }
                // This time runs from the start request, while timeCost below runs from the
                // closeFile call.
                Log.d(TAG, "rCloseMoveFile, took " + (System.currentTimeMillis() - _tsStart) + "ms");
                if (_listener != null) {
                  _listener.onLogMessage("rCloseMoveFile, took " + (System.currentTimeMillis() - _tsStart) + "ms");
                }
                if (_listener != null) {
                  // Receives the status string passed to closeFile unchanged.
                  _listener.onWriteComplete(callbackThis, request.status);
                }
                HashMap<String, String> result = new HashMap<String, String>();
                result.put("timeCost", (System.currentTimeMillis() - startCloseTime) + "ms");
                result.put("frameCount", String.valueOf(_frameIndex));
                byte[] fileBytes = getFileBytes();
                if (fileBytes != null) {
                  // Integer division, so 2,500 bytes reports "2kb". When the file cannot be read,
                  // fileSize is left out of the map.
                  result.put("fileSize", fileBytes.length / 1000 + "kb");
                }
                if (_listener != null) {
                  _listener.onLogEnd(result);
                }
              } catch (Throwable e) {
                try {
                  e.printStackTrace();
                  if (_listener != null) {
                    _listener.onLogMessage("Error: When close file error: " + e.getMessage());
                  }
                  HashMap<String, String> result = new HashMap<String, String>();
                  result.put("errorMsg", e.getMessage());
                  if (_listener != null) {
                    _listener.onLogEnd(result);
                  }
                } finally {
                  _running = false;
                }
              }
              // Whether closing succeeded or threw, the loop ends after the close request.
              _running = false;
              break;
            default:
              break;
          }
        }
        Log.d(TAG, "Finished request thread");
      }
    };

    // Created once per writer, and started only by openNewFile.
    _runLoopThread = new Thread(requestBlock);
  }

  private byte[] adapter(Frame frame, int width, int height, int rotation) {
    // Width and height are swapped on purpose. The scaler produces a videoHeight-wide by
    // videoWidth-tall image, and the transpose in rotate90AndMirror turns it into the videoWidth
    // by videoHeight frame the encoder was configured for.
    int rotationWidth = mVideoConfig.videoHeight;
    int rotationHeight = mVideoConfig.videoWidth;
    byte[] data = frame.data;

    //宽高等比缩放
    byte[] scaleData = YUVScaler.scaleYUV(data, width, height, rotationWidth, rotationHeight);

    //旋转数据
    byte[] rotaData = null;
    // A rotation of exactly 90 uses the transpose alone; any other value, including 0, also gets a
    // 180-degree turn.
    if (rotation == 90) {
      rotaData = rotate90AndMirror(scaleData, rotationWidth, rotationHeight);
    } else {
      rotaData = rotateYUV420Degree270(scaleData, rotationWidth, rotationHeight);
    }

    //适配最终的数据格式
    if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
      // Planar encoders take separate chroma planes instead of interleaved pairs, so the
      // interleaved output is split here.
      rotaData = nv12ToPlane(rotaData, rotationWidth, rotationHeight);
    }

    return rotaData;
  }


  // ------------------------------------------------------------------------
  // API -
  // ------------------------------------------------------------------------

  public static interface OnVideoListener {

    /**
     * Called only from the close path after the encoder and muxer are stopped; it is not called
     * when closing throws.
     */
    public void onWriteComplete(VideoWriter writerCallback, String status);
    /**
     * Reports non-fatal problems: a frame that failed to encode, a filled buffer whose length
     * differs from its capacity, and a failed sample write.
     */
    public void onWriteException(String status, String msg);
    public void onLogMessage(String log);
    /**
     * Called after each encoder setup attempt, holding the format on success or errorMsg on
     * failure.
     */
    public void onLogStart(HashMap<String, String> log);
    /**
     * Called once per close, with timing and size figures or with errorMsg.
     */
    public void onLogEnd(HashMap<String, String> log);
  }

  public boolean isRunning() {
    return _running;
  }

  /**
   * Does nothing while a movie is running. The start request is queued before the thread starts,
   * so it is the first request the worker takes.
   */
  public void openNewFile(Uri fileUri, int width, int height) {
    if (! _running) {
      _running      = true;
      // Must be set before pushRequest, which drops every request while this flag is false.
      _acceptsNewRequests = true;
      _previewWidth = width;
      _previewHeight = height;
      pushRequest(new Request(fileUri));
      _runLoopThread.start();
    }
  }

  /**
   * Written by the caller's thread in closeFile and read by the worker when it builds the result
   * map.
   */
  long startCloseTime;
  /**
   * After this request is queued, pushRequest refuses anything else, so frames added later are
   * dropped.
   */
  public void closeFile(@Status final String status) {
    startCloseTime = System.currentTimeMillis();
    pushRequest(new Request(status));
  }

  /**
   * Dropped silently unless a file is open and not yet closing. The frame is converted later on
   * the worker thread, not here.
   */
  public void addFrame(Frame frame) {
    pushRequest(new Request(frame));
  }

  // ------------------------------------------------------------------------
  // Instance to maintain a movie writing-request
  // ------------------------------------------------------------------------

  private static enum RequestType {

    rStartNewMovie,
    rAddMovieFrame,
    rCloseMoveFile
  };

  /**
   * Each constructor fixes the type, and only the field for that type is set; the others stay
   * null.
   */
  private static class Request {

    Uri         fileUri;
    Frame       frame;
    RequestType type;
    @Status String     status;

    Request(Uri fileUri) {
      this.fileUri    = fileUri;
      this.type       = RequestType.rStartNewMovie;
    }

    Request(Frame frame) {
      this.frame      = frame;
      this.type       = RequestType.rAddMovieFrame;
    }

    Request(String status) {
      this.type       = RequestType.rCloseMoveFile;
      this.status     = status;
    }
  };


  // ------------------------------------------------------------------------
  // Thread that manages all requests
  // ------------------------------------------------------------------------

  private              Thread                 _runLoopThread;

  /**
   * A plain list used as a FIFO; pushRequest and popRequest guard it with its own monitor.
   */
  private final        ArrayList<Request>     _globalRequestQueue           = new ArrayList<>();


  /**
   * Returns null on an empty queue rather than blocking, and the worker sleeps on null.
   */
  private Request popRequest() {
    synchronized (_globalRequestQueue) {
      if (_globalRequestQueue.isEmpty() == true)
        return null;
      else
        return _globalRequestQueue.remove(0);
    }
  }

  private void pushRequest(Request request) {
    synchronized (_globalRequestQueue) {
      if (_acceptsNewRequests)
      {
        // The close request is the last one accepted, and turning the flag off in the same locked
        // block means no frame can slip in after it.
        if (request.type == RequestType.rCloseMoveFile) {
          _acceptsNewRequests = false;
        }
        _globalRequestQueue.add(request);
      }
    }
  }


  // ------------------------------------------------------------------------
  // Frame data conversion and codec management methods
  // ------------------------------------------------------------------------

  private static byte[] rotateYUVDegree180(byte[] srcYuvData, int imageWidth, int imageHeight) {
    // The whole image is reversed. For example, with a 4×2 image, Y byte 0 ends up at 7. Chroma
    // pairs are reversed pair by pair, but the two bytes within each pair keep their order. Only
    // width × height matters here.
    int i = 0;
    int count = 0;
    int nLength = imageWidth * imageHeight * 3 / 2;
    byte[] yuv = new byte[nLength];

    for (i = imageWidth * imageHeight - 1; i >= 0; i--) {
      yuv[count] = srcYuvData[i];
      count++;
    }

    // Steps back two bytes at a time from the last chroma byte, copying (i-1, i) so each pair
    // stays intact.
    for (i = imageWidth * imageHeight * 3 / 2 - 1; i >= imageWidth * imageHeight; i -= 2) {
      yuv[count++] = srcYuvData[i - 1];
      yuv[count++] = srcYuvData[i];
    }

    return yuv;
  }

  /**
   * A transpose followed by a 180-degree turn. The pre-transpose size passed on is harmless,
   * because rotateYUVDegree180 uses only the product.
   */
  private static byte[] rotateYUV420Degree270(byte[] data, int imageWidth, int imageHeight) {
    byte[] yuv = rotate90AndMirror(data, imageWidth, imageHeight);
    yuv = rotateYUVDegree180(yuv, imageWidth, imageHeight);

    return yuv;
  }

  /**
   * Interleaved chroma pairs become two planes, each frameSize/4 bytes long. For example, at 4×2,
   * input bytes 8,9,10,11 land at output 8,10,9,11: first bytes of the pairs fill 8–9 and second
   * bytes fill 10–11.
   */
  public static byte[] nv12ToPlane(byte[] input, int width, int height) {
    int frameSize = width * height;
    int outputLength = frameSize * 3 / 2;
    byte[] output = new byte[outputLength];

    int count = 0;

    for (int i = 0; i < frameSize; i++) {
      output[count] = input[i];
      count++;
    }

    // Distance from the first chroma plane to the second, which is one quarter of the luma size.
    int index = frameSize / 4;
    for (int i = frameSize; i < outputLength; i += 2) {
      output[count] = input[i];
      output[count + index] = input[i + 1];
      count++;
    }

    return output;
  }

  /**
   * Transposes the image, so pixel (x, y) moves to (y, x) and a W×H source becomes H wide and W
   * tall. This is a 90-degree rotation combined with a mirror.
   */
  public static byte[] rotate90AndMirror(byte[] data, int imageWidth, int imageHeight) {
    System.currentTimeMillis();
    byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
    int nWidth = 0, nHeight = 0;
    int wh = 0;
    int uvHeight = 0;
    // Always true, since nWidth and nHeight start at 0, so wh and uvHeight are always computed for
    // this call.
    if (imageWidth != nWidth || imageHeight != nHeight) {
      nWidth = imageWidth;
      nHeight = imageHeight;
      wh = imageWidth * imageHeight;
      uvHeight = imageHeight >> 1; // uvHeight = height / 2
    }
    //旋转Y
    int k = 0;
    // Walks down column i of the source and writes it out as row i.
    for (int i = 0; i < imageWidth; i++) {
      int nPos = 0;
      for (int j = 0; j < imageHeight; j++) {
        yuv[k] = data[nPos + i];
        k++;
        nPos += imageWidth;
      }
    }
    // Each even source column holds a chroma pair. Walking down it writes the pairs as one output
    // row, which moves the transpose onto the half-resolution chroma grid.
    for (int i = 0; i < imageWidth; i += 2) {
      int nPos = wh;
      for (int j = 0; j < uvHeight; j++) {
        // Stops that column before reading past the last source chroma pair.
        if(nPos + i > yuv.length - 2) {
          break;
        }
        // The two bytes of each chroma pair are written in swapped order.
        yuv[k] = data[nPos + i + 1];
        yuv[k + 1] = data[nPos + i];
        k += 2;
        nPos += imageWidth;
      }
    }

    return yuv;
  }

  /**
   * On failure, onError stops the worker and clears the queue, so pending frames and the close
   * request are discarded.
   */
  private void createInnerEncoder(boolean isRetry) {
    if (!createEncoder(MIME_TYPE, isRetry)) {
      Log.e(TAG, "createEncoder_fail_" + MIME_TYPE);
      onError();
      if (_listener != null) {
        _listener.onLogMessage("Error: When createEncoder the encoder is null");
      }
    }
  }

  /**
   * Each step is guarded because the codec or muxer may be half-built. Any exception is only
   * logged, and the fields are cleared even if stop or release throws.
   */
  private void releaseEncoder() {
    try {
      if (_Encoder != null) {
        _Encoder.stop();
        _Encoder.release();
      }
      if (_Muxer != null) {
        // The muxer is stopped only if drainEncoder has started it.
        if (_MuxerStarted) {
          _Muxer.stop();
        }
        _Muxer.release();
      }
    } catch (Exception e) {
      Log.w(TAG, "release encoder: " + e);
    }
    _Encoder = null;
    _Muxer = null;
    _MuxerStarted = false;
  }

  /**
   * Called from the worker thread; takes the queue lock, as pushRequest does.
   */
  private void onError() {
    // Set outside the lock; the worker loop reads it at the top of each pass and exits after the
    // current request.
    _running              = false;
    synchronized (_globalRequestQueue) {
      _acceptsNewRequests   = false;
      _globalRequestQueue.clear();
    }
  }

  /**
   * Reads the whole output file into memory. It returns null when no file is set or when any read
   * fails.
   */
  public byte[] getFileBytes() {
    if (_outputFile != null) {
      FileInputStream fileInputStream = null;
      try {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        fileInputStream = new FileInputStream(_outputFile);
        byte[] buffer = new byte[1024];
        int n;
        // Copies in 1 KB chunks until read reports end of file with -1.
        while ((n=  fileInputStream.read(buffer)) != -1) {
          output.write(buffer,0,n);
        }
        output.close();
        return output.toByteArray();
      } catch (Throwable e) {
        return null;
      } finally {
        if(fileInputStream != null) {
          try {
            fileInputStream.close();
          } catch (IOException e1) {
            e1.printStackTrace();
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns a Google encoder for the specified MIME type when not retrying, otherwise the
   * first codec capable of encoding it, or null if no match was found.
   */
  private static MediaCodecInfo selectCodec(String mimeType, boolean isRetry) {
    // A google-named encoder is preferred; a retry, or no such encoder, falls back to the first
    // encoder in MediaCodecList order that lists the MIME type.
    MediaCodecInfo googleCodec = selectGoogleCodec(mimeType, isRetry);
    if (googleCodec != null) {
      return googleCodec;
    }

    int numCodecs = MediaCodecList.getCodecCount();
    for (int i = 0; i < numCodecs; i++) {
      MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

      if (!codecInfo.isEncoder()) {
        continue;
      }

      String[] types = codecInfo.getSupportedTypes();
      for (String aType : types) {
        if (aType.equalsIgnoreCase(mimeType)) {
          return codecInfo;
        }
      }
    }
    return null;
  }

  private static MediaCodecInfo selectGoogleCodec(String mimeType, boolean isRetry) {
    if (isRetry) {
      return null;
    }

    int numCodecs = MediaCodecList.getCodecCount();
    for (int i = 0; i < numCodecs; i++) {
      MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

      if (!codecInfo.isEncoder()) {
        continue;
      }

      String name = codecInfo.getName();
      // A null name becomes empty, so the contains check below simply fails instead of throwing.
      if (name == null) {
        name = "";
      }

      String[] types = codecInfo.getSupportedTypes();
      for (String aType : types) {
        if (aType.equalsIgnoreCase(mimeType) && name.contains("google")) {
          return codecInfo;
        }
      }
    }
    return null;
  }


  /**
   * Returns true if the specified color format is supported by the codec implementation.
   */
  private static boolean selectColorFormat(MediaCodecInfo codecInfo, String mimeType, int requestedFormat) {
    // A linear scan of the codec's advertised color formats for an exact match.
    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
    for (int i = 0; i < capabilities.colorFormats.length; i++) {
      int colorFormat = capabilities.colorFormats[i];
      if (colorFormat == requestedFormat) {
        return true;
      }
    }
    return false;
  }

  /**
   * Used only to log mColorFormat; any value but the two YUV420 constants, including the initial
   * 0, prints "Unknown color format".
   */
  private static String colorFormatDesc(int colorFormat) {
    switch (colorFormat) {
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
        return "COLOR_FormatYUV420SemiPlanar";
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
        return "COLOR_FormatYUV420Planar";
      default:
        return "Unknown color format";
    }
  }

  // ------------------------------------------------------------------------
  // Encoding management
  // ------------------------------------------------------------------------
  private void encodeNextFrame(int frameIndex, Frame frame) {
    // Uses the legacy buffer arrays; the index from dequeueInputBuffer selects the entry.
    ByteBuffer[] inputBuffers = _Encoder.getInputBuffers();
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    // Waits up to 10 ms. If no input buffer is free, the frame or end-of-stream marker is dropped
    // and only logged.
    int inputBufIndex = _Encoder.dequeueInputBuffer(10000);
    if (inputBufIndex >= 0) {
      long ptsUsec = computePresentationTime(frameIndex);
      if (null == frame) {
        // An empty buffer flagged end-of-stream marks the last input, and drainEncoder then loops
        // until it appears at the output.
        _Encoder.queueInputBuffer(inputBufIndex, 0, 0, ptsUsec, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drainEncoder(true, bufferInfo);
      } else {
        byte[] data   = frame.data;
        int    length = data.length;
        ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
        inputBuffer.clear();
        inputBuffer.put(data);
        String debugInfo = "positon=" + inputBuffer.position() + " capacity=" + inputBuffer.capacity() + " limit=" + inputBuffer.limit();
        Log.d(TAG, "log: " + debugInfo);
        _Encoder.queueInputBuffer(inputBufIndex, 0, length, ptsUsec, 0);
        drainEncoder(false, bufferInfo);
        // After put, position equals the data length, so a frame that does not exactly fill the
        // buffer is reported once as "corrupt". It is still queued.
        if (inputBuffer.position() != inputBuffer.capacity() && !isEncodeError) {
          if (_listener != null) {
            _listener.onWriteException("corrupt", debugInfo);
          }
          isEncodeError = true;
        }
      }
    } else {
      Log.i(TAG, "input buffer not available");
    }
  }


  /**
   * Without end-of-stream this collects only what is ready and returns on the first empty poll.
   * With end-of-stream it keeps polling until the end-of-stream buffer appears.
   * signalEndOfInputStream is wrapped in a try because its failures are ignored here.
   */
  private void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo bufferInfo) {
      if (endOfStream) {
          try {
              _Encoder.signalEndOfInputStream();
          } catch (Exception ignored) {
          }
      }

    // Replaced when INFO_OUTPUT_BUFFERS_CHANGED arrives, since old indices would refer to stale
    // buffers.
    ByteBuffer[] encoderOutputBuffers = _Encoder.getOutputBuffers();
    while (true) {
      int encoderStatus = _Encoder.dequeueOutputBuffer(bufferInfo, 10000);

      // In end-of-stream mode this branch just logs and loops again, each poll waiting up to 10
      // ms.
      if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
        if (!endOfStream) {
          break;
        } else {
          if (VERBOSE) Log.i(TAG, "no output available, spinning to await EOS");
        }
      } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        encoderOutputBuffers = _Encoder.getOutputBuffers();
      } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // The muxer has one track and is started once. A second format change would need a new
        // track after start, so it aborts the drain.
        if (_MuxerStarted) {
          throw new RuntimeException("format changed twice");
        }
        MediaFormat newFormat = _Encoder.getOutputFormat();
        Log.i(TAG, "encoder output format changed: " + newFormat);

        // Adds the track and starts the muxer here, before any sample is written; samples that
        // arrive earlier trigger the "muxer hasn't started" exception.
        _TrackIndex = _Muxer.addTrack(newFormat);
        _Muxer.start();
        _MuxerStarted = true;

      } else if (encoderStatus < 0) {
        Log.i(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
      } else { // encoderStatus >= 0
        ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
        if (encodedData == null) {
          throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
        }

        // Codec-config buffers carry setup data that already reaches the muxer through the format
        // given to addTrack, so their size is zeroed and they are not written.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
          if (VERBOSE) Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
          bufferInfo.size = 0;
        }

        // Position and limit are set to the buffer's offset and size, so the muxer writes only the
        // valid encoded bytes.
        if (bufferInfo.size != 0) {
          if (!_MuxerStarted) {
            throw new RuntimeException("muxer hasn't started");
          }

          encodedData.position(bufferInfo.offset);
          encodedData.limit(bufferInfo.offset + bufferInfo.size);
          if(VERBOSE)Log.d(TAG, "BufferInfo: " + bufferInfo.offset + "," + bufferInfo.size + "," + bufferInfo.presentationTimeUs);

          try {
            _Muxer.writeSampleData(_TrackIndex, encodedData, bufferInfo);
          } catch (Exception exOrErr) {
            Log.e(TAG, "writeSampleData failed", exOrErr);
            if (_listener != null) {
              _listener.onWriteException("write sample", "Error: VideoWriter write sample " + exOrErr.getMessage());
            }
          }
        }

        // Every dequeued output buffer is returned to the codec, or the encoder would run out of
        // output slots.
        _Encoder.releaseOutputBuffer(encoderStatus, false);

        // The end-of-stream buffer ends the loop in both modes; without a requested end it is only
        // logged.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
          if (!endOfStream) {
            Log.i(TAG, "reached end of stream unexpectedly");
          } else {
            if (VERBOSE) Log.i(TAG, "end of stream reached");
          }
          break;      // out of while
        }

      }
    }
  }

  /**
   * Computes the presentation time.
   * @param frameIndex The frame index.
   * @return usec
   */
  private static long computePresentationTime(int frameIndex) {
    // 1,000,000/30 µs per frame plus a fixed 132 µs offset; frame 3 gives 132 + 100000 = 100132.
    return 132 + frameIndex * 1000000L / FRAME_RATE;
  }


  /**
   * Picks a codec, chooses a color format, configures and starts the encoder, then opens the
   * muxer. Encoder and muxer are stored only after all steps succeed. Any Throwable returns false
   * and goes to onLogStart as errorMsg.
   */
  private boolean createEncoder(String mimeType, boolean isRetry) {
    try {
      MediaCodecInfo   codecInfo      = selectCodec(mimeType, isRetry);
      if (codecInfo == null) {
        Log.e(TAG, "Unable to find an appropriate codec for " + mimeType);
        if (_listener != null) {
          _listener.onLogMessage("Error: Unable to find an appropriate codec for " + mimeType);
        }
        return false;
      }
      if (_listener != null) {
        _listener.onLogMessage("Info: currentCodec: " + codecInfo.getName());
      }
      Log.d(TAG, "found codec: " + codecInfo.getName());

      // Semi-planar is tried first, so adapter keeps interleaved chroma; planar is the fallback,
      // and adapter then calls nv12ToPlane.
      if (selectColorFormat(codecInfo, mimeType, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
        mColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
      } else if (selectColorFormat(codecInfo, mimeType, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
        mColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        if (_listener != null) {
          _listener.onLogMessage("change colorFormat to COLOR_FormatYUV420Planar");
        }
      } else {
        if (_listener != null) {
          _listener.onLogMessage("no colorFormat is supported..");
        }
      }
      Log.d(TAG, "found colorFormat: " + colorFormatDesc(mColorFormat));

      // The encoder is configured at the config's width and height, which is the size adapter
      // produces after its swap and transpose.
      MediaFormat  format = MediaFormat.createVideoFormat(mimeType, mVideoConfig.videoWidth, mVideoConfig.videoHeight);
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
      format.setInteger(MediaFormat.KEY_BIT_RATE,     mVideoConfig.videoBitrate);
      format.setInteger(MediaFormat.KEY_FRAME_RATE,   FRAME_RATE);
      format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
      Log.d(TAG, "format: " + format);

      MediaCodec  codec   = MediaCodec.createByCodecName(codecInfo.getName());
      configCodec(codec, format);
      codec.start();

      // A null _outputFile throws here, and createEncoder reports it as failure through the catch
      // below.
      String outputPath = _outputFile.getAbsolutePath();
      MediaMuxer mediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

      HashMap<String, String> config = new HashMap<String, String>();
      config.put("format", format.toString());
      config.put("resolution", "VIDEO_WIDTH * VIDEO_HEIGHT: " + mVideoConfig.videoWidth + "*" + mVideoConfig.videoHeight);
      config.put("message", "config Success");
      if (_listener != null) {
        _listener.onLogStart(config);
      }

      // Assigned only on success, so a failed attempt leaves the previous fields untouched.
      this._Encoder   = codec;
      this._Muxer     = mediaMuxer;

      return true;
    } catch (Throwable e) {
      e.printStackTrace();
      if (_listener != null) {
        _listener.onLogMessage("Error: When createEncoder error, " + e.getMessage());
        HashMap<String, String> config = new HashMap<String, String>();
        config.put("errorMsg", e.getMessage());
        _listener.onLogStart(config);
      }
    }
    return false;
  }

  private static boolean configCodec(MediaCodec codec, MediaFormat format) {
    // Requests constant-bitrate mode on the shared format object before configuring the codec as
    // an encoder with no surface.
    format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    return false;
  }

  /**
   * A marker for the close status on parameters and fields; it declares no elements and no
   * retention policy.
   */
  @Target({ElementType.PARAMETER, ElementType.FIELD})
  public @interface Status {

  }

}
