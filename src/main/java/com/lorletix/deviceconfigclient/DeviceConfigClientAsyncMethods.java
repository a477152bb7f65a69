/*
 * Gives callback-based access to the client's device-scoped getters. Each request is handed to the
 * client's runOnceSubscribeCompleted, then fetches its value on the background executor, then
 * delivers the result, which may be null, on the callback executor. The four typed methods share
 * this path and differ only in which client getter they call.
 */
package com.lorletix.deviceconfigclient;

import com.facebook.infer.annotation.Nullsafe;

import java.util.concurrent.Executor;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class DeviceConfigClientAsyncMethods {
  private final DeviceConfigClient mClient;
  /**
   * Runs the getter calls.
   */
  private final Executor mBgExecutor;
  /**
   * Runs the callback calls, so callers choose which thread sees the result.
   */
  private final Executor mCallbackExecutor;

  DeviceConfigClientAsyncMethods(
      DeviceConfigClient client, Executor bgExecutor, Executor callbackExecutor) {
    mClient = client;
    mBgExecutor = bgExecutor;
    mCallbackExecutor = callbackExecutor;
  }

  public void getDeviceScopedBoolean(
      final String configParamName, final OnValueFetched<Boolean> callback) {
    runOnBgThreadAfterSubscribe(fetchBooleanBgThreadRunnable(configParamName, callback));
  }

  public void getDeviceScopedString(
      final String configParamName, final OnValueFetched<String> callback) {
    runOnBgThreadAfterSubscribe(fetchStringBgThreadRunnable(configParamName, callback));
  }

  public void getDeviceScopedLong(
      final String configParamName, final OnValueFetched<Long> callback) {
    runOnBgThreadAfterSubscribe(fetchLongBgThreadRunnable(configParamName, callback));
  }

  public void getDeviceScopedDouble(
      final String configParamName, final OnValueFetched<Double> callback) {
    runOnBgThreadAfterSubscribe(fetchDoubleBgThreadRunnable(configParamName, callback));
  }

  /**
   * Posts a Runnable to the background thread, after onSubscribeCompleted is called
   *
   * @param bgThreadRunnable the runnable to run on background thread
   */
  private void runOnBgThreadAfterSubscribe(Runnable bgThreadRunnable) {
    // The fetch is queued on the background executor only when the client runs this wrapper, never
    // directly on the calling thread.
    mClient.runOnceSubscribeCompleted(
        new Runnable() {
          @Override
          public void run() {
            mBgExecutor.execute(bgThreadRunnable);
          }
        });
  }

  /**
   * Creates a bg runnable that fetches the boolean value for configParamName & posts the result
   * back to the callbackExecutor
   */
  private Runnable fetchBooleanBgThreadRunnable(
      final String configParamName, final OnValueFetched<Boolean> callback) {
    return new Runnable() {
      @Override
      public void run() {
        // The getter runs on the background thread, and its result, null included, is passed on
        // unchanged.
        final Boolean nullableValue = mClient.getDeviceBoolean(configParamName);
        // The result moves to the callback executor, so the callback never runs on the background
        // executor unless the two are the same.
        mCallbackExecutor.execute(
            new Runnable() {
              @Override
              public void run() {
                callback.onValue(nullableValue);
              }
            });
      }
    };
  }

  /**
   * Same path as the boolean runnable, using the string getter.
   */
  private Runnable fetchStringBgThreadRunnable(
      final String configParamName, final OnValueFetched<String> callback) {
    return new Runnable() {
      @Override
      public void run() {
        final String nullableValue = mClient.getDeviceString(configParamName);
        mCallbackExecutor.execute(
            new Runnable() {
              @Override
              public void run() {
                callback.onValue(nullableValue);
              }
            });
      }
    };
  }

  /**
   * Same path as the boolean runnable, using the long getter.
   */
  private Runnable fetchLongBgThreadRunnable(
      final String configParamName, final OnValueFetched<Long> callback) {
    return new Runnable() {
      @Override
      public void run() {
        final Long nullableValue = mClient.getDeviceLong(configParamName);
        mCallbackExecutor.execute(
            new Runnable() {
              @Override
              public void run() {
                callback.onValue(nullableValue);
              }
            });
      }
    };
  }

  /**
   * Same path as the boolean runnable, using the double getter.
   */
  private Runnable fetchDoubleBgThreadRunnable(
      final String configParamName, final OnValueFetched<Double> callback) {
    return new Runnable() {
      @Override
      public void run() {
        final Double nullableValue = mClient.getDeviceDouble(configParamName);
        mCallbackExecutor.execute(
            new Runnable() {
              @Override
              public void run() {
                callback.onValue(nullableValue);
              }
            });
      }
    };
  }

  /**
   * Interface to pass the fetched value back to the caller
   *
   * @param <T> type of the value fetched from config
   */
  @FunctionalInterface
  public interface OnValueFetched<T> {
    /**
     * Called once per request on the callback executor; value is null whenever the client's getter
     * returned null.
     */
    void onValue(T value);
  }
}
