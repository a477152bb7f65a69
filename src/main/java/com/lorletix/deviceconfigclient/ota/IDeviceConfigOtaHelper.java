package com.lorletix.deviceconfigclient.ota;

import android.content.Context;

import com.facebook.infer.annotation.Nullsafe;

/** Hook for params added by an over-the-air update of the app's code. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public interface IDeviceConfigOtaHelper {
  boolean hasOtaUpdate(Context context);

  /** The added params map, in the params map format; empty when there is none. */
  String getAddedParamsMapContent(Context context);

  /** Sent in the session info and in telemetry. */
  int getOtaVersion(Context context);

  /** True for the helper that never reports an update. */
  boolean isNoop();
}
