/*
 * Routes static platform calls through one class: clocks, sleeping, thread-local random,
 * main-thread posting, build type, stream creation and object construction. Callers get these
 * effects through plain method calls instead of touching the platform APIs directly. Two factory
 * methods run a caller-supplied Callable and turn any failure into an unchecked exception.
 */
package com.lorletix.deviceconfigclient;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.facebook.common.preconditions.Preconditions;
import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.lorletix.deviceconfigclient.ota.IDeviceConfigOtaHelper;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;

/** Wraps static utility methods. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class StaticUtilWrapper {
  private static final String TAG = "StaticUtilWrapper";

  static ScheduledExecutorService createThreadExecutor(
      String executorName, Callable<ScheduledExecutorService> initCallable) {
    try {
      // If the callable returns null, checkNotNull throws. That exception, like any checked one
      // from call(), is caught below and rethrown wrapped in a RuntimeException.
      return Preconditions.checkNotNull(initCallable.call());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static void postRunnableToMainThread(Context context, Runnable r) {
    // The runnable is queued on the context's main looper and runs later, not before this returns.
    new Handler(context.getMainLooper()).post(r);
  }

  static void shutdownExecutor(ScheduledExecutorService executor, Runnable finalizer) {
    // The executor itself is left untouched; only the finalizer runs
    finalizer.run();
  }

  static long getNanoTime() {
    // Monotonic and only meaningful as a difference between two calls, not as wall-clock time.
    return System.nanoTime();
  }

  static long getSystemUptimeMillis() {
    // Milliseconds since boot, not counting time spent in deep sleep.
    return SystemClock.uptimeMillis();
  }

  static APIPicker createAPIPicker(
      Context context, String configName, Callable<Boolean> discrepancyChecker) {
    return new APIPicker(context, configName, discrepancyChecker);
  }

  static boolean isUserBuild() {
    // Only the "user" build type gives true; other build types give false.
    return "user".equals(Build.TYPE);
  }

  static OutputStreamWriter getStreamWriter(FileOutputStream fos) {
    // This constructor encodes with the platform default charset.
    return new OutputStreamWriter(fos);
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // An interrupt ends the sleep early; it is logged and not rethrown.
      BLog.d(TAG, "Sleep interrupted", e);
    }
  }

  static ThreadLocalRandom getThreadLocalRandomCurrent() {
    return ThreadLocalRandom.current();
  }

  public static DeviceConfigClient getNewDeviceConfigClient(Context context, IDeviceConfigOtaHelper otaHelper, Callable<DeviceConfigClient> constructDeviceConfig) {
    try {
      // Same null check and wrapping as createThreadExecutor.
      return Preconditions.checkNotNull(constructDeviceConfig.call());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
