/*
 * Fetches config param values from the MobileConfig client and writes them into the in-memory
 * state, reporting telemetry on the differences it finds. fetchConfigs checks the requested config
 * names against the params map, can add all known configs, and then packs the params into batches
 * whose query strings carry encoded defaults. It sends each batch through fetchConfigParams,
 * sleeping between batches. fetchConfigParams sends one getMultiple request, filters out null or
 * wrong-source values, logs how each value compares with the prior in-memory entry, and then
 * passes it to the typed updater for its type code, which also notifies the matching consumer. The
 * change flags from the updaters are ORed up to decide the return value and the restart message.
 */
package com.lorletix.deviceconfigclient;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.facebook.common.stringformat.StringFormatUtil;
import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.factory.MobileConfigValueSource;
import com.facebook.mobileconfig.metadata.ParamsMapEntry;
import com.facebook.mobileconfigservice.client.base.MobileConfigBaseClient;
import com.facebook.mobileconfigservice.client.base.MobileConfigValueInfo;
import com.lorletix.deviceconfigclient.shared.StorageValidationUtil;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Handles fetching config params from MobileConfig and updating the in-memory state with the
 * fetched values.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
class ParamFetcher {

  private static final String TAG = "ParamFetcher";

  private final Context mContext;
  private final ConfigMemoryState mMemoryState;
  private final ParamsMap mParamsMap;

  /**
   * Stays false until setIsDebugEnvironment changes it; it only decides whether logMessageForMaui
   * emits anything.
   */
  private boolean mIsDebugEnvironment = false;
  private final DeviceConfigClient.UpdatedValueConsumers mUpdatedValueConsumers;

  ParamFetcher(
      final Context context,
      final ConfigMemoryState configMemoryState,
      final ParamsMap paramsMap,
      final DeviceConfigClient.UpdatedValueConsumers updatedValueConsumers) {
    mContext = context;
    mMemoryState = configMemoryState;
    mParamsMap = paramsMap;
    mUpdatedValueConsumers = updatedValueConsumers;
  }

  /**
   * Fetches the requested params in batches and updates in-memory state.
   *
   * @param configsToFetch config names to get from MobileConfig
   * @param fetchConfigWide if set to true, also fetches all configs in the params_map.
   * @param maxParamsPerBatch split requests into batches of this max number of params
   * @param delayBetweenBatchesMs delay between batch requests
   * @param client MobileConfig client
   * @param queryMetadataContext metadata passed to MobileConfig with the query.
   * @return true iff one or more values changed in-memory, else false
   */
  boolean fetchConfigs(
      final Set<String> configsToFetch,
      final boolean fetchConfigWide,
      final long maxParamsPerBatch,
      final long delayBetweenBatchesMs,
      final MobileConfigBaseClient client,
      final Map<String, String> queryMetadataContext) {
    // Check that all the requested configs are defined in the params_map asset.
    Set<String> invalidConfigs = new HashSet<String>();
    // Unknown config names are only reported; they stay in the set and are still passed to
    // getParamsToFetch.
    for (String configName : configsToFetch) {
      if (!mParamsMap.hasConfig(configName)) {
        invalidConfigs.add(configName);
      }
    }
    if (!invalidConfigs.isEmpty()) {
      String errorMessage =
          "Configs not found in params_map asset [" + String.join(",", invalidConfigs) + "]";
      DeviceConfigTelemetryLogger.logInternalError(mContext, errorMessage);
    }
    if (fetchConfigWide) {
      // This adds to the caller's set itself, so it must be mutable, and the size logged later
      // counts the added names as well.
      configsToFetch.addAll(mParamsMap.getConfigNames());
    }
    final ArrayList<Set<String>> paramBatches = getParamsToFetch(configsToFetch, maxParamsPerBatch);
    // Happens, for example, when the set is empty and fetchConfigWide is false; no request is sent
    // and no duration is logged.
    if (paramBatches.isEmpty()) {
      return false; // skip extra log statements about fetching
    }

    // Counts query strings after each batch's set has merged duplicates, so it can be lower than
    // the sum of params per config.
    int numParamsToFetch = 0;
    for (Set<String> paramBatch : paramBatches) {
      numParamsToFetch += paramBatch.size();
    }
    BLog.d(
        TAG,
        "Fetching %d params in %d batches",
        numParamsToFetch,
        paramBatches.size());
    // elapsedRealtime is monotonic, so the measured duration includes the sleeps between batches
    // and is not affected by wall-clock changes.
    long startRealTime = SystemClock.elapsedRealtime();

    boolean anyValueChanged = false;
    boolean anyServerParamChanged = false;
    int idx = 0;
    for (Set<String> paramBatch : paramBatches) {
      final Pair<Boolean, Boolean> fetchConfigParamsResult =
          fetchConfigParams(paramBatch, client, queryMetadataContext);
      // Flags are ORed across batches, so one change in any batch makes the whole call report a
      // change.
      anyValueChanged |= fetchConfigParamsResult.first;
      anyServerParamChanged |= fetchConfigParamsResult.second;

      ++idx;
      // With 3 batches the sleep runs twice, after the first and second batch.
      if (idx < paramBatches.size()) { // no need to sleep the last time
        StaticUtilWrapper.sleep(delayBetweenBatchesMs);
      }
    }

    // Log metrics and inform user about whether restart is required to pick up remaining values.
    long durationMs = SystemClock.elapsedRealtime() - startRealTime;
    // configsToFetch.size() here includes any configs added by fetchConfigWide and any invalid
    // names reported earlier.
    DeviceConfigTelemetryLogger.logClientFetchDuration(
        mContext, durationMs, fetchConfigWide, configsToFetch.size(),
      numParamsToFetch, paramBatches.size());
    // The restart hint depends only on whether a server param changed, while the return value
    // depends on whether any value changed.
    logMessageForMaui("##Maui##: %s: Successfully fetched values. %s",
      mContext.getPackageName(),
      ( anyServerParamChanged ?
          "Restart app to get new values." :
          "Values have been updated. No restart required."));

    return anyValueChanged;
  }

