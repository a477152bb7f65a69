/*
 * Tests the storage side of DeviceConfigClient: the params map and defaults shipped under
 * assets/deviceconfig, and the deviceconfig_cache_v2.txt file read into and written from
 * ConfigMemoryState. The cache text starts with a header line holding the params-map version and
 * "v2". Each following line is one param: name, logging id, timestamp, two numeric fields and the
 * value, with __USE__SCHEMA__DEFAULT__ in place of a value resolving to the schema default. Tests
 * cover a write-then-read round trip, the skipping of malformed lines, and a client built from
 * cache alone that fills absent params from the params map.
 */
package com.lorletix.deviceconfigclient;

import static com.facebook.mobileconfig.factory.MobileConfigValueSource.SERVER;
import static com.facebook.mobileconfig.factory.MobileConfigValueSource.UNKNOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorletix.deviceconfigclient.MemoryStateValueUpdater.UpdateFlow;
import com.lorletix.deviceconfigclient.ota.DeviceConfigNoopOtaHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.Device;

/** The params map and defaults shipped as assets, and the disk cache to memory state and back. */
@RunWith(RobolectricTestRunner.class)
public class ConfigStorageAdapterTest {
  private static final String SYNC_PERIOD = "hzos_system_sessionless:osconfig_sync_period_hours";
  private static final String KILL_DELAY =
      "hzos_system_sessionless:osconfig_retry_kill_delay_secs";
  private static final String MEMORY_OPT = "hzos_system_sessionless:osconfig_memory_opt";
  private static final String SAMPLING_RATE = "hzos_osconfig_sessionless:freshness_sampling_rate";
  private static final String PASSTHROUGH = "oculus_shared_vision:passthrough_enabled";

  private final Application mApp = RuntimeEnvironment.getApplication();
  private ParamsMap mParamsMap;

  @Before
  public void loadParamsMap() throws Exception {
    Device.newProcess();
    // Loaded before every test in a new process, so each test reads the asset afresh.
    mParamsMap =
        ParamsMapLoader.loadParamsMap(
            mApp,
            new MrMobileConfigClient("com.lorletix.horizon", mApp),
            DeviceConfigNoopOtaHelper.INSTANCE);
  }

  @Test
  public void shippedParamsMapParsesWholeWithADefaultForEachParam() throws Exception {
    try (BufferedReader reader =
        new BufferedReader(
            new InputStreamReader(mApp.getAssets().open("deviceconfig/params_map.txt")))) {
      List<String> lines = reader.lines().collect(Collectors.toList());
      // The asset's second line holds the params map version, and every line after the first two
      // is one param, hence the size minus two.
      assertEquals(lines.get(1), mParamsMap.getCurrentVersion());
      assertEquals(lines.size() - 2, mParamsMap.size());
    }
    for (String name : mParamsMap.getParamNames()) {
      // Every param name has a schema default; the name is passed as the message, so a failure
      // says which one lacks it.
      assertNotNull(name, mParamsMap.getSchemaDefault(name, mApp));
    }
    // 10 is the shipped default for the kill delay, which
    // absentParamGetsParamsMapDefaultWithoutService also expects.
    assertEquals(Long.valueOf(10), mParamsMap.getLongDefault(KILL_DELAY, mApp));
  }

