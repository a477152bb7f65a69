/*
 * Builds one sampled analytics event for DeviceConfig through chainable setters. The sampling
 * decision is taken once in the constructor from the underlying event's shouldLog(); only when it
 * passes are the sub-event name, package name, pid and thread id filled in. Setters write extras
 * whatever that decision was, and those taking nullable values skip null. Callers must call
 * shouldLog() before log(), which reports only sampled-in events. StaticsProvider routes event
 * creation, ids and logger lookup, and ChangeSafetyTestEvent is a separate event under its own
 * name with no such gate.
 */
package com.lorletix.deviceconfigclient.shared.logging;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.specifier.UniverseType;
import com.lorletix.deviceconfigclient.shared.ValuePropagationMechanism;
import com.lorletix.os.AnalyticsEvent;
import com.lorletix.os.UnifiedTelemetryLogger;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps AnalyticsEvent to provide a simpler API for building a log event for DeviceConfig.
 *
 * <p>All logs are written to `oculus_device_config_event`
 *
 * <p>***CALL {@link #shouldLog()} EARLY TO PREVENT THE NEED TO BUILD EVENT FIELDS THAT NO ONE WILL
 * KEEP*** (It's a runtime exception to call log() before calling shouldLog() at least once)
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class DeviceConfigClientEvent {

  private static final String TAG = "DeviceConfigClientEvent";
  private static final String ANALYTICS_EVENT_NAME = "oculus_device_config_event";

  private final Context mContext;
  /**
   * Fixed at construction; later calls to shouldLog() cannot change it.
   */
  private final boolean mShouldLog;
  /**
   * Set by shouldLog(); log() throws while it is still false.
   */
  private boolean mShouldLogCalled = false;
  /**
   * Package-visible for tests; every setter writes into it.
   */
  @VisibleForTesting final AnalyticsEvent mEvent;

  /**
   * Client sub-event constructor; when the event is sampled out, no fields are set here and the
   * object carries only the negative decision.
   */
  public DeviceConfigClientEvent(
      Context context, float sampleRate, DeviceConfigClientSubEvent event) {
    mContext = context;
    mEvent = StaticsProvider.createAnalyticsEvent(ANALYTICS_EVENT_NAME, sampleRate);
    mShouldLog = mEvent.shouldLog();
    if (mShouldLog) {
      mEvent.setExtra("sub_event", event.toString().toLowerCase(Locale.US));
      setPackageName();
      setPIDAndSID();
    }
  }

  public DeviceConfigClientEvent(
      Context context, float sampleRate, DeviceConfigServiceSubEvent event) {
    mContext = context;
    mEvent = StaticsProvider.createAnalyticsEvent(ANALYTICS_EVENT_NAME, sampleRate);
    mShouldLog = mEvent.shouldLog();
    if (mShouldLog) {
      mEvent.setExtra("sub_event", event.toString().toLowerCase(Locale.US));
      // Only service events carry this flag; the client constructor leaves it unset.
      mEvent.setExtra("is_service_event", Boolean.TRUE);
      setPackageName();
      setPIDAndSID();
    }
  }

  /**
   * Returns the decision cached at construction, so repeated calls agree; the call itself is what
   * allows log() to proceed.
   */
  public boolean shouldLog() {
    mShouldLogCalled = true;
    return mShouldLog;
  }

  public DeviceConfigClientEvent setSource(final String source) {
    mEvent.setExtra("source", source);
    return this;
  }

  public DeviceConfigClientEvent setLatency(final long latency) {
    mEvent.setExtra("latency", latency);
    return this;
  }

  public DeviceConfigClientEvent setLatencyMicroSeconds(final long latency) {
    mEvent.setExtra("latency_micros", latency);
    return this;
  }

  /**
   * Like the other nullable setters below, a null argument writes nothing, so the key stays absent
   * rather than holding null.
   */
  public DeviceConfigClientEvent setOldLoggingId(@Nullable final String oldLoggingId) {
    if (oldLoggingId != null) {
      mEvent.setExtra("old_logging_id", oldLoggingId);
    }
    return this;
  }

  public DeviceConfigClientEvent setLoggingId(@Nullable final String loggingId) {
    if (loggingId != null) {
      mEvent.setExtra("logging_id", loggingId);
    }
    return this;
  }

  public DeviceConfigClientEvent setSessionless(@Nullable final Boolean sessionless) {
    if (sessionless != null) {
      mEvent.setExtra("sessionless", sessionless);
    }
    return this;
  }

  public DeviceConfigClientEvent setErrorMessage(@Nullable final String errorMessage) {
    if (errorMessage != null) {
      mEvent.setExtra("error_msg", errorMessage);
    }
    return this;
  }

  /**
   * Writes the message only when it is non-null, through setErrorMessage, and always writes the
   * stack frames as one string, e.g. "[A.run(A.java:10), B.main(B.java:3)]".
   */
  public DeviceConfigClientEvent setException(Throwable t) {
    setErrorMessage(t.getMessage());
    mEvent.setExtra("error_stacktrace", Arrays.toString(t.getStackTrace()));
    return this;
  }

  /**
   * Unlike setException, leaves error_msg unset.
   */
  public DeviceConfigClientEvent setExceptionStackTraceOnly(Throwable t) {
    mEvent.setExtra("error_stacktrace", Arrays.toString(t.getStackTrace()));
    return this;
  }

  public DeviceConfigClientEvent setFailureCount(int failureCount) {
    mEvent.setExtra("failure_count", failureCount);
    return this;
  }

  /**
   * Message only: no stack trace, and nothing at all if the throwable's message is null.
   */
  public DeviceConfigClientEvent setExceptionSummary(Throwable throwable) {
    setErrorMessage(throwable.getMessage());
    return this;
  }

  public DeviceConfigClientEvent setParamName(@Nullable final String paramName) {
    if (paramName != null) {
      mEvent.setExtra("param_name", paramName);
    }
    return this;
  }

  /**
   * Writes param_name unconditionally, the same key setParamName fills, and records the value type
   * lowercased in Locale.US.
   */
  public DeviceConfigClientEvent setParam(
      final ValueType valueType, final String paramName) {
    mEvent.setExtra("valueType", valueType.toString().toLowerCase(Locale.US));
    mEvent.setExtra("param_name", paramName);
    return this;
  }

  public DeviceConfigClientEvent setValue(@Nullable final String value) {
    if (value != null) {
      mEvent.setExtra("value", value);
    }
    return this;
  }

  public DeviceConfigClientEvent setOldValue(@Nullable final String oldValue) {
    if (oldValue != null) {
      mEvent.setExtra("old_value", oldValue);
    }
    return this;
  }

  public DeviceConfigClientEvent setValueSource(@Nullable final String source) {
    if (source != null) {
      mEvent.setExtra("value_source", source);
    }
    return this;
  }

  public DeviceConfigClientEvent setValuePropagationMechanism(
      final ValuePropagationMechanism mechanism) {
    // Stores the mechanism's name, e.g. "FETCH", not its integer code.
    mEvent.setExtra("value_propagation_mechanism", mechanism.getName());
    return this;
  }

  public DeviceConfigClientEvent setServerEvalTimestamp(
      @Nullable final Long serverEvalTimestamp) {
    if (serverEvalTimestamp != null) {
      mEvent.setExtra("server_eval_timestamp", serverEvalTimestamp);
    }
    return this;
  }

  public DeviceConfigClientEvent setMobileConfigFetchRetryCount(final int count) {
    mEvent.setExtra("mobile_config_fetch_retry_count", count);
    return this;
  }

  public DeviceConfigClientEvent setIsSuccessful(final boolean successful) {
    mEvent.setExtra("is_successful", successful);
    return this;
  }

  public DeviceConfigClientEvent setDuration(final long duration) {
    mEvent.setExtra("duration", duration);
    return this;
  }

  public DeviceConfigClientEvent setServicePushId(final long id) {
    mEvent.setExtra("service_push_id", id);
    return this;
  }

  public DeviceConfigClientEvent setStartTime(final long startTime) {
    mEvent.setExtra("start_timestamp", startTime);
    return this;
  }

  public DeviceConfigClientEvent setPackageNameTo(final String packageName) {
    mEvent.setExtra("package_name_to", packageName);
    return this;
  }

  public DeviceConfigClientEvent setInAutomation(boolean inAutomation) {
    mEvent.setExtra("in_automation", inAutomation);
    return this;
  }

  public DeviceConfigClientEvent setUniverseType(final UniverseType universeType) {
    // Uses name(), so the constant's declared name is logged whatever toString() returns.
    mEvent.setExtra("universe_type", universeType.name());
    return this;
  }

  public DeviceConfigClientEvent setOtaVersion(final int otaVersion) {
    // The OTA version is stored under the react_bundle_version key.
    mEvent.setExtra("react_bundle_version", otaVersion);
    return this;
  }

  public DeviceConfigClientEvent setProcessName(final String processName) {
    mEvent.setExtra("process_name", processName);
    return this;
  }

  /**
   * Throws if shouldLog() was never called, even for a sampled-out event; otherwise reports only
   * when sampled in, passing false where ChangeSafetyTestEvent.log passes its immediately flag.
   */
  public void log() {
    if (!mShouldLogCalled) {
      throw new RuntimeException(
          "shouldLog() should be called before log() and ideally before setting any other fields on"
              + " the event.");
    }
    if (mShouldLog) {
      StaticsProvider.getUnifiedTelemetryLogger(mContext).reportEvent(mEvent, false);
    }
  }

  /**
   * Catches any failure so construction does not fail on it; if getPid throws, neither value is
   * written, while a throw from getThreadId leaves pid already written.
   */
  private void setPIDAndSID() {
    try {
      int myPid = StaticsProvider.getPid();
      mEvent.setExtra("pid", myPid);
      long tid = StaticsProvider.getThreadId();
      // The thread id goes under the sid key.
      mEvent.setExtra("sid", tid);
    } catch (Exception e) {
      BLog.e(TAG, e, "Failed to set pid or sid.");
    }
  }

  private void setPackageName() {
    String packageName = mContext.getPackageName();
    if (packageName != null) {
      mEvent.setExtra("package_name", packageName);
    }
  }

  public DeviceConfigClientEvent setDebugOnlyJson(final JSONObject debugOnlyJson) {
    // Stored as the JSON's string form, not as nested fields.
    mEvent.setExtra("debug_only", debugOnlyJson.toString());
    return this;
  }

  /**
   * Wraps event creation, process and thread ids, and logger lookup in static methods shared by
   * both event classes.
   */
  @VisibleForTesting
  public static class StaticsProvider {

    static AnalyticsEvent createAnalyticsEvent(String eventName, float samplePercentage) {
      return new AnalyticsEvent(eventName, samplePercentage);
    }

    static int getPid() {
      return android.os.Process.myPid();
    }

    static long getThreadId() {
      // myTid() returns an int, widened to long here.
      return android.os.Process.myTid();
    }

    static UnifiedTelemetryLogger getUnifiedTelemetryLogger(Context context) {
      return UnifiedTelemetryLogger.getInstance(context);
    }
  }

  /**
   * Separate event under its own name: log() calls reportEvent without any shouldLog() check, and
   * a missing package name is logged as an empty string.
   */
  public static class ChangeSafetyTestEvent {

    private static final String EVENT_NAME = "oculus_mobile_os_change_safety_test";

    private final Context mContext;
    private final AnalyticsEvent mEvent;

    public ChangeSafetyTestEvent(Context context, float samplingRate) {
      mContext = context;
      mEvent = StaticsProvider.createAnalyticsEvent(EVENT_NAME, samplingRate);

      String packageName = mContext.getPackageName();
      mEvent.setExtra("package_name", packageName == null ? "" : packageName);
    }

    /**
     * For Metadata("a", 0.5) and Metadata("b") this builds
     * {"events":[{"param":"a","log_rate":0.5},{"param":"b"}]}, omitting log_rate when null; if
     * building fails, e.g. on a NaN rate, the metadata extra is not written and this is still
     * returned.
     */
    public ChangeSafetyTestEvent setMetadata(List<Metadata> metadataList) {
      final JSONObject obj = new JSONObject();
      try {
        final JSONArray metadataArray = new JSONArray();
        for (Metadata metadata : metadataList) {
          final JSONObject eventJson = new JSONObject();
          eventJson.put("param", metadata.getParam());
          if (metadata.getLogRate() != null) {
            eventJson.put("log_rate", metadata.getLogRate());
          }
          metadataArray.put(eventJson);
        }
        obj.put("events", metadataArray);
        mEvent.setExtra("metadata", obj.toString());
      } catch (JSONException e) {
        BLog.e(
            TAG,
            e,
            "setMetadata: exception while constructing json");
      }
      return this;
    }

    /**
     * immediately is passed straight to reportEvent; DeviceConfigClientEvent.log always passes
     * false.
     */
    public void log(boolean immediately) {
      StaticsProvider.getUnifiedTelemetryLogger(mContext).reportEvent(mEvent, immediately);
    }

    /**
     * Immutable pair of a parameter name and an optional log rate, compared by value.
     */
    public static class Metadata {

      private final String mParam;
      @Nullable private final Double mLogRate;

      public Metadata(String param) {
        // Delegates with a null rate, so no log_rate is emitted for this entry.
        this(param,  null);
      }

      public Metadata(String param, @Nullable Double logRate) {
        this.mParam = param;
        this.mLogRate = logRate;
      }

      public String getParam() {
        return mParam;
      }

      @Nullable
      public Double getLogRate() {
        return mLogRate;
      }

      @Override
      public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Metadata metadata = (Metadata) o;
        // Two entries are equal when the names match and the rates are both null or equal;
        // hashCode hashes the same two fields to stay consistent.
        return mParam.equals(metadata.mParam) && Objects.equals(mLogRate, metadata.mLogRate);
      }

      @Override
      public int hashCode() {
        return Arrays.hashCode(new Object[]{mParam, mLogRate});
      }
    }
  }
}
