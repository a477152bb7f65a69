/*
 * Wraps a CompletableFuture for one parameter read and decides which incoming value may complete
 * it. The client calls tryComplete with each candidate ValueInfo or pair, evaluatePolicy checks it
 * against the MDCGetPolicy, and complete stores the pair and timestamps before completing the
 * inner future. get then blocks, sends the exposure, logs telemetry on the first return and
 * records the result in the DebugCache. On any failure or timeout it falls back to the TypeInfo
 * default.
 */
package com.lorletix.deviceconfigclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.factory.MobileConfigValueSource;
import com.lorletix.deviceconfigclient.debug.cache.DebugCache;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;
import com.lorletix.deviceconfigclient.shared.logging.ValueType;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/** A future object returned from a mobileconfig get API call. */
@TargetApi(Build.VERSION_CODES.S)
@Nullsafe(Nullsafe.Mode.LOCAL)
public class MDCFuture<T> {
  private final Context mAppContext;
  private final TypeInfo<T> mTypeInfo;
  private final ValueType mValueType;
  private final String mParamName;
  private final CompletableFuture<T> mFuture;
  private final MDCGetPolicy mPolicy;
  private final DebugCache mDebugCache;
  private final long mStartTimeInMillis;
  private final long mStartTimeInMicros;
  private final ExposureHandler mExposureHandler;

  /**
   * Set along with the completing pair; it stays false if the future fails.
   */
  private boolean mIsSessionless;
  /**
   * Null until complete or completeExceptionally records the completion clock.
   */
  @Nullable private Long mCompletionTimeInMillis;
  @Nullable private Long mCompletionTimeInMicros;

  /**
   * The pair that completed the future; it stays null after exceptional completion, which get
   * treats as a failure.
   */
  @Nullable private ValueLoggingIdPair<T> mCompletedValues;

  MDCFuture(
      TypeInfo<T> typeInfo,
      ValueType valueType,
      String paramName,
      CompletableFuture<T> future,
      MDCGetPolicy policy,
      ExposureHandler exposureHandler,
      DebugCache debugCache,
      Context appContext,
      long startTimeInMillis,
      long startTimeInMicros) {
    this.mTypeInfo = typeInfo;
    this.mValueType = valueType;
    this.mParamName = paramName;
    this.mIsSessionless = false;
    mFuture = future;
    Integer timeoutInMs = policy.getTimeoutInMs();
    // With a timeout, orTimeout makes the inner future fail with a TimeoutException after that
    // many milliseconds, so get falls back to the default instead of waiting without end.
    if (timeoutInMs != null) {
      future.orTimeout(timeoutInMs, TimeUnit.MILLISECONDS);
    }
    this.mPolicy = policy;
    this.mExposureHandler = exposureHandler;
    this.mDebugCache = debugCache;
    this.mAppContext = appContext;
    this.mStartTimeInMillis = startTimeInMillis;
    this.mStartTimeInMicros = startTimeInMicros;
  }

  /** Create a CompletableFuture representation of the MDCFuture */
  public CompletableFuture<T> toCompletableFuture() {
    // supplyAsync without an executor runs the blocking get on the common ForkJoin pool, and
    // failures inside get already become the default value.
    return CompletableFuture.supplyAsync(
        new Supplier<T>() {
          @Override
          public T get() {
            return MDCFuture.this.get();
          }
        });
  }

