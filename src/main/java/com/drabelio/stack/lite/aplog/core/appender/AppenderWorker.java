/*
 * A background thread that keeps taking log entries from a shared bounded queue, turns each into
 * text with the layout registered for its category, and passes that text to the appender of the
 * same category. The loop ends when stopWorker sets the flag or when any throwable escapes, and
 * the flag is then left set so isStop reports the worker as finished.
 */
package com.drabelio.stack.lite.aplog.core.appender;

import android.os.Looper;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.drabelio.stack.lite.aplog.BehaviorLog;
import com.drabelio.stack.lite.aplog.core.AbsLog;
import com.drabelio.stack.lite.aplog.core.LogContextImpl;
import com.drabelio.stack.lite.aplog.core.layout.AbsLayout;
import com.drabelio.stack.lite.aplog.core.layout.LogLayout;

import java.util.concurrent.ArrayBlockingQueue;

public class AppenderWorker extends Thread {

  private ArrayBlockingQueue<AbsLog> mLogQueue;
  private LogContextImpl mLogContext;
  /**
   * Volatile so a stop request from another thread is seen by the loop, which only checks it
   * between takes.
   */
  private volatile boolean isStop = false;

  public AppenderWorker(LogContextImpl logContext,
      ArrayBlockingQueue<AbsLog> queue) {
    this.mLogContext = logContext;
    mLogQueue = queue;
  }

  @Override
  public void run() {
    super.run();
    //线程优先级为UI线程优先级减2，且不低于NORM_PRIORITY
    int tPriority = Looper.getMainLooper().getThread().getPriority() - 2;
    // For example, a main thread at priority 5 gives 3, which is raised to 5.
    setPriority(tPriority < Thread.NORM_PRIORITY ? Thread.NORM_PRIORITY : tPriority);
    try {
      while (!isStop) {
        takeAndSync(mLogQueue);
      }
    } catch (Throwable exp) {
      BioLog.e(exp);
    } finally {
      isStop = true;
    }
  }

  void takeAndSync(ArrayBlockingQueue<AbsLog> queue) throws InterruptedException {
    if (queue == null) {
      return;
    }
    realAppendLog(queue.take());
  }

  private void realAppendLog(AbsLog log) {
    //1. 将日志转换成String
    AbsLayout layout = mLogContext.getLayouts().get(log.getLogCategray());
    layout.setLogContext(mLogContext);
    LogLayout output = layout.layout((BehaviorLog) log);
    //2. 写入文件或者上传日志
    Appender appender = mLogContext.getAllAppender().get(log.getLogCategray());
    appender.onAppend(output.getContent());
  }

  public void stopWorker() {
    isStop = true;
  }

  public boolean isStop() {
    return isStop;
  }
}
