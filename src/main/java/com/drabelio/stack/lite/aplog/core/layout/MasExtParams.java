/*
 * Collects extra key-value parameters for log layouts: the default time zone ID, the device brand,
 * and, when both location permissions are granted, latitude and longitude. Values are gathered
 * once in the constructor. The object also registers itself for network-provider location updates,
 * so later fixes overwrite the coordinates in the same map that getExtParams returns.
 */
package com.drabelio.stack.lite.aplog.core.layout;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.drabelio.stack.lite.aplog.core.utils.DeviceHWInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class MasExtParams implements LayoutExtParams, LocationListener {

  /**
   * getExtParams returns this map itself, and location callbacks update it, so callers see later
   * coordinate changes.
   */
  private Map<String, String> mExtParams = new HashMap<>();

  public MasExtParams(Context context) {
    initTimeZone();
    initBrand();
    initLocations(context);
  }

  private void initTimeZone() {
    try {
      String tz = TimeZone.getDefault().getID();
      mExtParams.put("TimeZone", tz);
    } catch (Throwable e) {
      BioLog.e(e);
    }
  }

  private void initBrand() {
    String brandName = DeviceHWInfo.getBrandName();
    // An empty brand is skipped, so the key may be absent.
    if (!TextUtils.isEmpty(brandName)) {
      mExtParams.put("brand", brandName);
    }
  }

  private void initLocations(Context context) {
    try {
      // Fine and coarse permission must both be granted. If either is missing, no location keys
      // are added and no updates are requested.
      if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION)) {
        return;
      }
      LocationManager locationManager = (LocationManager) context
          .getSystemService(Context.LOCATION_SERVICE);
      Location gpsLocation = null;
      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        gpsLocation = locationManager
            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
      }

      Location networkLocation = null;
      // The network provider is asked only when GPS gave no last-known fix, and only if the device
      // lists that provider.
      if (gpsLocation == null && locationManager.getAllProviders()
          .contains(LocationManager.NETWORK_PROVIDER)) {
        networkLocation = locationManager
            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      }

      Location useLocation;
      // GPS is preferred over network. If both are null, putLocation adds nothing.
      if (gpsLocation != null) {
        useLocation = gpsLocation;
      } else {
        useLocation = networkLocation;
      }

      // The last-known location is stored first, so a device without a network provider, where
      // the request below throws, still keeps it.
      putLocation(useLocation);

      // Asks for updates at most every 1000 ms with no minimum distance.
      locationManager
          .requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0,
              this);

    } catch (Exception e) {
      BioLog.e(e);
    }
  }

  private void putLocation(Location location) {
    // Stored as decimal strings, so 31.2 becomes "31.2".
    if (location != null) {
      mExtParams.put("latitude", location.getLatitude() + "");
      mExtParams.put("longitude", location.getLongitude() + "");
    }
  }

  private boolean hasPermission(Context context, String... permissions) {
    // Returns false at the first permission not granted. An empty list returns true.
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(context, permission)
          != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  @Override
  public Map<String, String> getExtParams() {
    return mExtParams;
  }

  @Override
  public void onLocationChanged(Location location) {
    putLocation(location);
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {

  }

  @Override
  public void onProviderEnabled(String provider) {

  }

  @Override
  public void onProviderDisabled(String provider) {

  }
}
