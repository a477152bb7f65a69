/*
 * Covers the config client's jobs end to end. These are a values push from ConfigServiceStandIn or
 * a DC_SET_CLIENT_VALUES broadcast into deviceconfig_cache_v2.txt, the debug broadcasts that print
 * or export state under device_config_debug, and the caller API with overrides, server-value
 * futures, subscribe callbacks, needle checks and change-safety logging. Each test starts from a
 * new Device process. Most either run pending work with Device.run or await a condition with a
 * timeout before checking files, logs or reported telemetry. Cache lines are compared as text,
 * header line first.
 */
package com.lorletix.deviceconfigclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.mobileconfig.factory.MobileConfigValueSource;
import com.facebook.mobileconfigservice.serviceconstants.MobileConfigDebugCommands;
import com.lorletix.deviceconfigclient.shared.Constants;
import com.lorletix.deviceconfigclient.shared.StorageInternalRepresentation;
import com.lorletix.deviceconfigclient.shared.StorageParam;
import com.lorletix.deviceconfigclient.shared.ValuePropagationMechanism;
import com.lorletix.os.AnalyticsEvent;
import com.lorletix.os.UnifiedTelemetryLogger;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import standin.device.ConfigServiceStandIn;
import standin.device.Device;

/** The config client's jobs: the service push, the debug commands and the API for callers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigClientJobsTest {
  private static final String SYNC_PERIOD = "hzos_system_sessionless:osconfig_sync_period_hours";
  private static final String KILL_DELAY = "hzos_system_sessionless:osconfig_retry_kill_delay_secs";
  private static final String UPLOAD = "oculus_telemetry_sessionless:upload_interval_secs";
  private static final String SAMPLE_FLAG = "aosp_system_native:sample_flag";

  @Rule public final TemporaryFolder mFolder = new TemporaryFolder();

  @Before
  public void newDevice() throws Exception {
    Device.newProcess();
  }

  private static DeviceConfigClient.AsyncWorkManager workManager(DeviceConfigClient client)
      throws Exception {
    // mAsyncWorkManager is private, so reflection reads it to hand ChangeSafetyTestLogging the
    // client's own work manager.
    Field field = DeviceConfigClient.class.getDeclaredField("mAsyncWorkManager");
    field.setAccessible(true);
    return (DeviceConfigClient.AsyncWorkManager) field.get(client);
  }

  private ConfigServiceStandIn installService(String... lines) throws Exception {
    File values = mFolder.newFile();
    Files.write(values.toPath(), List.of(lines));
    return ConfigServiceStandIn.install(Device.app(), values);
  }

  private static File file(String path) {
    return new File(Device.app().getFilesDir(), path);
  }

  private static List<String> cache() throws Exception {
    return Files.readAllLines(file("deviceconfig_cache_v2.txt").toPath());
  }

  private static String logs(String tag) {
    // Joins all messages for one tag with newlines, so a test can search them with contains.
    return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.joining("\n"));
  }

  private static Bundle extras(String... amBroadcast) {
    return Device.parseAmBroadcast(amBroadcast).getExtras();
  }

  @Test
  public void pushLandsInCacheWithOldParamsKeptAndNextClientReturnsIt() throws Exception {
    // The cache already holds UPLOAD, a param the service does not send, so the test can check
    // that a push keeps it.
    Files.write(file("deviceconfig_cache_v2.txt").toPath(), List.of("v0,v2", UPLOAD + ",7,1,1,2,900"));
    // push(null) sends the values without extras, and Device.run then runs the work that stores
    // them.
    installService(SYNC_PERIOD + "=6", SAMPLE_FLAG + "=true").push(null);
    Device.run();

    // The pushed line carries the logging id that ConfigServiceStandIn.loggingId derives from the
    // name and value.
    String logged = SYNC_PERIOD + "," + ConfigServiceStandIn.loggingId(SYNC_PERIOD, "6") + ",";
    assertTrue(cache().toString(),
        cache().stream().anyMatch(l -> l.startsWith(logged) && l.endsWith(",1,4,6")));
    assertTrue(cache().toString(), cache().contains(UPLOAD + ",7,1,1,2,900"));
    DeviceConfigClient client = DeviceConfigHolder.getInstanceWithoutAutoSubscribe(Device.app());
    assertEquals(6L, client.getLong(SYNC_PERIOD));
    assertTrue(client.getBoolean(SAMPLE_FLAG));
    // A new client reads pushed and kept values alike from the cache.
    assertEquals(900L, client.getLong(UPLOAD));
  }

  @Test
  public void automationPushDropsSkippedSourcesKeepsSchemaDefaultAndNotesTestExecution()
      throws Exception {
    StorageInternalRepresentation pushed = new StorageInternalRepresentation();
    pushed.ParamsMapVersion = "v1";
    // Source i goes with name i: SERVER for the sync period, DEFAULT__MISSING_SERVER_VALUE for the
    // sample flag and DEFAULT__SERVER_RETURNED_NULL for the kill delay, each with value "7" and
    // timestamp 5.
    MobileConfigValueSource[] sources = {MobileConfigValueSource.SERVER,
        MobileConfigValueSource.DEFAULT__MISSING_SERVER_VALUE,
        MobileConfigValueSource.DEFAULT__SERVER_RETURNED_NULL};
    String[] names = {SYNC_PERIOD, SAMPLE_FLAG, KILL_DELAY};
    for (int i = 0; i < names.length; i++) {
      pushed.Params.add(new StorageParam(names[i], "7", "id" + i, 5, sources[i], ValuePropagationMechanism.UNKNOWN));
    }
    Device.app().sendBroadcast(new Intent("oculus.intent.action.DC_SET_CLIENT_VALUES")
        .putExtras(extras("--ez", "atm", "true", "--es", "te", "run-1")).putExtra("ir", pushed));
    Device.run();

    // The header takes the pushed version v1. The sample flag is dropped for its
    // missing-server-value source, and the kill delay keeps its line but gets the schema-default
    // marker instead of 7.
    assertEquals(List.of("v1,v2", SYNC_PERIOD + ",id0,5,1,4,7",
        KILL_DELAY + ",id2,5,3,4,__USE__SCHEMA__DEFAULT__"), cache());
    // The "te" value names a marker file under device_config_debug/e2e_test_executions.
    assertTrue(file("device_config_debug/e2e_test_executions/run-1").exists());
    // The marker resolves to the params map default of 10, not the pushed 7.
    assertEquals(10L, DeviceConfigHolder.getInstanceWithoutAutoSubscribe(Device.app()).getLong(KILL_DELAY));
  }

  @Test
  public void pushWhileClientInUseIsRefusedUnlessEmergency() throws Exception {
    ConfigServiceStandIn service = installService(SYNC_PERIOD + "=6");
    // A client is created before the push, so the push arrives while the client is in use.
    DeviceConfigHolder.getInstanceWithoutAutoSubscribe(Device.app());
    service.push(null);
    Device.run();
    // The refused push writes no cache, logs "Client is in use" and reports
    // receive_configs_from_service as unsuccessful.
    assertFalse(file("deviceconfig_cache_v2.txt").exists());
    assertTrue(logs("DeviceConfigClientReceiver").contains("Client is in use"));
    AnalyticsEvent event = UnifiedTelemetryLogger.REPORTED_EVENTS.stream()
        .filter(e -> "receive_configs_from_service".equals(e.getExtras().getString("sub_event")))
        .findFirst().get();
    assertFalse(event.getExtras().getBoolean("is_successful"));

    // With "ep" true the push is accepted even though the client is in use, and its cache line
    // ends in ",1,5,6" instead of the ",1,4,6" of a normal push.
    service.push(extras("--ez", "ep", "true"));
    Device.run();
    assertTrue(cache().toString(), cache().get(1).endsWith(",1,5,6"));
  }

  @Test
  public void debugCommandsPrintAndExportWhatTheyName() throws Exception {
    installService(SYNC_PERIOD + "=6").push(null);
    Device.run();
    // Each debug command is a broadcast carrying its param in "config_param". PREDICT prints the
    // value the next get returns, TROUBLESHOOT prints the logging id and source, and an unknown
    // name prints a not-found line.
    Device.broadcast(Device.parseAmBroadcast("-a", "oculus.intent.action.DC_CLIENT_PREDICT",
        "--es", "config_param", SYNC_PERIOD));
    Device.broadcast(Device.parseAmBroadcast("-a", "oculus.intent.action.DC_CLIENT_TROUBLESHOOT",
        "--es", "config_param", SYNC_PERIOD));
    Device.broadcast(Device.parseAmBroadcast("-a", "oculus.intent.action.DC_CLIENT_PREDICT",
        "--es", "config_param", "nope:nothing"));
    Device.broadcast(Device.parseAmBroadcast("-a", "oculus.intent.action.DC_EXPORT_CLIENT_CACHE"));
    // Reads the param once through a client before the history and access-log exports that follow.
    DeviceConfigHolder.getInstance(Device.app()).getLong(SYNC_PERIOD);
    // "export" true with "file_name" writes the history to device_config_debug/history.txt, whose
    // first line is "dc_dump:v1".
    Device.broadcast(Device.parseAmBroadcast("-a", "oculus.intent.action.DC_CLIENT_HISTORY",
        "--ez", "export", "true", "--es", "file_name", "history.txt"));
    Device.broadcast(Device.parseAmBroadcast("-a", "oculus.intent.action.DC_EXPORT_CLIENT_ACCESS_LOG"));

    String printed = logs("DeviceConfigClientDebugHelper");
    assertTrue(printed, printed.contains("The next GET API will return 6"));
    assertTrue(printed, printed.contains("LoggingId: " + ConfigServiceStandIn.loggingId(SYNC_PERIOD, "6")));
    assertTrue(printed, printed.contains("MobileConfigValueSource: SERVER"));
    assertTrue(printed, printed.contains("Param nope:nothing is not found."));
    // The cache export is JSON that maps the param name to its value.
    assertTrue(Files.readString(file("device_config_debug/device_config_debug_values.txt").toPath())
        .contains("\"" + SYNC_PERIOD + "\":6"));
    assertEquals(List.of("dc_dump:v1", SYNC_PERIOD + ":6"),
        Files.readAllLines(file("device_config_debug/history.txt").toPath()));
    assertTrue(Files.readString(file("device_config_debug/device_config_client_access_log.json").toPath())
        .contains(SYNC_PERIOD));
  }

  @Test
  public void accessLogStaysOffOnUserBuilds() throws Exception {
    // On a "user" build type, the access-log export writes no file.
    ShadowBuild.setType("user");
    Device.broadcast(Device.parseAmBroadcast("-a", "oculus.intent.action.DC_EXPORT_CLIENT_ACCESS_LOG"));
    assertFalse(file("device_config_debug/device_config_client_access_log.json").exists());
  }

  @Test
  public void overrideReachesOnTheFlyCallbackAndPendingGetServerLong() throws Exception {
    installService(SYNC_PERIOD + "=4");
    List<String> changes = new ArrayList<>();
    DeviceConfigClient client = DeviceConfigHolder.getInstance(Device.app(), new DeviceConfigCallback() {
      @Override
      protected ParamChangedResult onParamChanged(String name, Object oldValue, Object newValue) {
        changes.add(name + ":" + oldValue + "->" + newValue);
        return ParamChangedResult.UpdateNow;
      }
    });
    // Waiting for the full cache update first means the gets below see synced values.
    assertTrue(Device.await(() -> client.getFullStorageCacheUpdateSignal().isDone(), 10_000));
    assertEquals(4L, client.getLong(SYNC_PERIOD));
    // getLongWithoutExposure returns the params map default 10, since the service has no value for
    // the kill delay.
    assertEquals(10L, (long) client.getLongWithoutExposure(KILL_DELAY).getValue());
    // The frozen default is no server value: the future waits for one.
    MDCFuture<Long> future = client.getServerLong(
        KILL_DELAY, MDCGetPolicy.withNoTimeout(MDCGetPolicy.Mode.ANY_SERVER_VALUE_OK));
    // With no timeout and ANY_SERVER_VALUE_OK, the future stays pending until a value other than
    // the default arrives.
    assertFalse(future.isDone());

    // The debug override sets 30 for the kill delay. This completes the pending future, fires
    // onParamChanged with the old and new values, and becomes what getLong returns.
    client.debugOnlySetOverriddenParams(
        Map.of(KILL_DELAY, DebugOnlyValueInfo.Builder.createDebugOnlyValueInfo()
            .setConfigParamName(KILL_DELAY).setOverriddenValue(30L).build()),
        Constants.DebugCommand.FETCH_ALL_PARAMS, Constants.DebugToolSource.COMMAND_LINE);
    assertTrue(Device.await(future::isDone, 10_000));
    assertEquals(30L, (long) future.get());
    assertEquals(List.of(KILL_DELAY + ":10->30"), changes);
    assertEquals(30L, client.getLong(KILL_DELAY));
    assertEquals(30L, client.debugOnlyFetchAllParams(Constants.DebugToolSource.COMMAND_LINE).stream()
        .filter(info -> KILL_DELAY.equals(info.mConfigParamName)).findFirst().get().mOverriddenValue);
    // The forced fetch command reports its result as the string "success".
    assertEquals("success", client.debugOnlyHandleCommand(
        MobileConfigDebugCommands.FORCE_MC_FETCH, Constants.DebugToolSource.COMMAND_LINE));
  }

  @Test
  public void callbackSubscribingAfterResetHearsOfTheNextSuccess() {
    // The loop runs reset, then setSubscribeCalled, then the main callback's onSuccess, twice
    // over. The result shows that after a reset the newly set callback is reached once and the
    // earlier one is not reached again.
    SubscribeState state = new SubscribeState();
    List<String> heard = new ArrayList<>();
    for (String name : List.of("first", "second")) {
      state.reset();
      state.setSubscribeCalled(new DeviceConfigCallback() {
        @Override
        protected void onSuccess() {
          heard.add(name);
        }
      });
      state.getMainCallback().onSuccess();
    }
    assertEquals(List.of("first", "second"), heard);
  }

  @Test
  public void needleCheckAndChangeSafetyLoggingFindTheirParams() throws Exception {
    String needle = "mdcc_needle_check:";
    // Supplies a value of each type for every param the needle check reads, plus the change-safety
    // flag set to true.
    installService(needle + "boolean_1=true", needle + "boolean_1_false=false", needle + "long_1=1",
        needle + "double_1=0.1", needle + "string_1=some string 1",
        "oculus_shared_deviceconfig_sessionless:should_log_change_safety_test_event_v2=true");
    DeviceConfigClient client = DeviceConfigHolder.getInstance(Device.app());
    assertTrue(Device.await(() -> client.getFullStorageCacheUpdateSignal().isDone(), 10_000));

    // A passing ON_INIT needle check leaves the passed_needle_check_before marker file.
    new NeedleCheck(Device.app(), client, NeedleCheck.NeedleCheckType.ON_INIT).run();
    assertTrue(file("passed_needle_check_before").exists());
    // Change-safety logging runs on the client's own work manager and reports
    // oculus_mobile_os_change_safety_test through UnifiedTelemetryLogger within 5 s.
    new ChangeSafetyTestLogging(Device.app(), workManager(client), client).run();
    assertTrue(Device.await(() -> UnifiedTelemetryLogger.REPORTED_EVENTS.stream()
        .anyMatch(e -> e.getName().equals("oculus_mobile_os_change_safety_test")), 5_000));
  }
}
