/*
 * Buffers behavior log text in memory and writes it in batches, encrypted or not, to one file per
 * package under the app's files directory. Once enough entries are written, it moves that file
 * into the upload folder under a time-prefixed name and asks the shared log context to upload the
 * folder. onAppend and flush are synchronized and share the buffer and both counters. flush writes
 * out whatever is buffered and moves the file no matter the count.
 */
package com.drabelio.stack.lite.aplog.core.appender;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.drabelio.stack.lite.aplog.LoggerFactory;
import com.drabelio.stack.lite.aplog.core.ConfigManager;
import com.drabelio.stack.lite.aplog.core.Constant;
import com.drabelio.stack.lite.aplog.core.ContextInfo;
import com.drabelio.stack.lite.aplog.core.ILogContext;
import com.drabelio.stack.lite.aplog.core.LogContextImpl;
import com.drabelio.stack.lite.aplog.core.encrypt.ILogEncryptClient;
import com.drabelio.stack.lite.aplog.core.logcat.TraceLogger;
import com.drabelio.stack.lite.aplog.core.utils.FileUtil;

import java.io.File;
import java.io.IOException;

public class BehaviorFileLogAppender extends EncryptAppender {

  /**
   * Entries already written to the current file. On the first append it is seeded by counting the
   * "$$"-separated records in an existing file.
   */
  private int appendCount;
  private int bufferCount;
  private File mCurrentBehaviorFile = null;
  private ContextInfo mContextInfo;
  private boolean isFirstAppend = true;

  private StringBuffer appendBuffer = new StringBuffer();

  public BehaviorFileLogAppender(Context context, ContextInfo contextInfo,
      ILogEncryptClient encryptClient) {
    super(context, encryptClient);
    this.mContextInfo = contextInfo;
  }

  @Override
  protected File getFile() {
    // The path is built once and then cached, for example files/zmdap/<package>_behavior.
    if (mCurrentBehaviorFile == null) {
      File fileDirectory = new File(appContext.getFilesDir(), "zmdap");
      try {
        if (!fileDirectory.exists()) {
          fileDirectory.mkdirs();
        }
      } catch (Throwable t) {
        TraceLogger.e(t);
      }

      String fileName = mContextInfo.getPackageName() + "_" + getLogCategory();
      File logFile = new File(fileDirectory, fileName);
      TraceLogger.v(logFile.getAbsolutePath());
      mCurrentBehaviorFile = logFile;
    }

    return mCurrentBehaviorFile;
  }

  @Override
  protected File getKeyFile() {
    File fileDirectory = new File(appContext.getFilesDir(), "zmdap");
    try {
      if (!fileDirectory.exists()) {
        fileDirectory.mkdirs();
      }
    } catch (Throwable t) {
      Log.e("BehaviorFileLogAppender", "MDAP_FILE_DIR", t);
    }
    String fileName = mContextInfo.getPackageName() + "_" + getLogCategory() + "_key";
    // The key file is named by the decimal hashCode of <package>_behavior_key, not by the plain
    // name.
    File logFile = new File(fileDirectory, String.valueOf(fileName.hashCode()));
    TraceLogger.v("key file:", logFile.getAbsolutePath());
    return logFile;
  }

  private File getUploadFolder() {
    File parentFile = appContext.getFilesDir();
    File uploadFile = new File(parentFile, Constant.UPLOAD_FILE_PATH);
    if (!uploadFile.exists()) {
      uploadFile.mkdirs();
    }
    return uploadFile;
  }

  protected File getUploadFile() {
    File uploadFile = getUploadFolder();
    File file = new File(uploadFile, getMdapStyleName(getFile().getName()));
    TraceLogger.v("uploadFile", file.getAbsolutePath());
    return file;
  }

  public static String getMdapStyleName(String name) {
    // For example, a file named pkg_behavior that is moved at time t becomes t_pkg_behavior.
    return System.currentTimeMillis() + "_" + name;
  }

  @Override
  public synchronized void flush() {
    try {
      // Either counter can show pending content. The buffer is written before the move, so
      // buffered entries go into the moved file.
      if (bufferCount != 0 || appendBuffer.length() > 0) {
        onAppend(appendBuffer.toString(), ConfigManager.getInstance().isEncrypt());
      }
      if (getFile().exists()) {
        FileUtil.moveFile(getFile(), getUploadFile());
      }
      appendBuffer.setLength(0);
      bufferCount = 0;
      appendCount = 0;

    } catch (Exception e) {
      TraceLogger.e(e);
    }

    // Upload runs even when writing or moving failed, so files already in the upload folder are
    // still offered.
    upload();
  }

  @Override
  protected synchronized void onAppend(String content) {

    if (isFirstAppend) {
      isFirstAppend = false;
      try {
        if (getFile().exists()) {

          String txt = FileUtil.readFile(getFile());
          if (!TextUtils.isEmpty(txt)) {
            // The split drops trailing empty strings, so a file holding "a$$b$$" counts as 2.
            appendCount = txt.split("\\$\\$").length;
          }
        } else {
          appendCount = 0;
        }
      } catch (IOException e) {
        TraceLogger.e(e);
      }
    }

    appendBuffer.append(content);
    bufferCount++;

    // With a memory cache size of 10, the tenth call writes all ten entries at once and adds 10 to
    // appendCount.
    if (bufferCount >= ConfigManager.getInstance().getMemoryCacheSize()) {
      onAppend(appendBuffer.toString(), ConfigManager.getInstance().isEncrypt());
      appendCount += bufferCount;
      appendBuffer.setLength(0);
      bufferCount = 0;

    }

    // Only written entries count toward this. With an upload count of 50, the file moves on the
    // flush of the batch that brings appendCount to 50 or more.
    if (appendCount >= ConfigManager.getInstance().getUploadLogCount()) {

      try {
        FileUtil.moveFile(getFile(), getUploadFile());
      } catch (IOException e) {
        BioLog.e(e);
      }
      appendCount = 0;
      upload();
    }
  }

  @Override
  protected void upload() {
    TraceLogger.v("trigger upload");
    ILogContext logContext = LoggerFactory.instance().getLogContext();
    if (logContext instanceof LogContextImpl) {
      ((LogContextImpl) logContext).upload(getUploadFolder());
    }
  }

  @Override
  public String getLogCategory() {
    return "behavior";
  }
}
