/*
 * Drives each OsConfig job end to end. An intent built from am-broadcast style arguments goes to
 * the app's receivers, which schedule WorkManager work whose worker reads values from
 * ConfigServiceStandIn and writes them into DeviceConfig. Each test starts from a fresh Device
 * process with system permissions, and most install the service with one four-line values file.
 * Results are read back from DeviceConfig and from the sync events reported through
 * TelemetryManager, whose osconfig_status field ("Scheduled", "Success", "Retry", "Failure",
 * "Paused") tells the stages apart. Tests use deliver when they want only the broadcast handled,
 * and Device.broadcast or Device.run when they want the scheduled work done.
 */
package com.lorletix.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.DeviceConfig;

import androidx.work.WorkInfo;

import horizonos.os.telemetry.TelemetryManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.device.ConfigServiceStandIn;
import standin.device.Device;

/** The app's jobs, each from a broadcast to its receivers, through WorkManager and the worker. */
@RunWith(RobolectricTestRunner.class)
public class OsConfigJobsTest {

  @Rule public final TemporaryFolder mFolder = new TemporaryFolder();

  @Before
  public void newDevice() throws Exception {
    Device.newProcess();
    Device.grantSystemPermissions();
  }

  private ConfigServiceStandIn installService() throws Exception {
    File values = mFolder.newFile("values.txt");
    // Each line is namespace:name=value. The namespaces let tests tell the on-the-fly ones
    // (hzos_system_sessionless, oculus_telemetry_sessionless) from aosp_system_native, which only
    // a force sync writes.
    Files.write(values.toPath(), List.of(
        "hzos_system_sessionless:osconfig_sync_period_hours=4",
        "aosp_system_native:sample_flag=true",
        "oculus_shared_vision:passthrough_enabled=true",
        "oculus_telemetry_sessionless:upload_interval_secs=900"));
    return ConfigServiceStandIn.install(Device.app(), values);
  }

  private static Intent intent(String... amBroadcast) {
    // Turns arguments in the form taken by "am broadcast" (-a action, --es string, --ez boolean,
    // --el long extra) into an Intent.
    return Device.parseAmBroadcast(amBroadcast);
  }

