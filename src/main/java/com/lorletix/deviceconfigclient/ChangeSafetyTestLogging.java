/*
 * Checks a set of MDC parameters 15 seconds after schedule is called and, if any of them ask for
 * it, logs change safety test events. The session and sessionless parameters are collected into
 * two separate metadata lists. EventLogger.scheduleLog then schedules at most one EventLogger per
 * non-empty list, each with its own delay and low-latency flag read from the client. Every
 * EventLogger hands its list to DeviceConfigTelemetryLogger. Both workers extend AsyncWorker, so a
 * failure in either one is logged rather than thrown.
 */
package com.lorletix.deviceconfigclient;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.facebook.infer.annotation.Nullsafe;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigClientEvent;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DeviceConfigNonDcSymbolInput")
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ChangeSafetyTestLogging extends AsyncWorker {
  /**
   * MDC param that allows clients to indicate that they want to log change safety test events.
   */
  private static final String SHOULD_LOG_CHANGE_SAFETY_TEST_EVENT_PARAM =
      "oculus_shared_deviceconfig:should_log_change_safety_test_event_v2";

  /**
   * MDC param carrying the change safety test event log rate. A positive value is attached to the
   * event metadata.
   */
  private static final String CHANGE_SAFETY_TEST_EVENT_LOG_RATE_PARAM =
      "oculus_shared_deviceconfig:change_safety_test_event_log_rate_v2";

  /**
   * Read only when session metadata exists, and used as the scheduling delay in milliseconds for
   * that EventLogger.
   */
  private static final String CHANGE_SAFETY_TEST_EVENT_LOG_DELAY_MILLIS_PARAM =
      "oculus_shared_deviceconfig:change_safety_test_event_log_delay_millis_v2";

  /**
   * Passed through to the telemetry logger for the session event.
   */
  private static final String LOG_CHANGE_SAFETY_TEST_EVENT_WITH_LOW_LATENCY_PARAM =
      "oculus_shared_deviceconfig:log_change_safety_test_event_with_low_latency_v2";

  /**
   * MDC param that allows clients to indicate that they want to log sessionless change safety test
   * events.
   */
  private static final String SHOULD_LOG_CHANGE_SAFETY_TEST_EVENT_PARAM_SESSIONLESS =
      "oculus_shared_deviceconfig_sessionless:should_log_change_safety_test_event_v2";

  /**
   * Delay in milliseconds for the sessionless EventLogger. There is no sessionless log-rate
   * parameter.
   */
  private static final String CHANGE_SAFETY_TEST_EVENT_LOG_DELAY_MILLIS_PARAM_SESSIONLESS =
      "oculus_shared_deviceconfig_sessionless:change_safety_test_event_log_delay_millis_v2";

  /**
   * Passed through to the telemetry logger for the sessionless event.
   */
  private static final String LOG_CHANGE_SAFETY_TEST_EVENT_WITH_LOW_LATENCY_PARAM_SESSIONLESS =
      "oculus_shared_deviceconfig_sessionless:log_change_safety_test_event_with_low_latency_v2";

  /** Delay before the change safety test params are checked and the event logging is scheduled. */
  private static final Duration CHANGE_SAFETY_TEST_LOGGING_DELAY = Duration.ofSeconds(15);

  /**
   * Holds the same context that is given to the superclass.
   */
  private final Context mContext;
  private final DeviceConfigClient.AsyncWorkManager mAsyncWorkManager;
  private final DeviceConfigClient mClient;

  static void schedule(
      Context context, DeviceConfigClient.AsyncWorkManager workManager, DeviceConfigClient client) {
    // Schedules the check to run after 15000 ms.
    workManager.schedule(
        new ChangeSafetyTestLogging(context, workManager, client),
        CHANGE_SAFETY_TEST_LOGGING_DELAY.toMillis());
  }

  @VisibleForTesting
  ChangeSafetyTestLogging(
      Context context, DeviceConfigClient.AsyncWorkManager workManager, DeviceConfigClient client) {
    super(context);
    mContext = context;
    mAsyncWorkManager = workManager;
    mClient = client;
  }

  @Override
  void doWork() {
    scheduleLogTestEvent();
  }

  private void scheduleLogTestEvent() {
    List<DeviceConfigClientEvent.ChangeSafetyTestEvent.Metadata> metadata = new ArrayList<>();
    List<DeviceConfigClientEvent.ChangeSafetyTestEvent.Metadata> sessionlessMetadata =
        new ArrayList<>();

    // A true flag adds an entry that records only the parameter name.
    if (mClient.getBoolean(SHOULD_LOG_CHANGE_SAFETY_TEST_EVENT_PARAM)) {
      metadata.add(
          new DeviceConfigClientEvent.ChangeSafetyTestEvent.Metadata(
              SHOULD_LOG_CHANGE_SAFETY_TEST_EVENT_PARAM));
    }

    double logRate = mClient.getDouble(CHANGE_SAFETY_TEST_EVENT_LOG_RATE_PARAM);
    // Zero or negative rates are left out. A positive rate alone is enough to schedule the session
    // event: with the flag false and a rate of 0.5, the list still has one entry.
    if (logRate > 0.0) {
      metadata.add(
          new DeviceConfigClientEvent.ChangeSafetyTestEvent.Metadata(
              CHANGE_SAFETY_TEST_EVENT_LOG_RATE_PARAM, logRate));
    }

    // The sessionless group has only this flag, so its list holds at most one entry.
    if (mClient.getBoolean(SHOULD_LOG_CHANGE_SAFETY_TEST_EVENT_PARAM_SESSIONLESS)) {
      sessionlessMetadata.add(
          new DeviceConfigClientEvent.ChangeSafetyTestEvent.Metadata(
              SHOULD_LOG_CHANGE_SAFETY_TEST_EVENT_PARAM_SESSIONLESS));
    }

    // Nothing is scheduled when neither group has metadata.
    if (!sessionlessMetadata.isEmpty() || !metadata.isEmpty()) {
      EventLogger.scheduleLog(
          mContext, mAsyncWorkManager, mClient, metadata, sessionlessMetadata);
    }
  }

  @VisibleForTesting
  static class EventLogger extends AsyncWorker {
    private final Context mContext;
    private final boolean mUseLowLatency;
    private final List<DeviceConfigClientEvent.ChangeSafetyTestEvent.Metadata> mEventMetadata;

    static void scheduleLog(
        Context context,
        DeviceConfigClient.AsyncWorkManager workManager,
        DeviceConfigClient client,
        List<DeviceConfigClientEvent.ChangeSafetyTestEvent.Metadata> metadata,
        List<DeviceConfigClientEvent.ChangeSafetyTestEvent.Metadata> sessionlessMetadata) {
      // Each non-empty group gets its own worker, so up to two events can be scheduled. Delay and
      // latency are read at scheduling time, not when the event is logged.
      if (!metadata.isEmpty()) {
        final long delayMillis =
            client.getLong(CHANGE_SAFETY_TEST_EVENT_LOG_DELAY_MILLIS_PARAM);
        final boolean useLowLatency =
            client.getBoolean(LOG_CHANGE_SAFETY_TEST_EVENT_WITH_LOW_LATENCY_PARAM);
        workManager.schedule(
            new EventLogger(context, useLowLatency, metadata), delayMillis);
      }
      if (!sessionlessMetadata.isEmpty()) {
        final long delayMillis =
            client.getLong(CHANGE_SAFETY_TEST_EVENT_LOG_DELAY_MILLIS_PARAM_SESSIONLESS);
        final boolean useLowLatency =
            client.getBoolean(LOG_CHANGE_SAFETY_TEST_EVENT_WITH_LOW_LATENCY_PARAM_SESSIONLESS);
        workManager.schedule(
            new EventLogger(context, useLowLatency, sessionlessMetadata), delayMillis);
      }
    }

    @VisibleForTesting
    EventLogger(
        Context context,
        boolean useLowLatency,
        final List<DeviceConfigClientEvent.ChangeSafetyTestEvent.Metadata> metadata) {
      super(context);
      mContext = context;
      mUseLowLatency = useLowLatency;
      mEventMetadata = metadata;
    }

    @Override
    void doWork() {
      // Runs after the delay and sends the whole metadata list as one change safety test event.
      DeviceConfigTelemetryLogger.logChangeSafetyTestEvent(
          mContext, mUseLowLatency, mEventMetadata);
    }
  }
}