  /** Logs a message as a warning, only in a debug environment. */
  private void logMessageForMaui(final String formatString, final Object... args) {
    // Messages are written at warning level so they show up in debug builds without changing the
    // log filter.
    if (mIsDebugEnvironment) {
      BLog.w(TAG, formatString, args);
    }
  }

  /**
   * Packs configs greedily in the set's iteration order and never splits one config across
   * batches. Example with max 10 and configs of 6, 5 and 3 params: 6 opens a batch; 6+5>10 closes
   * it and 5 starts a new one; 5+3=8 fits, giving batches of 6 and 8.
   */
  private ArrayList<Set<String>> getParamsToFetch(
      final Set<String> configsToFetch, final long maxParamsPerBatch) {
    final ArrayList<Set<String>> paramsToFetch = new ArrayList<Set<String>>();
    Set<String> batchToFetch = new HashSet<>();

    for (final String configName : configsToFetch) {
      final Set<String> paramNames = mParamsMap.getParamNamesFromConfig(configName);

      // If this config will cause us to overflow the batch, then complete this batch here.
      if (!batchToFetch.isEmpty()
          && batchToFetch.size() + paramNames.size() > maxParamsPerBatch) {
        paramsToFetch.add(batchToFetch);
        batchToFetch = new HashSet<String>();
      }

      for (final String paramName : paramNames) {
        final ParamsMapEntry metadata = mParamsMap.getEntry(paramName);
        // Params without a map entry are skipped, so no type or default can be encoded for them.
        if (metadata != null) {
          batchToFetch.add(getParamFetchQuery(paramName, metadata.paramType));
        }
      }
    }
    // Adds the last partly filled batch, which the loop never closes itself.
    if (!batchToFetch.isEmpty()) {
      paramsToFetch.add(batchToFetch);
    }

    return paramsToFetch;
  }

