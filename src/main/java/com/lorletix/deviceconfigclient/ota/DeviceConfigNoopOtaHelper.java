/*
 * Stands in for an over-the-air update helper that reports nothing: no update, empty added-params
 * content, version zero and isNoop true; the shared INSTANCE is the only way to obtain one.
 */
package com.lorletix.deviceconfigclient.ota;

import android.content.Context;

import com.facebook.infer.annotation.Nullsafe;

/** A Noop OTA helper that never reports an update. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class DeviceConfigNoopOtaHelper implements IDeviceConfigOtaHelper {

  public static final DeviceConfigNoopOtaHelper INSTANCE = new DeviceConfigNoopOtaHelper();

  private DeviceConfigNoopOtaHelper() {}

  @Override
  public boolean hasOtaUpdate(Context context) {
    return false;
  }

  @Override
  public String getAddedParamsMapContent(Context context) {
    return "";
  }

  @Override
  public int getOtaVersion(Context context) {
    return 0;
  }

  @Override
  public boolean isNoop() {
    return true;
  }
}
