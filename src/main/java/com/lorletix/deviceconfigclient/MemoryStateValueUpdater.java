package com.lorletix.deviceconfigclient;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.factory.MobileConfigValueSource;
import com.facebook.mobileconfig.metadata.ParamsMapEntry;
import com.lorletix.deviceconfigclient.shared.ValuePropagationMechanism;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;

import java.util.Map;

import javax.annotation.Nullable;

/** Used to update values in the memory state when update flows are executed. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class MemoryStateValueUpdater<T> {

  private static final String TAG = "MemoryStateValueUpdater";

  /**
   * This is used to indicate how to an update flow should update the memory state and serialization
   * data.
   */
  enum CacheUpdateMode {
    /** Update memory state and serialization data with values. */
    ReturnedValueAndSerialization,

    /** Update memory state and serialization data with values. */
    InMemoryAndSerialization,

    /** Update serialization data with values. */
    SerializationOnly,

    /** Update memory state only. Do not update serialization data. */
    ReturnedValueAndNoSerialization
  }

  /**
   * This specifies the update flow. The most important aspect of this is the CacheUpdateMode, which
   * specifies the cache(s) to update.
   */
  enum UpdateFlow {
    /** Update flow for fetch from service. */
    FETCH(null, Source.SERVICE_FETCH, ValuePropagationMechanism.FETCH),

    /** Update flow for get device requests. */
    GET_DEVICE(
        CacheUpdateMode.ReturnedValueAndSerialization,
        Source.SERVICE_GET,
        ValuePropagationMechanism.GET_DEVICE),

    /** Update flow for Default Values. */
    DEFAULT(
        CacheUpdateMode.ReturnedValueAndNoSerialization,
        Source.DEFAULT_VALUE,
        ValuePropagationMechanism.NONE);

    /**
     * Null only for FETCH. In that case update() picks the mode itself, based on whether the value
     * was already returned and on the main callback's answer.
     */
    @Nullable private final CacheUpdateMode mCacheUpdateMode;
    private final Source mSource;
    private final ValuePropagationMechanism mValuePropagationMechanism;

    UpdateFlow(
        @Nullable CacheUpdateMode cacheUpdateMode,
        Source source,
        ValuePropagationMechanism valuePropagationMechanism) {
      mCacheUpdateMode = cacheUpdateMode;
      mSource = source;
      mValuePropagationMechanism = valuePropagationMechanism;
    }

    @Nullable
    final CacheUpdateMode getCacheUpdateMode() {
      return mCacheUpdateMode;
    }

    final Source getSource() {
      return mSource;
    }

    final ValuePropagationMechanism getValuePropagationMechanism() {
      return mValuePropagationMechanism;
    }
  }

  /**
   * Null until setMainDeviceConfigCallback is called. While it is null, a changed value that was
   * already returned goes to serialization only.
   */
  @Nullable
  private SubscribeState.MainDeviceConfigCallback mMainDeviceConfigCallback = null;

  private final Context mContext;

  /** Map used to store metadata of params, such as isSessionless. */
  private final Map<String, ParamsMapEntry> mParamsMapEntries;

  /** Map used to store values for MDC. This is the in-memory map. */
  private final Map<String, ValueInfo<T>> mValues;

  /** Lock to synchronize access to mValues. */
  private final Object mValuesLock;

  /**
   * Local flag for indicating whether the current environment is debug or not. This is needed only
   * if we want to turn on debug logging to logcat.
   */
  private volatile boolean mIsDebugEnvironment;

  // CONSTRUCTOR //////////////////////////////////////////////////////////////

  MemoryStateValueUpdater(
      Context context,
      Map<String, ParamsMapEntry> paramsMapEntries,
      Map<String, ValueInfo<T>> values,
      Object valuesLock) {
    mContext = context;
    mParamsMapEntries = paramsMapEntries;
    mValues = values;
    mValuesLock = valuesLock;
    // Debug logging stays off until setIsDebugEnvironment(true). The field is volatile, so a flag
    // set on one thread is seen by update() on another.
    mIsDebugEnvironment = false;
  }

  // METHODS //////////////////////////////////////////////////////////////////

  /**
   * This method sets the main device callback.
   *
   * @param mainDeviceConfigCallback Main device callback.
   */
  void setMainDeviceConfigCallback(
      SubscribeState.MainDeviceConfigCallback mainDeviceConfigCallback) {
    mMainDeviceConfigCallback = mainDeviceConfigCallback;
  }

  /**
   * This method handles the new value for the parameter provided. It updates the in-memory map
   * and/or serialization data according to the update flow, notifies the listener if one is given
   * and tells whether an app restart is required.
   *
   * @param updateFlow Update flow for the parameter to be updated.
   * @param paramName Name of the param for which the value is to be updated.
   * @param value New value.
   * @param loggingId Logging Id, used for exposures.
   * @param serverEvalTimestamp Server evaluation timestamp.
   * @param mobileConfigValueSource Source provided by MC.
   * @param deviceCallback Set this param to not null if a listener has to be notified.
   * @return pair of (whether the stored value changed, whether app restart is required).
   */
  Pair<Boolean, Boolean> update(
      UpdateFlow updateFlow,
      String paramName,
      T value,
      @Nullable String loggingId,
      long serverEvalTimestamp,
      MobileConfigValueSource mobileConfigValueSource,
      @Nullable DeviceConfigClient.TriConsumer<String, ValueLoggingIdPair<T>, Boolean>
          deviceCallback) {

    // Get the params map entry for this param.
    final ParamsMapEntry paramsMapEntry = mParamsMapEntries.get(paramName);
    // An unknown param leaves the map untouched and yields (false, false).
    if (paramsMapEntry == null) {
      // This shouldn't occur.
      DeviceConfigTelemetryLogger.logInternalParamError(
          mContext,
          "Param not found in in-memory params map while updating memory state",
          paramName);

      return Pair.create(false, false);
    }

    // Get current value for this param.
    ValueInfo<T> valueInfo;
    boolean hasValueChangedFromDefault = false;
    // Lookup and insert share one lock, so two concurrent updates of the same param cannot both
    // insert a ValueInfo. The first value seen creates the entry and counts as changed.
    synchronized (mValuesLock) {
      valueInfo = mValues.get(paramName);

      if (valueInfo == null) {
        hasValueChangedFromDefault = true;

        valueInfo =
            new ValueInfo<>(
                value,
                loggingId,
                paramsMapEntry.isSessionless(),
                updateFlow.getSource(),
                serverEvalTimestamp,
                mobileConfigValueSource,
                updateFlow.getValuePropagationMechanism());

        mValues.put(paramName, valueInfo);
      }
    }

    // Is there an override for this param already.
    boolean hasOverride = valueInfo.getValueSource() == MobileConfigValueSource.MCS_CLIENT_OVERRIDE;

    // hasOverride is read before the switch modifies valueInfo, so it reflects the source stored
    // before this call.
    boolean appRestartNeeded = false;

    // Decide on the CacheUpdateMode for update flow.
    boolean updatePromoteToReturned = false;

    CacheUpdateMode cacheUpdateMode = updateFlow.getCacheUpdateMode();
    if (cacheUpdateMode == null) {
      // The value has not been handed to a caller yet, so it can be replaced in memory directly.
      if (!valueInfo.wasValueReturned()) {
        cacheUpdateMode = CacheUpdateMode.InMemoryAndSerialization;
      } else if (!isValueAndLoggingIdEqual(valueInfo, value, loggingId)) {
        // The returned value differs from the new one, so ask the app callback whether to update
        // now or only the serialization data.
        final SubscribeState.MainDeviceConfigCallback callback = mMainDeviceConfigCallback;
        // With no callback, or with any answer other than UpdateNow, the returned value stays in
        // memory and the new one is written to serialization only.
        final DeviceConfigCallback.ParamChangedResult action =
            (callback != null)
                ? callback.onParamChanged(paramName, valueInfo.getValueOnly(), value)
                : null;

        if (action == DeviceConfigCallback.ParamChangedResult.UpdateNow) {
          cacheUpdateMode = CacheUpdateMode.InMemoryAndSerialization;
          // Records that a value already returned is being replaced on the fly.
          updatePromoteToReturned = true;
        } else {
          cacheUpdateMode = CacheUpdateMode.SerializationOnly;
        }
      } else {
        // Same value and logging id, so there is nothing new to apply in memory.
        cacheUpdateMode = CacheUpdateMode.SerializationOnly;
      }
    }

    // cacheUpdateMode is non-null here: it comes either from the flow or from the branch above.
    switch (cacheUpdateMode) {
      case ReturnedValueAndSerialization:
        {
          hasValueChangedFromDefault |=
              valueInfo.update(
                  value,
                  loggingId,
                  serverEvalTimestamp,
                  updateFlow.getSource(),
                  mobileConfigValueSource,
                  updateFlow.getValuePropagationMechanism());
          // Marking the value as returned means later FETCH updates with a different value must go
          // through the callback.
          valueInfo.setAsReturned();

          break;
        }
      case InMemoryAndSerialization:
        {
          hasValueChangedFromDefault |=
              valueInfo.update(
                  value,
                  loggingId,
                  serverEvalTimestamp,
                  updateFlow.getSource(),
                  mobileConfigValueSource,
                  updateFlow.getValuePropagationMechanism());

          if (updatePromoteToReturned) {
            // Set only on the callback-approved path. A value never returned is updated without
            // this mark.
            valueInfo.setAsOnTheFlyValue();
          }

          break;
        }
      case SerializationOnly:
        {
          // Only the serialization side changes here. The value callers get stays as it was, which
          // is why the restart flag can be set below.
          hasValueChangedFromDefault |=
              valueInfo.updateSerializationValues(
                  value,
                  loggingId,
                  serverEvalTimestamp,
                  updateFlow.getSource(),
                  mobileConfigValueSource,
                  updateFlow.getValuePropagationMechanism());

          break;
        }
      case ReturnedValueAndNoSerialization:
        {
          // A default always stores server eval timestamp -1 and source UNKNOWN, ignores the update
          // result and reports no change, even for a newly created entry.
          valueInfo.update(
              value,
              loggingId,
              -1,
              updateFlow.getSource(),
              MobileConfigValueSource.UNKNOWN,
              updateFlow.getValuePropagationMechanism());
          valueInfo.setAsReturned();
          // Default values are not reported as changed.
          hasValueChangedFromDefault = false;

          break;
        }
      // Unreachable for the four defined modes. It logs and reports no change.
      default:
        DeviceConfigTelemetryLogger.logInternalError(
            mContext, "Incorrect CacheUpdateMode");
        hasValueChangedFromDefault = false;

        break;
    }

    // Log for Maui.
    logValueUpdatedForMaui(valueInfo, value, hasOverride, mobileConfigValueSource, cacheUpdateMode, paramName);

    // Notify external listener if required.
    if (deviceCallback != null) {
      // Called after the cache update, so the listener sees valueInfo's post-update state.
      deviceCallback.accept(
          paramName, valueInfo.getPairToReturn(), valueInfo.isSessionless());
    }

    // Determine if app restart is required for this update.
    appRestartNeeded = getAppRestartNeeded(cacheUpdateMode, valueInfo, value, loggingId);

    // First element: whether the value changed (always false for DEFAULT). Second: true only for
    // SerializationOnly with a differing value or logging id.
    return Pair.create(hasValueChangedFromDefault, appRestartNeeded);
  }

  private void logValueUpdatedForMaui(
      ValueInfo<T> valueInfo,
      T resolvedValue,
      boolean hasOverride,
      MobileConfigValueSource resolvedValueSource,
      CacheUpdateMode cacheUpdateMode,
      String param) {
    // Logs only when an override is involved, the update was serialization-only and the in-memory
    // value differs. A logging-id change alone does not trigger it.
    boolean valueMayBeUpdated =
        (hasOverride || (resolvedValueSource == MobileConfigValueSource.MCS_CLIENT_OVERRIDE))
            && (cacheUpdateMode == CacheUpdateMode.SerializationOnly)
            && (!valueInfo.getValueOnly().equals(resolvedValue));

    if (valueMayBeUpdated) {
      logMessageForMaui(
          "##Maui##: %s: Updated value for %s. App restart is required to get new value.",
          mContext.getPackageName(), param);
    }
  }

  private boolean getAppRestartNeeded(
      CacheUpdateMode cacheUpdateMode,
      ValueInfo<T> valueInfo,
      T value,
      @Nullable String loggingId) {
    // Evaluated after the switch, so the comparison uses valueInfo as it stands after this update.
    return ((cacheUpdateMode == CacheUpdateMode.SerializationOnly)
        && (!isValueAndLoggingIdEqual(valueInfo, value, loggingId)));
  }

  /**
   * This method sets the debug environment state.
   *
   * @param isDebugEnvironment True if this is a debug environment, false otherwise.
   */
  void setIsDebugEnvironment(boolean isDebugEnvironment) {
    mIsDebugEnvironment = isDebugEnvironment;
  }

  // PRIVATE METHODS //////////////////////////////////////////////////////////

  /**
   * Checks if the supplied value and logging id is equivalent to given ValueInfo's current value
   * and logging id.
   *
   * @param valueInfo {@link ValueInfo} whose values to check against.
   * @param value Value to check for.
   * @param valueLoggingId Logging id to check for.
   * @return true if all the pairs are equal.
   */
  private static boolean isValueAndLoggingIdEqual(
      ValueInfo valueInfo, Object value, @Nullable String valueLoggingId) {
    final Object existingVal = valueInfo.getValueOnly();
    @Nullable final String existingLoggingId = valueInfo.getLoggingId();

    // Values are compared with equals, so the stored value must be non-null. Logging ids compare
    // null-safely, and two nulls count as equal. For example, 5L against 5L with null ids is
    // equal, but 5L against Integer 5 is not.
    return (existingVal.equals(value) && TextUtils.equals(existingLoggingId, valueLoggingId));
  }

  /**
   * Logs message via BLog if enabled.
   *
   * @param message The message. You may provide parameters that are indicated using standard Java
   *     formatting (%d, %s, etc.).
   * @param params An optional list of parameters used to format the message.
   */
  private void logMessageForMaui(final String message, final Object... params) {
    // Silent unless setIsDebugEnvironment(true) was called.
    if (mIsDebugEnvironment) {
      BLog.w(TAG, message, params);
    }
  }
}
