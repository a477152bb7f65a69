/*
 * Turns each client event into a DeviceConfigClientEvent. A public log method asks newEvent or
 * newServiceEvent for an event, passing the rate of its kind. If event.shouldLog() keeps it, the
 * method sets its own fields and calls log(); otherwise nothing more is done. The static volatile
 * rates, process name and OTA version are shared by all threads. They are read each time an event
 * is made, so a setter only affects events created after it runs. details builds the debug_only
 * JSON that many events carry.
 */
package com.lorletix.deviceconfigclient.shared.logging;

import android.content.Context;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.factory.MobileConfigValueSource;
import com.lorletix.deviceconfigclient.shared.Constants;
import com.lorletix.deviceconfigclient.shared.ValuePropagationMechanism;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the client's events to the OS telemetry logger as DeviceConfigClientEvents.
 *
 * <p>Each kind is sampled at its own rate: debug, success, error or exposure. The client sets the
 * rates from its internal params; until then every event is kept. Emergency push and change
 * safety test events are never sampled out. Every kept client event carries the process name and
 * OTA version given to this class.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class DeviceConfigTelemetryLogger {

  private static final String TAG = "DeviceConfigTelemetryLogger";

  /**
   * Stored exactly as given, with no range check; newEvent narrows each rate to float before
   * handing it to the event.
   */
  private static volatile double sDebugLogSamplingRate = 1.0;
  private static volatile double sSuccessLogSamplingRate = 1.0;
  private static volatile double sErrorLogSamplingRate = 1.0;
  private static volatile double sExposureLogSamplingRate = 1.0;
  private static volatile double sFreshnessLogSamplingRate = 1.0;

  /**
   * Null until setProcessName is called; addCommonFields then leaves the process name off the
   * event.
   */
  @Nullable private static volatile String sProcessName;
  /**
   * 0 until setOtaVersion is called, and it is still written on every kept event.
   */
  private static volatile int sOtaVersion;

  private DeviceConfigTelemetryLogger() {}

  public static void setProcessName(@Nullable String processName) {
    sProcessName = processName;
  }

  public static void setOtaVersion(int otaVersion) {
    sOtaVersion = otaVersion;
  }

  public static void setDebugLogSamplingRate(double rate) {
    sDebugLogSamplingRate = rate;
  }

  public static void setSuccessLogSamplingRate(double rate) {
    sSuccessLogSamplingRate = rate;
  }

  public static void setErrorLogSamplingRate(double rate) {
    sErrorLogSamplingRate = rate;
  }

  public static void setExposureLogSamplingRate(double rate) {
    sExposureLogSamplingRate = rate;
  }

  public static void setFreshnessLogSamplingRate(double rate) {
    sFreshnessLogSamplingRate = rate;
  }

  public static double getSuccessLogSamplingRate() {
    return sSuccessLogSamplingRate;
  }

  public static double getFreshnessLogSamplingRate() {
    return sFreshnessLogSamplingRate;
  }

  // Client lifecycle and connection

  public static void logClientInstanceCreated(
      Context context,
      long durationMs,
      String memoryStateSourceVersion,
      String configChangeMechanism,
      String getDeviceWaitMode,
      int configCount,
      int paramCount,
      boolean hasAddedParamsMap) {
    // Sampled at the success rate. The memory state source version goes into the source field and
    // the remaining arguments into the debug JSON.
    DeviceConfigClientEvent event =
        newEvent(
            context, sSuccessLogSamplingRate, DeviceConfigClientSubEvent.CLIENT_INSTANCE_CREATED);
    // Setters and JSON building come after the shouldLog check, so an event that is sampled out
    // costs nothing more; every method below follows this pattern.
    if (event.shouldLog()) {
      event
          .setLatency(durationMs)
          .setSource(memoryStateSourceVersion)
          .setDebugOnlyJson(
              details(
                  "config_change_mechanism", configChangeMechanism,
                  "get_device_wait_mode", getDeviceWaitMode,
                  "config_count", configCount,
                  "param_count", paramCount,
                  "has_added_params_map", hasAddedParamsMap))
          .log();
    }
  }

  public static void logClientInstanceShutDown(Context context) {
    DeviceConfigClientEvent event =
        newEvent(
            context, sSuccessLogSamplingRate, DeviceConfigClientSubEvent.CLIENT_INSTANCE_SHUT_DOWN);
    if (event.shouldLog()) {
      event.log();
    }
  }

  public static void logServiceConnected(Context context, long durationMs) {
    DeviceConfigClientEvent event =
        newEvent(context, sSuccessLogSamplingRate, DeviceConfigClientSubEvent.SERVICE_CONNECTED);
    if (event.shouldLog()) {
      event.setLatency(durationMs).log();
    }
  }

  /**
   * The failed count fills the failure count field even on this success event, while the succeeded
   * count only goes into the debug JSON.
   */
  public static void logSubscribeSuccess(
      Context context, int failedCount, int succeededCount, long durationMs) {
    DeviceConfigClientEvent event =
        newEvent(context, sSuccessLogSamplingRate, DeviceConfigClientSubEvent.SUBSCRIBE_SUCCESS);
    if (event.shouldLog()) {
      event
          .setFailureCount(failedCount)
          .setLatency(durationMs)
          .setDebugOnlyJson(details("succeeded_count", succeededCount))
          .log();
    }
  }

  public static void logSubscribeFailure(
      Context context, Throwable t, int failedCount, int succeededCount) {
    // Sampled at the error rate like the String overload below; this one records the Throwable,
    // and the other records only the message.
    DeviceConfigClientEvent event =
        newEvent(context, sErrorLogSamplingRate, DeviceConfigClientSubEvent.SUBSCRIBE_FAILURE);
    if (event.shouldLog()) {
      event
          .setException(t)
          .setFailureCount(failedCount)
          .setDebugOnlyJson(details("succeeded_count", succeededCount))
          .log();
    }
  }

  public static void logSubscribeFailure(
      Context context, String message, int failedCount, int succeededCount) {
    DeviceConfigClientEvent event =
        newEvent(context, sErrorLogSamplingRate, DeviceConfigClientSubEvent.SUBSCRIBE_FAILURE);
    if (event.shouldLog()) {
      event
          .setErrorMessage(message)
          .setFailureCount(failedCount)
          .setDebugOnlyJson(details("succeeded_count", succeededCount))
          .log();
    }
  }

  /**
   * This and every other per-param error method go through logParamError, so they share the error
   * rate and record only the message and the param name.
   */
  public static void logNotSubscribedError(Context context, String message, String paramName) {
    logParamError(context, DeviceConfigClientSubEvent.NOT_SUBSCRIBED, message, paramName);
  }

  public static void logServiceNotConnectedError(
      Context context, String message, String paramName) {
    logParamError(context, DeviceConfigClientSubEvent.SERVICE_NOT_CONNECTED, message, paramName);
  }

  // Internal errors

  public static void logInternalError(Context context, Throwable t) {
    DeviceConfigClientEvent event =
        newEvent(context, sErrorLogSamplingRate, DeviceConfigClientSubEvent.INTERNAL_ERROR);
    if (event.shouldLog()) {
      event.setException(t).log();
    }
  }

  public static void logInternalError(Context context, String message) {
    DeviceConfigClientEvent event =
        newEvent(context, sErrorLogSamplingRate, DeviceConfigClientSubEvent.INTERNAL_ERROR);
    if (event.shouldLog()) {
      event.setErrorMessage(message).log();
    }
  }

  public static void logInternalParamError(Context context, String message, String paramName) {
    logParamError(context, DeviceConfigClientSubEvent.INTERNAL_ERROR, message, paramName);
  }

  public static void logUnknownMCType(Context context, int mcType) {
    // Recorded as an INTERNAL_ERROR whose message carries the type number; for example, 7 gives
    // "Unknown MobileConfig param type: 7".
    logInternalError(context, "Unknown MobileConfig param type: " + mcType);
  }

  /**
   * Missing internal params are reported as an error event, the values of the present ones as a
   * debug snapshot.
   */
  public static void logInternalParamsSnapshot(
      Context context, List<String> missingParams, Map<String, String> presentParams) {
    // The missing-params event is made only for a non-empty list. For example, ["a", "b"] gives
    // "Missing internal params: a,b".
    if (!missingParams.isEmpty()) {
      DeviceConfigClientEvent missing =
          newEvent(
              context, sErrorLogSamplingRate, DeviceConfigClientSubEvent.INTERNAL_PARAMS_MISSING);
      if (missing.shouldLog()) {
        missing
            .setErrorMessage("Missing internal params: " + String.join(",", missingParams))
            .log();
      }
    }
    // The snapshot event is sampled on its own at the debug rate and is made even when
    // presentParams is empty or params are missing.
    DeviceConfigClientEvent snapshot =
        newEvent(
            context, sDebugLogSamplingRate, DeviceConfigClientSubEvent.INTERNAL_PARAMS_SNAPSHOT);
    if (snapshot.shouldLog()) {
      snapshot.setDebugOnlyJson(new JSONObject(presentParams)).log();
    }
  }

  // Reading values

  public static void logGetValueFailure(
      Context context, ValueType valueType, String paramName, Exception e) {
    DeviceConfigClientEvent event =
        newEvent(context, sErrorLogSamplingRate, DeviceConfigClientSubEvent.GET_VALUE_FAILURE);
    if (event.shouldLog()) {
      event.setParam(valueType, paramName).setException(e).log();
    }
  }

  /** A get that fell back to the default value, with the policy it was made under. */
  public static void logGetLatestDefaultValue(
      Context context,
      ValueType valueType,
      String paramName,
      String value,
      long durationMs,
      long durationMicros,
      String policyMode,
      @Nullable Integer policyTimeoutMs,
      Throwable t) {
    // Sampled at the error rate. For example, with policyTimeoutMs null the debug JSON holds only
    // policy_mode.
    DeviceConfigClientEvent event =
        newEvent(context, sErrorLogSamplingRate, DeviceConfigClientSubEvent.GET_DEFAULT_VALUE);
    if (event.shouldLog()) {
      event
          .setParam(valueType, paramName)
          .setValue(value)
          .setLatency(durationMs)
          .setLatencyMicroSeconds(durationMicros)
          .setException(t)
          .setDebugOnlyJson(
              details("policy_mode", policyMode, "policy_timeout_ms", policyTimeoutMs))
          .log();
    }
  }

  public static void logUnknownParam(Context context, String message, String paramName) {
    logParamError(context, DeviceConfigClientSubEvent.UNKNOWN_PARAM, message, paramName);
  }

  public static void logIncorrectTypeParam(Context context, String message, String paramName) {
    logParamError(context, DeviceConfigClientSubEvent.INCORRECT_TYPE_PARAM, message, paramName);
  }

  // Params map and defaults

  public static void logIncorrectDefaultValue(Context context, String message, String paramName) {
    logParamError(context, DeviceConfigClientSubEvent.INCORRECT_DEFAULT_VALUE, message, paramName);
  }

  public static void logInvalidDefaultsFileHeader(
      Context context, String message, String fileName) {
    // The message goes to the error message field and the file name into the debug JSON.
    DeviceConfigClientEvent event =
        newEvent(
            context,
            sErrorLogSamplingRate,
            DeviceConfigClientSubEvent.INVALID_DEFAULTS_FILE_HEADER);
    if (event.shouldLog()) {
      event.setErrorMessage(message).setDebugOnlyJson(details("file_name", fileName)).log();
    }
  }

  public static void logMissingDefaultFile(Context context, String message, Exception e) {
    DeviceConfigClientEvent event =
        newEvent(context, sErrorLogSamplingRate, DeviceConfigClientSubEvent.MISSING_DEFAULT_VALUES);
    if (event.shouldLog()) {
      event.setErrorMessage(message).setExceptionStackTraceOnly(e).log();
    }
  }

  public static void logOverlappingDefaultParameters(
      Context context, String paramName, Object baseDefault, Object addedDefault) {
    // The base default is recorded as the old value and the added default as the new value, both
    // through String.valueOf, so a null default appears as "null".
    DeviceConfigClientEvent event =
        newEvent(
            context,
            sErrorLogSamplingRate,
            DeviceConfigClientSubEvent.OVERLAPPING_BASE_AND_ADDED_DEFAULT_PARAMS_ERROR);
    if (event.shouldLog()) {
      event
          .setParamName(paramName)
          .setOldValue(String.valueOf(baseDefault))
          .setValue(String.valueOf(addedDefault))
          .log();
    }
  }

  // Fetching from the config service

  public static void logClientFetchDuration(
      Context context,
      long durationMs,
      boolean fetchConfigWide,
      int configCount,
      int paramCount,
      int batchCount) {
    // Sampled at the success rate; the time goes into the duration field and the fetch shape
    // (config-wide flag and the three counts) into the debug JSON.
    DeviceConfigClientEvent event =
        newEvent(
            context, sSuccessLogSamplingRate, DeviceConfigClientSubEvent.CLIENT_FETCH_DURATION);
    if (event.shouldLog()) {
      event
          .setDuration(durationMs)
          .setDebugOnlyJson(
              details(
                  "fetch_config_wide", fetchConfigWide,
                  "config_count", configCount,
                  "param_count", paramCount,
                  "batch_count", batchCount))
          .log();
    }
  }

  public static void logMissingParamFromServiceFetch(
      Context context, String message, @Nullable String paramNames) {
    DeviceConfigClientEvent event =
        newEvent(
            context,
            sErrorLogSamplingRate,
            DeviceConfigClientSubEvent.MISSING_PARAM_FROM_SERVICE_FETCH);
    // paramNames may be null and is passed on as it is.
    if (event.shouldLog()) {
      event.setErrorMessage(message).setParamName(paramNames).log();
    }
  }

  public static void logFetchUnexpectedValueSourceFromMobileConfig(
      Context context,
      String paramName,
      String value,
      @Nullable String loggingId,
      boolean sessionless,
      MobileConfigValueSource valueSource) {
    DeviceConfigClientEvent event =
        newEvent(
            context,
            sErrorLogSamplingRate,
            DeviceConfigClientSubEvent.FETCH_UNEXPECTED_VALUE_SOURCE_FROM_MOBILE_CONFIG);
    // Only the enum name of the value source is recorded, not its numeric code.
    if (event.shouldLog()) {
      event
          .setParamName(paramName)
          .setValue(value)
          .setLoggingId(loggingId)
          .setSessionless(sessionless)
          .setValueSource(valueSource.name())
          .log();
    }
  }

  /** A fetched value or logging id that differs from the in-memory one. */
  public static void logFetchConfigParamFromMobileConfig(
      Context context,
      String paramName,
      @Nullable String oldValue,
      String value,
      @Nullable String oldLoggingId,
      String loggingId,
      boolean sessionless,
      MobileConfigValueSource valueSource,
      long serverEvalTimestamp) {
    // Sampled at the debug rate; the propagation mechanism is always FETCH here, whatever the
    // value source.
    DeviceConfigClientEvent event =
        newEvent(
            context,
            sDebugLogSamplingRate,
            DeviceConfigClientSubEvent.FETCH_CONFIG_PARAM_FROM_MOBILE_CONFIG);
    if (event.shouldLog()) {
      event
          .setParamName(paramName)
          .setOldValue(oldValue)
          .setValue(value)
          .setOldLoggingId(oldLoggingId)
          .setLoggingId(loggingId)
          .setSessionless(sessionless)
          .setValueSource(valueSource.name())
          .setServerEvalTimestamp(serverEvalTimestamp)
          .setValuePropagationMechanism(ValuePropagationMechanism.FETCH)
          .log();
    }
  }

  // Service pushes

  public static void logClientProcessesServicePush(
      Context context,
      long servicePushId,
      long startTime,
      long durationMs,
      boolean didWriteStorage,
      boolean isEmergencyPush,
      boolean isInAutomation,
      @Nullable String testExecutionUuid,
      String errors) {
    // The rate depends on the outcome: the success rate when storage was written and the error
    // rate otherwise, so failed pushes are sampled like errors.
    DeviceConfigClientEvent event =
        newEvent(
            context,
            didWriteStorage ? sSuccessLogSamplingRate : sErrorLogSamplingRate,
            DeviceConfigClientSubEvent.RECEIVE_CONFIGS_FROM_SERVICE);
    if (event.shouldLog()) {
      event
          .setServicePushId(servicePushId)
          .setStartTime(startTime)
          .setDuration(durationMs)
          .setIsSuccessful(didWriteStorage)
          .setValuePropagationMechanism(pushMechanism(isEmergencyPush))
          .setInAutomation(isInAutomation)
          .setErrorMessage(errors.isEmpty() ? null : errors)
          .setDebugOnlyJson(details("test_execution_uuid", testExecutionUuid))
          .log();
    }
  }

  /** A param that the push left out and that the client keeps from its cache. */
  public static void logParamMissingFromServiceSidePush(
      Context context,
      String paramName,
      String value,
      @Nullable String loggingId,
      boolean sessionless,
      long serverEvalTimestamp,
      long servicePushId,
      boolean isEmergencyPush) {
    DeviceConfigClientEvent event =
        newEvent(
            context,
            sErrorLogSamplingRate,
            DeviceConfigClientSubEvent.PARAM_MISSING_FROM_SERVICE_SIDE_PUSH);
    if (event.shouldLog()) {
      // Marks the push as EMERGENCY_PUSH or SERVICE_PUSH through pushMechanism, as the push
      // processing event does.
      event
          .setParamName(paramName)
          .setValue(value)
          .setLoggingId(loggingId)
          .setSessionless(sessionless)
          .setServerEvalTimestamp(serverEvalTimestamp)
          .setServicePushId(servicePushId)
          .setValuePropagationMechanism(pushMechanism(isEmergencyPush))
          .log();
    }
  }

  // Exposures

  public static void logSendExposure(
      Context context,
      String paramName,
      String value,
      @Nullable String loggingId,
      boolean sessionless) {
    // Sampled at the exposure rate, like both MobileConfig exposure-call events below.
    DeviceConfigClientEvent event =
        newEvent(context, sExposureLogSamplingRate, DeviceConfigClientSubEvent.SEND_EXPOSURE);
    if (event.shouldLog()) {
      event
          .setParamName(paramName)
          .setValue(value)
          .setLoggingId(loggingId)
          .setSessionless(sessionless)
          .log();
    }
  }

  public static void logCallMobileConfigToLogExposure(
      Context context, String loggingId, boolean sessionless) {
    DeviceConfigClientEvent event =
        newEvent(
            context,
            sExposureLogSamplingRate,
            DeviceConfigClientSubEvent.CALL_MOBILE_CONFIG_TO_LOG_EXPOSURE);
    if (event.shouldLog()) {
      event.setLoggingId(loggingId).setSessionless(sessionless).log();
    }
  }

  /** The ids carry their own "sv:"/"sl:" prefixes and are logged joined by commas. */
  public static void logCallMobileConfigToLogMultipleExposures(
      Context context, String[] loggingIds) {
    // Uses the same sub-event as the single-id variant but sets no sessionless flag. For example,
    // {"sv:1", "sl:2"} is logged as "sv:1,sl:2".
    DeviceConfigClientEvent event =
        newEvent(
            context,
            sExposureLogSamplingRate,
            DeviceConfigClientSubEvent.CALL_MOBILE_CONFIG_TO_LOG_EXPOSURE);
    if (event.shouldLog()) {
      event.setLoggingId(String.join(",", loggingIds)).log();
    }
  }

  // Config service client and disk cache

  public static void logMobileConfigClientError(Context context, Exception e, String operation) {
    DeviceConfigClientEvent event =
        newEvent(
            context, sErrorLogSamplingRate, DeviceConfigClientSubEvent.MOBILE_CONFIG_CLIENT_ERROR);
    if (event.shouldLog()) {
      // The message is the operation, a colon and the exception message; for example, "fetch" and
      // "timeout" give "fetch: timeout", and a null exception message gives "fetch: null".
      event
          .setErrorMessage(operation + ": " + e.getMessage())
          .setExceptionStackTraceOnly(e)
          .log();
    }
  }

  public static void logMobileConfigClientError(Context context, String operation) {
    DeviceConfigClientEvent event =
        newEvent(
            context, sErrorLogSamplingRate, DeviceConfigClientSubEvent.MOBILE_CONFIG_CLIENT_ERROR);
    if (event.shouldLog()) {
      event.setErrorMessage(operation).log();
    }
  }

  public static void logFailureToReadCache(Context context, Exception e) {
    DeviceConfigClientEvent event =
        newEvent(context, sErrorLogSamplingRate, DeviceConfigClientSubEvent.FAILURE_TO_READ_CACHE);
    if (event.shouldLog()) {
      event.setException(e).log();
    }
  }

  public static void logFailureToWriteCache(Context context, Exception e) {
    DeviceConfigClientEvent event =
        newEvent(context, sErrorLogSamplingRate, DeviceConfigClientSubEvent.FAILURE_TO_WRITE_CACHE);
    if (event.shouldLog()) {
      event.setException(e).log();
    }
  }

  public static void logCacheSize(Context context, int cacheSize, int measurementDelayMs) {
    // Sampled at the debug rate; both numbers go only into the debug JSON.
    DeviceConfigClientEvent event =
        newEvent(context, sDebugLogSamplingRate, DeviceConfigClientSubEvent.CACHE_SIZE);
    if (event.shouldLog()) {
      event
          .setDebugOnlyJson(
              details("cache_size", cacheSize, "measurement_delay_ms", measurementDelayMs))
          .log();
    }
  }

  // Checks and tools

  public static void logClientNeedleCheckError(
      Context context, String versionCode, String needleCheckType, String errorDetails) {
    DeviceConfigClientEvent event =
        newEvent(
            context, sErrorLogSamplingRate, DeviceConfigClientSubEvent.CLIENT_NEEDLE_CHECK_ERROR);
    if (event.shouldLog()) {
      // The error details become the error message, while the version code and check type go into
      // the debug JSON.
      event
          .setErrorMessage(errorDetails)
          .setDebugOnlyJson(
              details("version_code", versionCode, "needle_check_type", needleCheckType))
          .log();
    }
  }

  /** Not sampled: the change safety test params decide whether this event is logged at all. */
  public static void logChangeSafetyTestEvent(
      Context context,
      boolean immediately,
      List<DeviceConfigClientEvent.ChangeSafetyTestEvent.Metadata> metadata) {
    // Built at rate 1.0 and bypasses newEvent, so this event never gets the process name or OTA
    // version. The immediately flag is passed straight to log.
    new DeviceConfigClientEvent.ChangeSafetyTestEvent(context, 1.0f)
        .setMetadata(metadata)
        .log(immediately);
  }

  public static void logDebuggingToolUsage(
      Context context,
      Constants.DebugToolSource source,
      Constants.DebugCommand command,
      @Nullable String params) {
    DeviceConfigClientEvent event =
        newEvent(context, sDebugLogSamplingRate, DeviceConfigClientSubEvent.DEBUG_TOOLING_USAGE);
    if (event.shouldLog()) {
      // The tool source name fills the source field, while the command name and params go into the
      // debug JSON; null params are dropped from it.
      event
          .setSource(source.name())
          .setDebugOnlyJson(details("command", command.name(), "params", params))
          .log();
    }
  }

  // Emergency push reboot (from the app), never sampled out

  public static void logEmergencyPushPreReboot(
      Context context, long emergencyRebootTime, long nowElapsedRealtime) {
    // Uses a service sub-event at rate 1.0 through newServiceEvent.
    DeviceConfigClientEvent event =
        newServiceEvent(context, DeviceConfigServiceSubEvent.EMERGENCY_PUSH_PRE_REBOOT);
    if (event.shouldLog()) {
      event
          .setStartTime(emergencyRebootTime)
          .setDuration(nowElapsedRealtime - emergencyRebootTime)
          .log();
    }
  }

  public static void logEmergencyPushRebootFailure(
      Context context, long emergencyRebootTime, long nowElapsedRealtime, Exception e) {
    DeviceConfigClientEvent event =
        newServiceEvent(context, DeviceConfigServiceSubEvent.EMERGENCY_PUSH_REBOOT_FAILURE);
    if (event.shouldLog()) {
      event
          .setStartTime(emergencyRebootTime)
          .setDuration(nowElapsedRealtime - emergencyRebootTime)
          .setException(e)
          .log();
    }
  }

  // Helpers

  private static void logParamError(
      Context context, DeviceConfigClientSubEvent subEvent, String message, String paramName) {
    // Every per-param error is sampled at the error rate, whatever its sub-event.
    DeviceConfigClientEvent event = newEvent(context, sErrorLogSamplingRate, subEvent);
    if (event.shouldLog()) {
      event.setErrorMessage(message).setParamName(paramName).log();
    }
  }

  /** The sampling decision is made here; only kept events get the common fields. */
  private static DeviceConfigClientEvent newEvent(
      Context context, double samplingRate, DeviceConfigClientSubEvent subEvent) {
    // Callers check shouldLog again after this returns, so they depend on the event giving the
    // same answer both times. Otherwise a logged event could lack the common fields.
    DeviceConfigClientEvent event =
        new DeviceConfigClientEvent(context, (float) samplingRate, subEvent);
    return event.shouldLog() ? addCommonFields(event) : event;
  }

  private static DeviceConfigClientEvent newServiceEvent(
      Context context, DeviceConfigServiceSubEvent subEvent) {
    // Service sub-events go through a separate constructor with a fixed rate of 1.0, so they are
    // never sampled out.
    DeviceConfigClientEvent event = new DeviceConfigClientEvent(context, 1.0f, subEvent);
    return event.shouldLog() ? addCommonFields(event) : event;
  }

  private static DeviceConfigClientEvent addCommonFields(DeviceConfigClientEvent event) {
    // The volatile field is copied once, so the null check and the setter see the same value even
    // if setProcessName runs at the same time.
    String processName = sProcessName;
    if (processName != null) {
      event.setProcessName(processName);
    }
    return event.setOtaVersion(sOtaVersion);
  }

  private static ValuePropagationMechanism pushMechanism(boolean isEmergencyPush) {
    // true maps to EMERGENCY_PUSH and false to SERVICE_PUSH.
    return isEmergencyPush
        ? ValuePropagationMechanism.EMERGENCY_PUSH
        : ValuePropagationMechanism.SERVICE_PUSH;
  }

  /** Builds the debug_only JSON from key/value pairs; null values are left out. */
  public static JSONObject details(Object... keysAndValues) {
    JSONObject json = new JSONObject();
    try {
      // Arguments must come in key/value pairs with String keys. An odd count makes
      // keysAndValues[i + 1] go out of bounds, and a non-String key fails the cast; neither is
      // caught here.
      for (int i = 0; i < keysAndValues.length; i += 2) {
        json.put((String) keysAndValues[i], keysAndValues[i + 1]);
      }
    } catch (JSONException e) {
      // A JSONException, such as org.json's rejection of a NaN or infinite number, stops the loop.
      // The JSON is still returned with the pairs added before the failing one.
      BLog.e(TAG, e, "Failed to build event details");
    }
    return json;
  }
}
