/*
 * Reads Android system properties through reflection, resolving the platform class once at load
 * time and falling back to the caller's default whenever that class, the method call or its result
 * is unavailable.
 */
package com.lorletix.deviceconfigclient.shared;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;

/**
 * Simple reflection wrapper around android.os.SystemProperties. Allows reading system properties,
 * but not writing.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class SystemProperties {

  private static final String TAG = "SystemProperties";
  private static Class<?> SYSTEM_PROPS_CLASS;

  static {
    try {
      SYSTEM_PROPS_CLASS = Class.forName("android.os.SystemProperties");
    } catch (ClassNotFoundException e) {
      BLog.e(TAG, e, "Could not access SystemProperties");
    }
  }

  private SystemProperties() {}

  public static String getString(String key, String defaultValue) {
    if (SYSTEM_PROPS_CLASS == null) {
      return defaultValue;
    }
    try {
      // Resolves get(String, String) on each call and invokes it with no receiver as a static
      // method; any lookup or call failure falls to the catch below.
      String value =
          (String) SYSTEM_PROPS_CLASS.getMethod("get", String.class, String.class).invoke(null, key, defaultValue);
      return value != null ? value : defaultValue;
    } catch (Exception e) {
      BLog.d(TAG, e, "getString() returning default %s", defaultValue);
    }

    return defaultValue;
  }

}