  /**
   * Returns a pair whose first flag is set when any value in this batch changed in memory and
   * whose second is set when any server param changed, both as reported by the typed updaters.
   */
  private Pair<Boolean, Boolean> fetchConfigParams(
      final Set<String> paramNamesToFetch,
      final MobileConfigBaseClient client,
      final Map<String, String> queryMetadataContext) {
    // Fetch from MobileConfig
    final String[] array = new String[paramNamesToFetch.size()];
    paramNamesToFetch.toArray(array);

    // Result keys are the logging keys used for in-memory lookups, while each value's mQueryString
    // is the query string that was sent, default suffix included.
    final Map<String, MobileConfigValueInfo> fetchResult = client.getMultiple(array, queryMetadataContext);

    boolean anyConfigModified = false;
    boolean anyServerParamModified = false;
    final Set<String> fetchedParamNames = new HashSet<String>();
    for (Map.Entry<String, MobileConfigValueInfo> entry : fetchResult.entrySet()) {

      final String loggingKey = entry.getKey();

      final MobileConfigValueInfo valueInfo = entry.getValue();
      final String paramName = valueInfo.mQueryString;
      // Query strings that were not part of this batch are not counted, so they cannot hide a
      // missing param in the completeness check below.
      if (paramNamesToFetch.contains(paramName)) {
        fetchedParamNames.add(paramName);
      }
      // Ensure we got a valid result back
      final Object value = valueInfo.mValue;
      final String loggingId = valueInfo.mLoggingId;
      final boolean isSessionless = valueInfo.mIsSessionless;
      final MobileConfigValueSource valueSource = valueInfo.mValueSourceData.mValueSource;
      final long serverEvaluationTimestampSeconds =
          valueInfo.mValueSourceData.mServerEvaluationTimestamp;

      // A null value still counted as fetched above, so it is reported here and not again in the
      // missing-params log.
      if (value == null) {
        DeviceConfigTelemetryLogger.logMissingParamFromServiceFetch(
            mContext,
            "ConfigParam fetched a null. Skipping.",
            loggingKey);
        continue;
      }

      // Values from a source that must not update the device cache are logged with their details
      // and left out of memory state.
      if (!StorageValidationUtil.shouldUpdateDeviceConfigCache(valueSource)) {
        DeviceConfigTelemetryLogger.logFetchUnexpectedValueSourceFromMobileConfig(
            mContext,
            loggingKey,
            value.toString(),
            loggingId,
            isSessionless,
            valueSource);
        continue;
      }

      boolean configUpdated = false;
      boolean serverParamUpdated = false;
      // The type codes match those used in getParamFetchQuery: 1 boolean, 2 long, 3 string, 4
      // double.
      switch (valueInfo.mType) {
        case 1: // boolean
          // The comparison runs before the update, so it sees the entry as it was before this
          // fetch.
          logComparisonOfFetchWithInMemoryState(
              loggingKey,
              valueInfo,
              value,
              loggingId,
              isSessionless,
              valueSource,
              serverEvaluationTimestampSeconds,
              mMemoryState.getBooleanValueSupplier().getValueInfo(loggingKey));

          // The cast assumes the runtime type of mValue matches mType; the updater's first flag
          // marks an in-memory change and its second a server param change.
          final Pair<Boolean, Boolean> booleanUpdateResult =
              mMemoryState
                  .getBooleanValueUpdater()
                  .update(
                      MemoryStateValueUpdater.UpdateFlow.FETCH,
                      loggingKey,
                      (Boolean) value,
                      loggingId,
                      serverEvaluationTimestampSeconds,
                      valueSource,
                      mUpdatedValueConsumers.getBooleanConsumer());
          configUpdated |= booleanUpdateResult.first;
          serverParamUpdated |= booleanUpdateResult.second;

          break;

        case 2: // long
          logComparisonOfFetchWithInMemoryState(
              loggingKey,
              valueInfo,
              value,
              loggingId,
              isSessionless,
              valueSource,
              serverEvaluationTimestampSeconds,
              mMemoryState.getLongValueSupplier().getValueInfo(loggingKey));

          final Pair<Boolean, Boolean> longUpdateResult =
              mMemoryState
                  .getLongValueUpdater()
                  .update(
                      MemoryStateValueUpdater.UpdateFlow.FETCH,
                      loggingKey,
                      (Long) value,
                      loggingId,
                      serverEvaluationTimestampSeconds,
                      valueSource,
                      mUpdatedValueConsumers.getLongConsumer());
          configUpdated |= longUpdateResult.first;
          serverParamUpdated |= longUpdateResult.second;
          break;

        case 3: // string
          logComparisonOfFetchWithInMemoryState(
              loggingKey,
              valueInfo,
              value,
              loggingId,
              isSessionless,
              valueSource,
              serverEvaluationTimestampSeconds,
              mMemoryState.getStringValueSupplier().getValueInfo(loggingKey));

          final Pair<Boolean, Boolean> stringUpdateResult =
              mMemoryState
                  .getStringValueUpdater()
                  .update(
                      MemoryStateValueUpdater.UpdateFlow.FETCH,
                      loggingKey,
                      (String) value,
                      loggingId,
                      serverEvaluationTimestampSeconds,
                      valueSource,
                      mUpdatedValueConsumers.getStringConsumer());
          configUpdated |= stringUpdateResult.first;
          serverParamUpdated |= stringUpdateResult.second;
          break;

        case 4: // double
          logComparisonOfFetchWithInMemoryState(
              loggingKey,
              valueInfo,
              value,
              loggingId,
              isSessionless,
              valueSource,
              serverEvaluationTimestampSeconds,
              mMemoryState.getDoubleValueSupplier().getValueInfo(loggingKey));

          final Pair<Boolean, Boolean> doubleUpdateResult =
              mMemoryState
                  .getDoubleValueUpdater()
                  .update(
                      MemoryStateValueUpdater.UpdateFlow.FETCH,
                      loggingKey,
                      (Double) value,
                      loggingId,
                      serverEvaluationTimestampSeconds,
                      valueSource,
                      mUpdatedValueConsumers.getDoubleConsumer());
          configUpdated |= doubleUpdateResult.first;
          serverParamUpdated |= doubleUpdateResult.second;
          break;

        // An unknown type is logged and nothing is stored, so it never sets either change flag.
        default:
          DeviceConfigTelemetryLogger.logUnknownMCType(mContext, valueInfo.mType);
          break;
      }

      anyConfigModified |= configUpdated;
      anyServerParamModified |= serverParamUpdated;
    }

    // Check all params were fetched, if applicable
    if (paramNamesToFetch.size() != fetchedParamNames.size()) {
      // When nothing came back, only the count is logged; otherwise the missing query strings are
      // listed.
      if (fetchedParamNames.isEmpty()) {
        DeviceConfigTelemetryLogger.logMissingParamFromServiceFetch(
            mContext,
            StringFormatUtil.formatStrLocaleSafe(
                "Could not fetch any of %d config params", paramNamesToFetch.size()),
            /* loggingKey= */ null);
      } else {
        final Set<String> missingParams = new HashSet<>(paramNamesToFetch);
        missingParams.removeAll(fetchedParamNames);
        DeviceConfigTelemetryLogger.logMissingParamFromServiceFetch(
            mContext,
            "Could not fetch the following config params",
            TextUtils.join(", ", missingParams));
      }
    }

    return Pair.create(anyConfigModified, anyServerParamModified);
  }

