/*
 * Checks what DeviceConfigTelemetryLogger reports into UnifiedTelemetryLogger.REPORTED_EVENTS.
 * Each test starts with Device.newProcess(), calls the logger, then reads the one event recorded
 * through onlyEvent(). The logger's settings are static, so tearDown resets them and clears the
 * events to keep one test from affecting the next.
 */
package com.lorletix.deviceconfigclient.shared.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.PersistableBundle;

import com.lorletix.os.AnalyticsEvent;
import com.lorletix.os.UnifiedTelemetryLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.Device;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTelemetryLoggerTest {

  private final Context mContext = RuntimeEnvironment.getApplication();

  @Before
  public void newProcess() throws Exception {
    // Drops the process-wide singletons and the telemetry reported by the previous test.
    Device.newProcess();
  }

  @After
  public void tearDown() {
    // These setters change static state that outlives a test, so each is put back here.
    DeviceConfigTelemetryLogger.setErrorLogSamplingRate(1.0);
    DeviceConfigTelemetryLogger.setProcessName(null);
    DeviceConfigTelemetryLogger.setOtaVersion(0);
    UnifiedTelemetryLogger.REPORTED_EVENTS.clear();
  }

  @Test
  public void logInternalError_reportsEventWithProcessNameAndOtaVersion() {
    DeviceConfigTelemetryLogger.setProcessName("com.example:worker");
    DeviceConfigTelemetryLogger.setOtaVersion(7);

    DeviceConfigTelemetryLogger.logInternalError(mContext, "x");

    PersistableBundle extras = onlyEvent().getExtras();
    assertEquals("internal_error", extras.getString("sub_event"));
    assertEquals("x", extras.getString("error_msg"));
    assertEquals("com.example:worker", extras.getString("process_name"));
    // The OTA version set above is reported under the key react_bundle_version.
    assertEquals(7, extras.getInt("react_bundle_version"));
  }

  @Test
  public void logEmergencyPushPreReboot_reportsServiceEvent() {
    DeviceConfigTelemetryLogger.logEmergencyPushPreReboot(mContext, 1000L, 1250L);

    PersistableBundle extras = onlyEvent().getExtras();
    assertEquals("emergency_push_pre_reboot", extras.getString("sub_event"));
    assertTrue(extras.getBoolean("is_service_event"));
    assertEquals(1000L, extras.getLong("start_timestamp"));
    // The duration is the end minus the start: 1250 - 1000 = 250.
    assertEquals(250L, extras.getLong("duration"));
  }

  @Test
  public void zeroErrorRate_suppressesErrorsButNotEmergencyPushEvents() {
    // A rate of 0 must stop error events but let emergency push events through.
    DeviceConfigTelemetryLogger.setErrorLogSamplingRate(0);

    DeviceConfigTelemetryLogger.logInternalError(mContext, "x");
    DeviceConfigTelemetryLogger.logGetValueFailure(
        mContext, ValueType.BOOLEAN, "ns:p", new IllegalStateException("y"));
    DeviceConfigTelemetryLogger.logEmergencyPushRebootFailure(
        mContext, 1000L, 1250L, new IllegalStateException("z"));

    // onlyEvent() requires exactly one event, so this passes only if both error calls reported
    // nothing.
    assertEquals(
        "emergency_push_reboot_failure", onlyEvent().getExtras().getString("sub_event"));
  }

  private static AnalyticsEvent onlyEvent() {
    // Fails when no event or more than one event was reported.
    assertEquals(1, UnifiedTelemetryLogger.REPORTED_EVENTS.size());
    AnalyticsEvent event = UnifiedTelemetryLogger.REPORTED_EVENTS.get(0);
    assertEquals("oculus_device_config_event", event.getName());
    return event;
  }
}
