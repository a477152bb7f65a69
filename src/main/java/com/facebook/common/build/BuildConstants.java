package com.facebook.common.build;

import android.os.Build;

import com.facebook.common.build.config.BuildConfig;
import com.facebook.infer.annotation.Nullsafe;

/** Build flags read from the generated BuildConfig. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class BuildConstants {

  public static final boolean FAIL_ON_UNKNOWN_DEVICECONFIG_PARAM =
      BuildConfig.FAIL_ON_UNKNOWN_DEVICECONFIG_PARAM;

  private BuildConstants() {}

  /** Incorrect DeviceConfig param usage fails only on userdebug builds that ask for it. */
  public static boolean shouldFailOnIncorrectDeviceConfigParamUsageUserdebug() {
    return BuildConfig.FAIL_ON_INCORRECT_DEVICECONFIG_PARAM_USAGE_USERDEBUG
        && "userdebug".equals(Build.TYPE);
  }
}
