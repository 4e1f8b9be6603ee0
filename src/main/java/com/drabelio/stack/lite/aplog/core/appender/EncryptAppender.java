/*
 * Base for appenders that may encrypt log text before writing it. When encryption is requested and
 * a client is present, each "$$"-separated record is encrypted on its own. A copy of the client's
 * key, encrypted with a public key, is stored once in a key file that the subclass supplies.
 * Otherwise the content is written unchanged.
 */
package com.drabelio.stack.lite.aplog.core.appender;

import android.content.Context;
import android.text.TextUtils;

import com.alipay.mobile.security.bio.security.lite.RSAEncrypt;
import com.drabelio.stack.lite.aplog.BuildConfig;
import com.drabelio.stack.lite.aplog.core.ConfigManager;
import com.drabelio.stack.lite.aplog.core.encrypt.ILogEncryptClient;
import com.drabelio.stack.lite.aplog.core.logcat.TraceLogger;
import com.drabelio.stack.lite.aplog.core.utils.Base64;
import com.drabelio.stack.lite.aplog.core.utils.FileUtil;

import java.io.File;

public abstract class EncryptAppender extends Appender {

  private ILogEncryptClient mEncryptClient;

  public EncryptAppender(Context context, ILogEncryptClient encryptClient) {
    super(context);
    mEncryptClient = encryptClient;
  }

  @Override
  protected boolean onAppend(String content, boolean needEncrypt) {
    if (needEncrypt && mEncryptClient != null) {
      TraceLogger.v("encrypt log");
      File keyFile = getKeyFile();
      // Written only when the file is absent. If writing fails, no key file is left and the next
      // encrypted write tries again.
      if (!keyFile.exists()) {
        try {
          ConfigManager manager = ConfigManager.getInstance();
          String rsaPub = manager.getRsaPub();
          String rsaPubKey = BuildConfig.PUB;
			// A non-empty public key from the config manager overrides the built-in one.
			if (!TextUtils.isEmpty(rsaPub)) {
				rsaPubKey = rsaPub;
			}
          byte[] encrypt = RSAEncrypt.encrypt(RSAEncrypt.loadPublicKeyByStr(rsaPubKey),
              mEncryptClient.getKey().getBytes());
          String out = Base64.encode(encrypt);

          FileUtil.writeFile(keyFile, out, false);
        } catch (Exception e) {
          TraceLogger.e(e);
        }
      }

      String[] segments = content.split("\\$\\$");
      StringBuffer buffer = new StringBuffer();
      for (String segment : segments) {
        if (!TextUtils.isEmpty(segment)) {
          String out = mEncryptClient.encrypt(segment);
          TraceLogger.v(segment, out);
          // A record that fails to encrypt is written as plain text. Encrypted records get a 1_
          // prefix so the two can be told apart, and empty records are dropped.
          if (TextUtils.isEmpty(out)) {
            TraceLogger.v("encrypt error.");
            buffer.append(segment).append("$$");
          } else {
            buffer.append("1_").append(out)
                .append("$$");
          }
        }
      }
      return writeFile(buffer.toString());
    } else {
      TraceLogger.v(content);
      return writeFile(content);
    }
  }

  protected abstract File getKeyFile();
}