  /** Delivers the broadcast without running the work it schedules. */
  private static void deliver(Intent intent) {
    Device.app().sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The app's sync events (core-SDK telemetry), as their extras. */
  private static List<PersistableBundle> syncEvents(String status) {
    List<PersistableBundle> events = new ArrayList<>();
    // REPORTED_EVENTS collects every reported payload, and the OsConfig fields sit in a nested
    // bundle under "oculus_osconfig_event".
    for (PersistableBundle event : TelemetryManager.REPORTED_EVENTS) {
      PersistableBundle extras = event.getPersistableBundle("oculus_osconfig_event");
      // Calling equals on the non-null status leaves out events that have no status, without a
      // null check.
      if (status.equals(extras.getString("osconfig_status"))) {
        events.add(extras);
      }
    }
    return events;
  }

  private static List<String> startersScheduled() {
    List<String> starters = new ArrayList<>();
    // Gives the starters of the "Scheduled" events in report order, so a test can check both which
    // triggers scheduled a sync and in what order.
    syncEvents("Scheduled").forEach(e -> starters.add(e.getString("osconfig_session_start_by")));
    return starters;
  }

  private static WorkInfo periodicWork() {
    for (WorkInfo info : Device.workInfos()) {
      // Finished runs keep their tags, so the state check is what stops a completed or cancelled
      // periodic run from counting.
      if (info.getTags().contains(Device.WORK_NAMES[0]) && !info.getState().isFinished()) {
        return info;
      }
    }
    return null;
  }

  @Test
  public void forceSyncWritesServiceValuesWithLoggingIdsThenKillsTheProcess() throws Exception {
    installService();

    Device.broadcast(intent("-a", "com.lorletix.configuration.FORCE_SYNC"));

    assertEquals("4", DeviceConfig.getProperty("hzos_system_sessionless", "osconfig_sync_period_hours"));
    assertEquals("true", DeviceConfig.getProperty("aosp_system_native", "sample_flag"));
    assertEquals("true", DeviceConfig.getProperty("oculus_shared_vision", "passthrough_enabled"));
    // Each written param also gets its logging id, stored under the namespace prefixed with
    // "metadata_" and the name prefixed with "loggingid_".
    assertNotNull(DeviceConfig.getProperty("metadata_oculus_shared_vision", "loggingid_passthrough_enabled"));
    PersistableBundle success = syncEvents("Success").get(0);
    assertEquals("ForceSync", success.getString("osconfig_session_start_by"));
    assertEquals(0, success.getInt("osconfig_num_retries"));
    assertTrue(Arrays.asList(success.getStringArray("osconfig_config_names")).contains("aosp_system_native"));
    // A successful force sync ends by killing the app's own package, which Device records.
    assertTrue(Device.await(() -> Device.killedPackage() != null, 30_000));
    assertEquals(Device.app().getPackageName(), Device.killedPackage());
    // The kill leaves this test's process running, so the service stops after its attempts.
    assertTrue(Device.await(() -> !syncEvents("Failure").isEmpty(), 45_000));
    assertTrue(syncEvents("Failure").get(0).getString("osconfig_message")
        .startsWith("OsConfigKillService failed to kill the OsConfig process after 4 attempts"));
    // The first started service, the one that kills the process, stops itself once its four
    // attempts are used up.
    assertTrue(shadowOf(Device.STARTED_SERVICES.get(0)).isStoppedBySelf());
  }

  @Test
  public void bootSyncsTwoMinutesLater() throws Exception {
    installService();
    // The uptime is taken before the broadcast, so the later difference measures how far the clock
    // moved until the sync ran.
    long bootTime = SystemClock.uptimeMillis();

    deliver(intent("-a", Intent.ACTION_BOOT_COMPLETED));

    // The boot broadcast only schedules the sync, so no value is written yet.
    assertEquals(List.of("Boot"), startersScheduled());
    assertNull(DeviceConfig.getProperty("aosp_system_native", "sample_flag"));
    Device.run();
    assertEquals("true", DeviceConfig.getProperty("aosp_system_native", "sample_flag"));
    // 120_000 ms is the two-minute delay, and Device.run must advance the clock at least that far
    // before the sync writes.
    assertTrue(SystemClock.uptimeMillis() - bootTime >= 120_000);
  }

  @Test
  public void configUpdateSyncsNowOnlyForEmergencyAutomationOrForcedPropagation() throws Exception {
    installService();
    String update = "oculus.intent.action.ADC_CONFIG_UPDATE";
    // The extras pick the starter: "src" EMERGENCY_PUSH, "atm" true with SET_OVERRIDES, and "fpr"
    // true each give their own starter. A SET_OVERRIDES without "atm" falls back to "MDC
    // Broadcast".
    deliver(intent("-a", update, "--es", "src", "EMERGENCY_PUSH"));
    deliver(intent("-a", update, "--ez", "atm", "true", "--es", "src", "SET_OVERRIDES"));
    deliver(intent("-a", update, "--ez", "fpr", "true"));
    deliver(intent("-a", update, "--es", "src", "SET_OVERRIDES"));

    assertEquals(List.of("EmergencyPush", "AutomationOverride", "ForcePropagate", "MDC Broadcast"),
        startersScheduled());
    assertTrue(Device.await(() -> periodicWork() != null, 5_000));
    long delay = periodicWork().getNextScheduleTimeMillis() - Device.workManagerTime();
    // The periodic run is due about three minutes ahead; the lower bound leaves up to 10 s for
    // time passing between scheduling and this check.
    assertTrue("delay " + delay, delay > 170_000 && delay <= 180_000);
    // Runs the pending work so nothing this test scheduled is left over.
    Device.run();
  }

  @Test
  public void periodicSyncWritesOnlyOnTheFlyParamsWhileForceSyncWritesAll() throws Exception {
    installService();

    // An update with no extras is the "MDC Broadcast" case. Its sync gives values to
    // hzos_system_sessionless and oculus_telemetry_sessionless, while aosp_system_native stays
    // unset.
    Device.broadcast(intent("-a", "oculus.intent.action.ADC_CONFIG_UPDATE"));

    assertEquals("MDC Broadcast", syncEvents("Success").get(0).getString("osconfig_session_start_by"));
    assertEquals("4", DeviceConfig.getProperty("hzos_system_sessionless", "osconfig_sync_period_hours"));
    // osconfig_memory_opt has no line in the service values, so the periodic sync leaves it unset.
    assertNull(DeviceConfig.getProperty("hzos_system_sessionless", "osconfig_memory_opt"));
    assertEquals("900", DeviceConfig.getProperty("oculus_telemetry_sessionless", "upload_interval_secs"));
    assertNull(DeviceConfig.getProperty("aosp_system_native", "sample_flag"));

    Device.broadcast(intent("-a", "com.lorletix.configuration.FORCE_SYNC"));

    assertEquals("true", DeviceConfig.getProperty("aosp_system_native", "sample_flag"));
    // The force sync writes osconfig_memory_opt as "false" even though the service file has no
    // value for it.
    assertEquals("false", DeviceConfig.getProperty("hzos_system_sessionless", "osconfig_memory_opt"));
  }

  @Test
  public void pauseHoldsScheduledSyncsUntilResumeButNotForceSync() throws Exception {
    installService();

    // The pause is stored in DeviceConfig as runtime_native:osconfig_mdc_adc_sync_paused. While it
    // is set, neither the update nor the boot broadcast schedules anything.
    deliver(intent("-a", "com.lorletix.configuration.PAUSE_SYNC"));
    deliver(intent("-a", "oculus.intent.action.ADC_CONFIG_UPDATE"));
    deliver(intent("-a", Intent.ACTION_BOOT_COMPLETED));

    assertEquals("true", DeviceConfig.getProperty("runtime_native", "osconfig_mdc_adc_sync_paused"));
    assertNull(periodicWork());
    assertEquals(List.of(), startersScheduled());

    deliver(intent("-a", "com.lorletix.configuration.RESUME_SYNC"));
    // Resume creates the periodic work again.
    assertNotNull(periodicWork());
    // Paused again through DeviceConfig alone, the periodic run only reports it.
    DeviceConfig.setProperty("runtime_native", "osconfig_mdc_adc_sync_paused", "true", false);
    Device.run();
    // A single "Paused" event and no written value show that the run checked the flag and stopped.
    assertEquals(1, syncEvents("Paused").size());
    assertNull(DeviceConfig.getProperty("aosp_system_native", "sample_flag"));

    Device.broadcast(intent("-a", "com.lorletix.configuration.FORCE_SYNC"));
    // A force sync writes even while the pause flag is set.
    assertEquals("true", DeviceConfig.getProperty("aosp_system_native", "sample_flag"));
  }

  @Test
  public void exposureReachesTheConfigServiceAndAMissingExtraIsOnlyLogged() throws Exception {
    ConfigServiceStandIn service = installService();
    String exposure = "vros.provider.deviceconfig.action.EXPOSURE_START";
    String extra = "vros.provider.deviceconfig.extra.PROPERTY_";

    deliver(intent("-a", exposure, "--es", extra + "NAMESPACE", "oculus_shared_vision",
        "--es", extra + "NAME", "passthrough_enabled"));
    // Without the LOGGINGID extra, the receiver only logs the missing value under its tag.
    assertTrue(ShadowLog.getLogsForTag("OsConfigBroadcastReceiver").stream()
        .anyMatch(log -> log.msg.contains("not possible (got null value)")));

    deliver(intent("-a", exposure, "--es", extra + "NAMESPACE", "oculus_shared_vision",
        "--es", extra + "NAME", "passthrough_enabled", "--es", extra + "LOGGINGID", "4242"));
    // The logging id travels to the service's recorded exposures, and the await gives the
    // asynchronous send up to 20 s.
    assertTrue(Device.await(() -> service.getExposures().toString().contains("4242"), 20_000));
  }

  @Test
  public void emergencyRebootRebootsWithTheReasonOrReportsTheFailure() throws Exception {
    String reboot = "oculus.intent.action.MDC_EMERGENCY_REBOOT";
    PowerManager power = Device.app().getSystemService(PowerManager.class);

    // "err" carries the reason that is passed to PowerManager's reboot.
    deliver(intent("-a", reboot, "--es", "err", "config_push", "--el", "ert", "5"));
    assertEquals(List.of("config_push"), shadowOf(power).getRebootReasons());

    // Without the REBOOT permission the second broadcast cannot reboot, so the count stays at the
    // one reboot from before.
    shadowOf(Device.app()).denyPermissions(Manifest.permission.REBOOT);
    deliver(intent("-a", reboot));
    assertEquals(1, shadowOf(power).getTimesRebooted());

    // These events go through UnifiedTelemetryLogger, not TelemetryManager. Across both
    // broadcasts, exactly the two sub-events below are reported, in this order.
    List<String> events = new ArrayList<>();
    com.lorletix.os.UnifiedTelemetryLogger.REPORTED_EVENTS.forEach(
        e -> events.add(e.getExtras().getString("sub_event")));
    assertEquals(List.of("emergency_push_pre_reboot", "emergency_push_reboot_failure"), events);
  }

  @Test
  public void withoutTheConfigServiceForceSyncRetriesThenFails() throws Exception {
    // No service is installed, so every fetch attempt times out.
    Device.broadcast(intent("-a", "com.lorletix.configuration.FORCE_SYNC"));

    // There are three "Retry" events, and the "Failure" that follows reports the same three
    // retries.
    assertEquals(3, syncEvents("Retry").size());
    PersistableBundle failure = syncEvents("Failure").get(0);
    assertEquals(3, failure.getInt("osconfig_num_retries"));
    assertTrue(failure.getString("osconfig_message").startsWith("DeviceConfig fetch timed out"));
  }
}
