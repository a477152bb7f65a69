/*
 * Turns values the client hands out into sampled telemetry events. Each public method builds a
 * DeviceConfigClientEvent with a sampling rate taken from DeviceConfigTelemetryLogger and fills
 * and logs it only when shouldLog() says so. The three GET_NEW_VALUE paths share
 * newGetNewValueEvent and setValue, so they log the same fields. The MDC-future path also adds the
 * get policy and completion latency as debug JSON. The stale path takes its old fields from the
 * returned ValueInfo and its new fields from the fetched MobileConfigValueInfo.
 */
package com.lorletix.deviceconfigclient;

import android.content.Context;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfigservice.client.base.MobileConfigValueInfo;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigClientEvent;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigClientSubEvent;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;
import com.lorletix.deviceconfigclient.shared.logging.ValueType;

import javax.annotation.Nullable;

/**
 * Telemetry of values handed to the client's callers: the first return of each value
 * (GET_NEW_VALUE) and a fetched value that differs from the one already returned
 * (RETURNED_VALUE_WENT_STALE).
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
class ClientTelemetryHelper {
  static <T> void logGetNewValue(
      Context context,
      ValueType valueType,
      String paramName,
      ValueLoggingIdPair<T> value,
      boolean sessionless,
      long durationMs,
      long durationMicros) {
    // The returned event already carries the type and param name when it is going to be logged.
    DeviceConfigClientEvent event = newGetNewValueEvent(context, valueType, paramName);
    // Checked again here so that setValue's String.valueOf and enum name calls are skipped for
    // events that are not logged.
    if (event.shouldLog()) {
      setValue(event, value, sessionless, durationMs, durationMicros).log();
    }
  }

  static <T> void logGetNewValueForServiceIPC(
      Context context,
      ValueType valueType,
      String paramName,
      ValueInfo<T> valueInfo,
      long durationMs,
      long durationMicros) {
    // Logs the pair the ValueInfo would return next, with the ValueInfo's own sessionless flag, so
    // the IPC path logs the same fields as logGetNewValue.
    logGetNewValue(
        context,
        valueType,
        paramName,
        valueInfo.getPairToReturn(),
        valueInfo.isSessionless(),
        durationMs,
        durationMicros);
  }

  static <T> void logMDCFutureGetNewValue(
      Context context,
      ValueType valueType,
      String paramName,
      ValueLoggingIdPair<T> value,
      boolean sessionless,
      long durationMs,
      long durationMicros,
      @Nullable Long completionDurationMs,
      @Nullable Long completionDurationMicros,
      MDCGetPolicy policy) {
    DeviceConfigClientEvent event = newGetNewValueEvent(context, valueType, paramName);
    if (event.shouldLog()) {
      // The completion latencies are passed as they are, so a future that has not completed still
      // logs its policy mode and timeout.
      setValue(event, value, sessionless, durationMs, durationMicros)
          .setDebugOnlyJson(
              DeviceConfigTelemetryLogger.details(
                  "policy_mode", policy.getMode().toString(),
                  "policy_timeout_ms", policy.getTimeoutInMs(),
                  "completion_latency", completionDurationMs,
                  "completion_latency_micros", completionDurationMicros))
          .log();
    }
  }

  static <T> void logReturnedValueWentStale(
      Context context,
      String paramName,
      ValueInfo<T> returnedValue,
      MobileConfigValueInfo fetchedValue) {
    // Uses the freshness sampling rate, not the success rate used for GET_NEW_VALUE, so stale
    // events are sampled separately.
    DeviceConfigClientEvent event =
        new DeviceConfigClientEvent(
            context,
            (float) DeviceConfigTelemetryLogger.getFreshnessLogSamplingRate(),
            DeviceConfigClientSubEvent.RETURNED_VALUE_WENT_STALE);
    if (event.shouldLog()) {
      // String.valueOf turns a null value into "null". Unlike setValue, no source, propagation
      // mechanism or latency is set here.
      event
          .setParamName(paramName)
          .setOldValue(String.valueOf(returnedValue.getValueOnly()))
          .setOldLoggingId(returnedValue.getLoggingId())
          .setValue(String.valueOf(fetchedValue.mValue))
          .setLoggingId(fetchedValue.mLoggingId)
          .setSessionless(fetchedValue.mIsSessionless)
          .setValueSource(fetchedValue.mValueSourceData.mValueSource.name())
          .setServerEvalTimestamp(fetchedValue.mValueSourceData.mServerEvaluationTimestamp)
          .log();
    }
  }

  private static DeviceConfigClientEvent newGetNewValueEvent(
      Context context, ValueType valueType, String paramName) {
    DeviceConfigClientEvent event =
        new DeviceConfigClientEvent(
            context,
            (float) DeviceConfigTelemetryLogger.getSuccessLogSamplingRate(),
            DeviceConfigClientSubEvent.GET_NEW_VALUE);
    // Type and param name are set only on an event that will be logged; a skipped event goes back
    // unfilled.
    return event.shouldLog() ? event.setParam(valueType, paramName) : event;
  }

  private static <T> DeviceConfigClientEvent setValue(
      DeviceConfigClientEvent event,
      ValueLoggingIdPair<T> value,
      boolean sessionless,
      long durationMs,
      long durationMicros) {
    // Both latency fields come from the caller, one in milliseconds and one in microseconds, and
    // are not derived from each other.
    return event
        .setValue(String.valueOf(value.getValue()))
        .setLoggingId(value.getLoggingId())
        .setSessionless(sessionless)
        .setSource(value.getSource().name())
        .setValueSource(value.getMobileConfigValueSource().name())
        .setValuePropagationMechanism(value.getValuePropagationMechanism())
        .setServerEvalTimestamp(value.getServerEvalTimestamp())
        .setLatency(durationMs)
        .setLatencyMicroSeconds(durationMicros);
  }
}
