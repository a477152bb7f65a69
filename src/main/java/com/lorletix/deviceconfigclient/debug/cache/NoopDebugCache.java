/*
 * Implements the debug cache without storing anything: putAndReturn hands the value straight back
 * and may log the read, and dumpToString has nothing to report.
 */
package com.lorletix.deviceconfigclient.debug.cache;

import android.util.Log;

import com.facebook.common.stringformat.StringFormatUtil;
import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class NoopDebugCache implements DebugCache {

  private static final String TAG = "DeviceConfigNoopCache";

  /**
   * Static, so enableDebugLogs switches logging for every instance at once; it starts off.
   */
  private static boolean debugLog = false;

  public static void enableDebugLogs(boolean debugLog) {
    NoopDebugCache.debugLog = debugLog;
  }

  @Override
  public <T> T putAndReturn(String key, T value, String source) {
    debugLog(key, value, source, DebugCache.getValueType(value));
    return value;
  }

  @Override
  public String dumpToString() {
    return "";
  }

  private void debugLog(String key, Object value, String source, String valueType) {
    // Both the flag and the logger's debug level must pass; e.g. key "foo", value true and source
    // "cache" log "DeviceConfig GET(boolean) : foo -> true (cache)".
    if (debugLog && BLog.sLoggingDelegate.isLoggable(Log.DEBUG)) {
      BLog.d(
          TAG,
          StringFormatUtil.formatStrLocaleSafe(
              "DeviceConfig GET(%s) : %s -> %s (%s)", valueType, key, value, source));
    }
  }
}
