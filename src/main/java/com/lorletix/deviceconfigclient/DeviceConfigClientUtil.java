/*
 * Small static helpers used by the device config client. They compare a cached ValueInfo with a
 * freshly read value and logging id, and map value sources to their enum names. They also read the
 * process name, give millisecond and microsecond timestamps from one nanosecond reading, pick an
 * application Context that keeps the caller's storage area, and build a lazily created scheduled
 * executor. The methods keep no state of their own, and callers combine them; for example,
 * MDCFuture subtracts two getTimeInMillis readings to get a latency.
 */
package com.lorletix.deviceconfigclient;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.factory.MobileConfigOptions;
import com.facebook.mobileconfig.factory.MobileConfigValueSource;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class DeviceConfigClientUtil {
  private static final String TAG = DeviceConfigClientUtil.class.getSimpleName();
  /**
   * Seconds an idle executor worker waits for new work before its thread ends.
   */
  private static final int ASYNC_WORKER_KEEP_ALIVE_TIME_SECONDS = 60;

  @SuppressWarnings("unchecked")
  public static <Type> boolean valueInfoIsDifferent(
      @Nullable ValueInfo<Type> valueInfo, Object newValue, @Nullable String newLoggingId) {
    // No previous ValueInfo counts as a change, so a first read is always reported as different.
    if (valueInfo == null) {
      return true;
    }

    Object curValue = valueInfo.getValueOnly();
    String curLoggingId = valueInfo.getLoggingId();

    // Differs if either the value or the logging id changed; for example, value 5 with id "a"
    // against value 5 with id "b" returns true.
    return !curValue.equals(newValue) || !Objects.equals(curLoggingId, newLoggingId);
  }

  public static <Type> boolean valueInfoIsDifferentFromReturnedAndSerializationValue(
      @Nullable ValueInfo<Type> valueInfo, Object newValue, @Nullable String newLoggingId) {
    // This is the opposite default from valueInfoIsDifferent: with no ValueInfo, or one never
    // handed to a caller, nothing counts as different.
    if (valueInfo == null || !valueInfo.wasValueReturned()) {
      return false;
    }

    Object curValueForSerialization = valueInfo.getValueForSerialization();
    String curLoggingIdForSerialization = valueInfo.getLoggingIdForSerialization();
    // A match with the serialization copy means no change; only otherwise is the new pair compared
    // with the current value and logging id.
    if (Objects.equals(curValueForSerialization, newValue)
        && Objects.equals(curLoggingIdForSerialization, newLoggingId)) {
      return false;
    }

    Object curValueOnly = valueInfo.getValueOnly();
    String curLoggingIdOnly = valueInfo.getLoggingId();
    return !Objects.equals(curValueOnly, newValue) || !Objects.equals(curLoggingIdOnly, newLoggingId);
  }

  @Nullable
  public static <Type> String getStringValue(@Nullable ValueInfo<Type> valueInfo) {
    return (valueInfo == null) ? null : valueInfo.getValueOnly().toString();
  }

  @SuppressLint({"PrivateApi", "CatchGeneralException", "DiscouragedPrivateApi"})
  @Nullable
  public static String getProcessName() {
    // API 28 and up have a public accessor. Older releases fall back to reflection on a static
    // ActivityThread method, hence invoke(null), and any failure or null result is logged and
    // yields null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return Application.getProcessName();
    }

    try {
      @SuppressLint("PrivateApi")
      Class<?> activityThread = Class.forName("android.app.ActivityThread");
      Method currentProcessName = activityThread.getDeclaredMethod("currentProcessName");
      String processName = (String) currentProcessName.invoke(null);
      if (processName != null) {
        return processName;
      }
      BLog.e(TAG, "Returned processName is null.");
    } catch (Exception e) {
      BLog.e(TAG, "Could not retrieve process name, will return null instead", e);
    }
    return null;
  }

  public static String getValueSourceString(MobileConfigOptions options) {
    return getValueSourceString(options.mValueSourceData.mValueSource);
  }

  public static String getValueSourceString(MobileConfigValueSource valueSource) {
    return valueSource.name();
  }

  /**
   * Converts the raw int to the enum first, so every overload ends in the enum constant name.
   */
  public static String getValueSourceString(int valueSourceInt) {
    return getValueSourceString(MobileConfigValueSource.fromInt(valueSourceInt));
  }

  static long getTimeInMillis() {
    // Both clocks truncate the same nanosecond reading; 1,500,000 ns gives 1 ms here and 1500 µs
    // in getTimeInMicros.
    return TimeUnit.NANOSECONDS.toMillis(StaticUtilWrapper.getNanoTime());
  }

  static long getTimeInMicros() {
    return TimeUnit.NANOSECONDS.toMicros(StaticUtilWrapper.getNanoTime());
  }

  static Context getApplicationContextPreservingStorage(Context context) {
    Context appContext = context.getApplicationContext();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // From API 24, a caller in device-protected storage gets a device-protected app context
      // instead of the plain one, so files opened through it stay in the same storage area as the
      // caller's.
      if (context.isDeviceProtectedStorage() && !appContext.isDeviceProtectedStorage()) {
        return appContext.createDeviceProtectedStorageContext();
      }
    }
    return appContext;
  }

  /**
   * Nothing is created until call(), and each call builds a new executor whose threads are named
   * with the DC- prefix plus threadName.
   */
  static Callable<ScheduledExecutorService> getCreateThreadExecutorCallable(String threadName) {
    return new Callable<ScheduledExecutorService>() {
      @Override
      public ScheduledExecutorService call() {
        ThreadFactory tf =
            new ThreadFactory() {
              @Override
              public Thread newThread(Runnable r) {
                return new Thread(r, "DC-" + threadName);
              }
            };

        // Zero core threads, allowed core time-out and the 60 second keep-alive let the worker
        // thread exit once idle.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(0, tf);
        executor.setMaximumPoolSize(1);
        executor.setKeepAliveTime(ASYNC_WORKER_KEEP_ALIVE_TIME_SECONDS, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);

        return executor;
      }
    };
  }
}