  @Test
  public void cacheRoundTripIntoNewMemoryState() {
    ConfigMemoryState state = readCache();
    // No cache file exists yet, so the state starts with source version NONE.
    assertEquals(ConfigMemoryState.SourceVersion.NONE, state.getMemoryStateSourceVersion());
    state.getLongValueUpdater()
        .update(UpdateFlow.FETCH, SYNC_PERIOD, 4L, "id4", 100, SERVER, null);
    state.getDoubleValueUpdater()
        .update(UpdateFlow.FETCH, SAMPLING_RATE, 0.5, null, 100, SERVER, null);
    state.getBooleanValueUpdater()
        .update(UpdateFlow.DEFAULT, PASSTHROUGH, true, null, -1, UNKNOWN, null);

    ConfigStorageAdapter.writeMemoryStateToStorageCache(mApp, state, 1);
    ConfigMemoryState read = readCache();

    // Reading the file just written marks the state CACHE_V2 and restores the params map version
    // from the header.
    assertEquals(ConfigMemoryState.SourceVersion.CACHE_V2, read.getMemoryStateSourceVersion());
    assertEquals(mParamsMap.getCurrentVersion(), read.getParamsMapVersion());
    ValueInfo<Long> syncPeriod = read.getLongValueSupplier().getValueInfo(SYNC_PERIOD);
    assertEquals(Long.valueOf(4), syncPeriod.getValueOnly());
    assertEquals("id4", syncPeriod.getLoggingId());
    // A value read back keeps its logging id but reports its source as CACHED, not the SERVER it
    // was fetched with.
    assertEquals(Source.CACHED.name(), syncPeriod.getSource());
    assertTrue(syncPeriod.isSessionless());
    ValueInfo<Double> samplingRate = read.getDoubleValueSupplier().getValueInfo(SAMPLING_RATE);
    assertEquals(Double.valueOf(0.5), samplingRate.getValueOnly());
    // A frozen default is not cached.
    assertNull(read.getBooleanValueSupplier().getValueInfo(PASSTHROUGH));
  }

  @Test
  public void malformedCacheLinesAreSkipped() throws Exception {
    // Only the first and last param lines are valid. The others have a non-numeric timestamp, too
    // few fields, a value that is not a double, or a name not in the params map, and each is
    // dropped on its own without failing the whole read.
    writeCache(
        "v,v2",
        SYNC_PERIOD + ",,-1,1,2,6",
        KILL_DELAY + ",,not_a_timestamp,1,2,5",
        "hzos_system_sessionless:osconfig_retry_kill_max_attemps,too,few",
        SAMPLING_RATE + ",,-1,1,2,not_a_double",
        "unknown_ns:param,,-1,1,2,1",
        MEMORY_OPT + ",,-1,3,4,__USE__SCHEMA__DEFAULT__");

    ConfigMemoryState read = readCache();

    // SYNC_PERIOD is the only long left, with value 6 taken from its last field.
    assertEquals(
        List.of(SYNC_PERIOD + "=6"),
        read.getLongValues((name, info) -> name + "=" + info.getValueOnly()));
    assertTrue(read.getDoubleValues((name, info) -> name).isEmpty());
    // __USE__SCHEMA__DEFAULT__ resolves to the schema default, which is false for this boolean.
    assertEquals(
        List.of(MEMORY_OPT + "=false"),
        read.getBooleanValues((name, info) -> name + "=" + info.getValueOnly()));
  }

  @Test
  public void absentParamGetsParamsMapDefaultWithoutService() throws Exception {
    writeCache("v,v2", SYNC_PERIOD + ",,-1,1,2,6");

    // Built without subscribing, so values come only from the cache file and the params map.
    DeviceConfigClient client = DeviceConfigHolder.getInstanceWithoutAutoSubscribe(mApp);

    assertEquals(6L, client.getLong(SYNC_PERIOD));
    // KILL_DELAY, SAMPLING_RATE and PASSTHROUGH have no cache line, so each gets its params map
    // default: 10, 1.0 and true.
    assertEquals(10L, client.getLong(KILL_DELAY));
    assertEquals(1.0, client.getDouble(SAMPLING_RATE), 0);
    assertTrue(client.getBoolean(PASSTHROUGH));
  }

  private ConfigMemoryState readCache() {
    // Every read is checked against the ParamsMap loaded before the test.
    return ConfigStorageAdapter.createMemoryStateFromStorageCache(mApp, mParamsMap);
  }

  private void writeCache(String... lines) throws Exception {
    // Overwrites the file name the adapter reads, under the app's files directory.
    Files.write(new File(mApp.getFilesDir(), "deviceconfig_cache_v2.txt").toPath(), List.of(lines));
  }
}