  /**
   * Will block until the value is available and then return it. Returns the default value if the
   * future fails.
   */
  public T get() {
    StrictMode.noteSlowCall(
        "MDCFuture.get can require IO and take a long time to respond to API calls");

    try {
      T value = mFuture.get();
      // complete sets mCompletedValues before completing mFuture, so a successful get should find
      // it set.
      if (mCompletedValues == null) {
        throw new AssertionError(
            "MDCFuture should complete successfully only if there's an attached ValueLoggingIdPair.");
      }
      // Sent on every get; ExposureHandler drops repeats of the same logging id.
      mExposureHandler.sendExposureToService(
          mParamName, mCompletedValues.getLoggingId(), mCompletedValues.getValue(), mValueType);

      // Only log the first time this value is returned.
      if (!mCompletedValues.wasValueReturned()) {
        ClientTelemetryHelper.logMDCFutureGetNewValue(
            mAppContext,
            mValueType,
            mParamName,
            mCompletedValues,
            mIsSessionless,
            DeviceConfigClientUtil.getTimeInMillis() - mStartTimeInMillis,
            DeviceConfigClientUtil.getTimeInMicros() - mStartTimeInMicros,
            (mCompletionTimeInMillis == null)
                ? null
                : mCompletionTimeInMillis - mStartTimeInMillis,
            (mCompletionTimeInMicros == null)
                ? null
                : mCompletionTimeInMicros - mStartTimeInMicros,
            mPolicy);

        // Marks the pair so later get calls on it skip this telemetry.
        mCompletedValues.setAsReturned();
      }

      return mDebugCache.putAndReturn(mParamName, value, mCompletedValues.getSource().name());
    } catch (Throwable e) {
      T value = mTypeInfo.getDefault(mParamName);
      DeviceConfigTelemetryLogger.logGetLatestDefaultValue(
          mAppContext,
          mValueType,
          mParamName,
          String.valueOf(value),
          DeviceConfigClientUtil.getTimeInMillis() - mStartTimeInMillis,
          DeviceConfigClientUtil.getTimeInMicros() - mStartTimeInMicros,
          mPolicy.getMode().toString(),
          mPolicy.getTimeoutInMs(),
          e);

      return mDebugCache.putAndReturn(mParamName, value, Source.DEFAULT_VALUE.name());
    }
  }

  boolean isDone() {
    return mFuture.isDone();
  }

  /**
   * Checks if the MDCFuture matches the given MDCGetPolicy. If it does, the MDCFuture will be
   * completed with the given ValueInfo.
   */
  boolean tryComplete(ValueInfo<T> valueInfo) {
    boolean evaluationResult =
        evaluatePolicy(valueInfo.getValueSource(), valueInfo.getSource());
    if (evaluationResult) {
      complete(valueInfo.getPairToReturn(), valueInfo.isSessionless());
    }

    return evaluationResult;
  }

  boolean tryComplete(ValueLoggingIdPair<T> pair, boolean isSessionless) {
    boolean evaluationResult =
        evaluatePolicy(pair.getMobileConfigValueSource(), pair.getSource().name());
    if (evaluationResult) {
      complete(pair, isSessionless);
    }

    return evaluationResult;
  }

  // Do not modify the future
  private boolean evaluatePolicy(MobileConfigValueSource valueSource, String source) {
    // A finished future accepts nothing more, so the first candidate that passes wins.
    if (isDone()) {
      return false;
    }

    if (valueSource == MobileConfigValueSource.MCS_CLIENT_OVERRIDE) {
      // If the source is a client override, do NOT follow the policy
      return true;
    }

    switch (mPolicy.getMode()) {
      // Under ANY_SERVER_VALUE_OK, a SERVER value or one whose source name equals CACHED is
      // accepted and anything else is rejected; every other mode accepts any value.
      case ANY_SERVER_VALUE_OK:
        // Only accept values that came from the server or from the cache.
        if (valueSource == MobileConfigValueSource.SERVER ||
            source.equals(Source.CACHED.name())) {
          break;
        }

        return false;
      default:
        // intentionally empty
        break;
    }

    return true;
  }

  void complete(ValueLoggingIdPair<T> pair, boolean isSessionless) {
    // Fields are set before mFuture.complete wakes waiting get calls, which read them right after.
    mCompletedValues = pair;
    mIsSessionless = isSessionless;
    mCompletionTimeInMillis = DeviceConfigClientUtil.getTimeInMillis();
    mCompletionTimeInMicros = DeviceConfigClientUtil.getTimeInMicros();
    mFuture.complete(pair.getValue());
    pair.markAccessed();
  }

  void completeExceptionally(Exception exception) {
    mCompletionTimeInMillis = DeviceConfigClientUtil.getTimeInMillis();
    mCompletionTimeInMicros = DeviceConfigClientUtil.getTimeInMicros();
    // mCompletedValues stays null here, so get returns the default.
    mFuture.completeExceptionally(exception);
  }
}