  /**
   * Builds "name:default" when a default is known, e.g. a long default of 5 gives "name:5" and a
   * double default of 0.5 gives "name:0.5"; an unknown type or an empty string default leaves just
   * the param name.
   */
  private String getParamFetchQuery(final String paramName, final int mcType) {
    String defaultValStr = "";
    switch (mcType) {
      case 1: // boolean
        defaultValStr = Boolean.toString(mParamsMap.getBooleanDefault(paramName, mContext));
        break;
      case 2: // long
        defaultValStr = Long.toString(mParamsMap.getLongDefault(paramName, mContext));
        break;
      case 4: // double
        defaultValStr = Double.toString(mParamsMap.getDoubleDefault(paramName, mContext));
        break;
      case 3: // string
        defaultValStr = mParamsMap.getStringDefault(paramName, mContext);
        break;
      default:
        DeviceConfigTelemetryLogger.logUnknownMCType(mContext, mcType);
        break;
    }
    return (defaultValStr.isEmpty()) ? paramName : paramName + ':' + defaultValStr;
  }

  /**
   * Logs differences between the value fetched from MobileConfig service and what was stored
   * in-memory prior.
   */
  private <Type> void logComparisonOfFetchWithInMemoryState(
      final String clientConfigParamName,
      final MobileConfigValueInfo mcValueInfo,
      final Object newValue,
      @Nullable final String newLoggingId,
      final boolean isSessionless,
      final MobileConfigValueSource valueSource,
      final long serverEvaluationTimestampSecondsUtc,
      @Nullable final ValueInfo<Type> inMemoryEntry) {
    // Runs three independent checks on one fetched value, each logging on its own. The
    // value-change check is skipped when the new logging id is null; the stale-value and
    // sessionless checks are skipped when there is no in-memory entry.
    final String existingLoggingId = inMemoryEntry != null ? inMemoryEntry.getLoggingId() : null;

    // Log mismatch between new fetched value and in-memory state.
    if (newLoggingId != null
        && DeviceConfigClientUtil.valueInfoIsDifferent(inMemoryEntry, newValue, newLoggingId)) {
      DeviceConfigTelemetryLogger.logFetchConfigParamFromMobileConfig(
          mContext,
          clientConfigParamName,
          DeviceConfigClientUtil.getStringValue(inMemoryEntry),
          newValue.toString(),
          existingLoggingId,
          newLoggingId,
          isSessionless,
          valueSource,
          serverEvaluationTimestampSecondsUtc);
    }

    // Log mismatch between new fetched value and what was last returned through the client.
    if (inMemoryEntry != null
        && DeviceConfigClientUtil.valueInfoIsDifferentFromReturnedAndSerializationValue(
            inMemoryEntry, newValue, newLoggingId)) {
      // Reports that a value the client already returned no longer matches the server, as judged
      // by the helper in DeviceConfigClientUtil.
      ClientTelemetryHelper.logReturnedValueWentStale(
          mContext,
          clientConfigParamName,
          inMemoryEntry,
          mcValueInfo);
    }

    // Check for in-memory fetched sessionless state mismatch.
    if (inMemoryEntry != null && inMemoryEntry.isSessionless() != isSessionless) {
      // The fetched flag is embedded in the message, e.g. a fetched true against an in-memory
      // false reads "Fetched sessionless value of 'true' ...".
      DeviceConfigTelemetryLogger.logInternalParamError(
          mContext,
          "Fetched sessionless value of '" + isSessionless + "' does not match in-memory state.",
          clientConfigParamName);
    }
  }

  /**
   * Can be called at any time, and only calls to logMessageForMaui made after it see the new
   * value.
   */
  void setIsDebugEnvironment(final boolean isDebugEnvironment) {
    mIsDebugEnvironment = isDebugEnvironment;
  }
}
