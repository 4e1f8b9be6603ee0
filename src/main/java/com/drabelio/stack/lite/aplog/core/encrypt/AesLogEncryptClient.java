/*
 * Encrypts and decrypts log records with AES and returns Base64 text. The key is 16 characters,
 * derived at construction from the app's UID and part of a built-in default value. If derivation
 * throws, the client stays uninitialized and both encrypt and decrypt return null, which
 * EncryptAppender treats as a failed encryption.
 */
package com.drabelio.stack.lite.aplog.core.encrypt;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.alipay.mobile.security.bio.security.lite.AESEncrypt;
import com.alipay.mobile.security.bio.utils.BioLog;
import com.drabelio.stack.lite.aplog.BuildConfig;
import com.drabelio.stack.lite.aplog.core.utils.Base64;
import com.drabelio.stack.lite.aplog.core.utils.MD5Util;

public class AesLogEncryptClient implements ILogEncryptClient {

  private String mKey = "";
  private boolean mInitSuccess = false;

  public AesLogEncryptClient(Context context) {
    try {
      byte[] base64Str = Base64.decode(BuildConfig.DEFAULT_VALUE);
      String keyPart2 = new String(base64Str);
      PackageManager packageManager = context.getPackageManager();
      ApplicationInfo applicationInfo = packageManager
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      int UID = applicationInfo.uid;
      String uid = "" + UID;
      // Characters 3 to 14 of the decoded value go after the decimal UID, so UID 10123 becomes
      // "10123" followed by those 12 characters.
      String keyPart1 = keyPart2.substring(3, 15);
      uid += keyPart1;
      String tmp = MD5Util.encrypt(uid);
      // Keeps 16 characters, indexes 2 to 17, of the digest string as the key.
      tmp = tmp.substring(2, 18);
      mKey = tmp;
      mInitSuccess = true;
    } catch (Throwable e) {
      BioLog.e(e);
      mInitSuccess = false;
    }
  }

  @Override
  public String getKey() {
    return mKey;
  }

  @Override
  public String encrypt(String data) {
    if (mInitSuccess) {
      byte[] ret = AESEncrypt.encrypt(data, mKey);
      return Base64.encode(ret);
    } else {
      return null;
    }
  }

  @Override
  public String decrypt(String encData) {
    if (mInitSuccess) {
      byte[] bytes = Base64.decode(encData);
      byte[] ret = AESEncrypt.decrypt(bytes, this.mKey);
      return null == ret ? null : new String(ret);
    } else {
      return null;
    }
  }
}
