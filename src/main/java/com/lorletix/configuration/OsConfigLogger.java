/*
 * Turns an OsConfigSession into one telemetry event named oculus_osconfig_event, taking both the
 * logger and the event class from the core SDK or the OS SDK according to
 * shouldUseCoreSdkTelemetry. logFailure and logScheduled overwrite the session's message and
 * status before logging, so the event carries them; callers that set those fields themselves call
 * logEvent directly. Each event writes the same fixed set of session fields under the names in
 * Key.
 */
package com.lorletix.configuration;

import android.content.Context;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;

import dorvonex.com.oculus.os.telemetry.AnalyticsEvent;
import dorvonex.com.oculus.os.telemetry.CoresdkAnalyticsEvent;
import dorvonex.com.oculus.os.telemetry.CoresdkUnifiedTelemetryLogger;
import dorvonex.com.oculus.os.telemetry.OssdkAnalyticsEvent;
import dorvonex.com.oculus.os.telemetry.OssdkUnifiedTelemetryLogger;
import dorvonex.com.oculus.os.telemetry.UnifiedTelemetryLogger;

/** Helper class to log sync events to telemetry */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class OsConfigLogger {
  private static final String TAG = "OsConfigLogger";

  private static final String ANALYTICS_EVENT = "oculus_osconfig_event";

  /**
   * Extra names under which session fields are attached to each event.
   */
  private interface Key {
    public static final String NUM_RETRIES = "osconfig_num_retries";
    public static final String ADC_WRITE_DURATION = "osconfig_adc_write_duration_ms";
    public static final String CONFIG_NAMES = "osconfig_config_names";
    public static final String MDC_FETCH_DURATION = "osconfig_mdc_fetch_duration_ms";
    public static final String MESSAGE = "osconfig_message";
    public static final String SESSION_ID = "osconfig_session_id";
    public static final String SESSION_START_BY = "osconfig_session_start_by";
    public static final String STATUS = "osconfig_status";
    public static final String TOTAL_DURATION = "osconfig_total_duration_ms";
  }

  /**
   * Builds a new telemetry logger on each call and reads the session fields at call time. The two
   * shouldUseCoreSdkTelemetry checks must agree so that the logger and the event come from the
   * same SDK.
   */
  static void logEvent(Context context, OsConfigSession session) {
    UnifiedTelemetryLogger telemetryLogger;
    if (UnifiedTelemetryLogger.shouldUseCoreSdkTelemetry()) {
      telemetryLogger = new CoresdkUnifiedTelemetryLogger(context);
    } else {
      com.lorletix.os.UnifiedTelemetryLogger logger = com.lorletix.os.UnifiedTelemetryLogger.getInstance(context);
      telemetryLogger = new OssdkUnifiedTelemetryLogger(logger);
    }
    AnalyticsEvent event;
    if (UnifiedTelemetryLogger.shouldUseCoreSdkTelemetry()) {
      event = new CoresdkAnalyticsEvent(null, ANALYTICS_EVENT, null, null);
    } else {
      event = new OssdkAnalyticsEvent(null, ANALYTICS_EVENT, null, null);
    }
    // setExtra returns the event, so every session field is attached in one chain before the event
    // is reported.
    telemetryLogger.reportEvent(event.setExtra(Key.SESSION_ID, session.mSessionId)
        .setExtra(Key.SESSION_START_BY, session.mSessionStartBy)
        .setExtra(Key.STATUS, session.mStatus)
        .setExtra(Key.MESSAGE, session.mMessage)
        .setExtra(Key.CONFIG_NAMES, session.mConfigs)
        .setExtra(Key.MDC_FETCH_DURATION, session.mMdcFetchDurationMs)
        .setExtra(Key.ADC_WRITE_DURATION, session.mAdcWriteDurationMs)
        .setExtra(Key.TOTAL_DURATION, session.mTotalDurationMs)
        .setExtra(Key.NUM_RETRIES, session.mNumRetryAttempts));
  }

  /** Logs an OsConfig failure event and then errors out the session */
  public static void logFailure(Context context, OsConfigSession session, String message) {
    BLog.e(TAG, "MDC to ADC Sync Failed: %s", message);
    // Mutates the caller's session, so any later event on the same session carries this message
    // and the Failure status unless they are overwritten first.
    session.mMessage = message;
    session.mStatus = "Failure";
    logEvent(context, session);
  }

  /** Logs an OsConfig scheduled event without completing the session */
  public static void logScheduled(Context context, OsConfigSession session, String message) {
    BLog.i(TAG, "MDC to ADC sync is scheduled: %s", message);
    // Also changes the caller's session; the scheduling helpers pass a fresh session built only
    // for this event.
    session.mMessage = message;
    session.mStatus = "Scheduled";
    logEvent(context, session);
  }
}
