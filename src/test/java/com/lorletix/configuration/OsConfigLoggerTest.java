/*
 * Checks that OsConfigLogger sends the same session events down one of two telemetry paths, picked
 * by the HorizonOS SDK version system property: at 78 through TelemetryManager, at 77 through
 * UnifiedTelemetryLogger. Both tests log a "Scheduled" then a "Failure" event for one session and
 * compare the extras field by field. Each also checks that the other path received nothing.
 */
package com.lorletix.configuration;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.PersistableBundle;

import com.lorletix.os.UnifiedTelemetryLogger;

import horizonos.os.Build;
import horizonos.os.telemetry.TelemetryManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.Device;

@RunWith(RobolectricTestRunner.class)
public class OsConfigLoggerTest {

  private final Context mContext = RuntimeEnvironment.getApplication();

  @Before
  public void newProcess() throws Exception {
    Device.newProcess();
  }

  @After
  public void tearDown() {
    // The property and both REPORTED_EVENTS lists are static, so they are cleared after each test;
    // otherwise the next test would see this test's version and events.
    System.clearProperty(Build.HorizonOsSdk.VERSION_PROPERTY);
    TelemetryManager.REPORTED_EVENTS.clear();
    UnifiedTelemetryLogger.REPORTED_EVENTS.clear();
  }

  @Test
  public void coreSdkPath_reportsScheduledAndFailureThroughTelemetryManager() {
    // 78 selects the TelemetryManager path and 77 the UnifiedTelemetryLogger path; the tests pin
    // only these two values.
    System.setProperty(Build.HorizonOsSdk.VERSION_PROPERTY, "78");
    logScheduledThenFailure();

    List<PersistableBundle> events = new ArrayList<>();
    for (PersistableBundle payload : TelemetryManager.REPORTED_EVENTS) {
      // TelemetryManager gets a payload that nests the extras under "oculus_osconfig_event", while
      // UnifiedTelemetryLogger gets them flat, with that name as the event category.
      events.add(payload.getPersistableBundle("oculus_osconfig_event"));
    }
    assertSessionEvents(events);
    assertEquals(0, UnifiedTelemetryLogger.REPORTED_EVENTS.size());
  }

  @Test
  public void olderOsPath_reportsScheduledAndFailureThroughUnifiedTelemetryLogger() {
    System.setProperty(Build.HorizonOsSdk.VERSION_PROPERTY, "77");
    logScheduledThenFailure();

    List<PersistableBundle> events = new ArrayList<>();
    for (com.lorletix.os.AnalyticsEvent event : UnifiedTelemetryLogger.REPORTED_EVENTS) {
      assertEquals("oculus_osconfig_event", event.getCategory());
      events.add(event.getExtras());
    }
    assertSessionEvents(events);
    assertEquals(0, TelemetryManager.REPORTED_EVENTS.size());
  }

  private void logScheduledThenFailure() {
    OsConfigSession session = new OsConfigSession("session-1", "Boot");
    OsConfigLogger.logScheduled(mContext, session, "in 120 s");
    OsConfigLogger.logFailure(mContext, session, "fetch failed");
  }

  private static void assertSessionEvents(List<PersistableBundle> events) {
    // There are exactly two events in call order. The session id and starter come from the
    // OsConfigSession, and the status and message come from each logging call.
    assertEquals(2, events.size());
    assertSessionEvent(events.get(0), "Scheduled", "in 120 s");
    assertSessionEvent(events.get(1), "Failure", "fetch failed");
  }

  private static void assertSessionEvent(PersistableBundle extras, String status, String message) {
    assertEquals("session-1", extras.getString("osconfig_session_id"));
    assertEquals("Boot", extras.getString("osconfig_session_start_by"));
    assertEquals(status, extras.getString("osconfig_status"));
    assertEquals(message, extras.getString("osconfig_message"));
  }
}
