/*
 * Runs a whole sync of DeviceConfigClient against ConfigServiceStandIn. getInstance subscribes,
 * the service's values reach memory and the deviceconfig_cache_v2.txt file, and a client in a new
 * process reads the same values from that file once the service is gone. A second test shows the
 * failure path without the service, where gets fall back to defaults. mCallback records each
 * result in mResults, so the tests can check that exactly one outcome was reported.
 */
package com.lorletix.deviceconfigclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.ConfigServiceStandIn;
import standin.device.Device;

/** A full sync from the config service stand-in, through DeviceConfigHolder and the disk cache. */
@RunWith(RobolectricTestRunner.class)
public class ConfigServiceSyncTest {
  /**
   * Keys are in namespace:name form, used both in the service's values file and as the client's
   * param names.
   */
  private static final String SYNC_PERIOD = "hzos_system_sessionless:osconfig_sync_period_hours";
  private static final String SAMPLING_RATE = "hzos_osconfig_sessionless:freshness_sampling_rate";

  @Rule public final TemporaryFolder mFolder = new TemporaryFolder();

  private final Application mApp = RuntimeEnvironment.getApplication();
  private final List<String> mResults = new ArrayList<>();
  /**
   * Records only which outcome came, in order; the failure message is ignored.
   */
  private final DeviceConfigCallback mCallback = new DeviceConfigCallback() {
    @Override
    protected void onSuccess() {
      mResults.add("success");
    }

    @Override
    protected void onFailure(String error) {
      mResults.add("failure");
    }
  };

  @Before
  public void newProcess() throws Exception {
    Device.newProcess();
  }

  @Test
  public void syncsServiceValuesAndReadsThemBackFromCacheWithoutService() throws Exception {
    File values = mFolder.newFile("values.txt");
    Files.write(values.toPath(), List.of(SYNC_PERIOD + "=4", SAMPLING_RATE + "=0.5"));
    ConfigServiceStandIn service = ConfigServiceStandIn.install(mApp, values);

    DeviceConfigClient client = DeviceConfigHolder.getInstance(mApp, mCallback);
    // The signal is taken right after getInstance and completes with true once the full storage
    // cache is updated.
    CompletableFuture<Boolean> signal = client.getFullStorageCacheUpdateSignal();
    // Both conditions are awaited because the future and the callback complete separately; waiting
    // on only one could check mResults too early.
    assertTrue(Device.await(() -> signal.isDone() && !mResults.isEmpty(), 30_000));
    assertTrue(signal.get());
    assertEquals(List.of("success"), mResults);
    assertEquals(4L, client.getLong(SYNC_PERIOD));
    assertEquals(0.5, client.getDouble(SAMPLING_RATE), 0);
    List<String> cache =
        Files.readAllLines(new File(mApp.getFilesDir(), "deviceconfig_cache_v2.txt").toPath());
    assertTrue(cache.toString(),
        cache.stream().anyMatch(l -> l.startsWith(SYNC_PERIOD + ",") && l.endsWith(",4")));
    assertTrue(cache.toString(),
        cache.stream().anyMatch(l -> l.startsWith(SAMPLING_RATE + ",") && l.endsWith(",0.5")));
    // The gets send their exposures to the service, 5 s later.
    assertTrue(Device.await(() -> !service.getExposures().isEmpty(), 15_000));

    // A fresh process with the service uninstalled leaves the cache file as the only source, so
    // equal values here show they came from disk.
    Device.newProcess();
    ConfigServiceStandIn.uninstall(mApp);
    // This variant does not subscribe, so nothing tries to reach the missing service.
    DeviceConfigClient cached = DeviceConfigHolder.getInstanceWithoutAutoSubscribe(mApp);
    assertEquals(4L, cached.getLong(SYNC_PERIOD));
    assertEquals(0.5, cached.getDouble(SAMPLING_RATE), 0);
  }

  @Test
  public void withoutServicePackageSubscribeFailsAndGetsReturnDefaults() throws Exception {
    DeviceConfigClient client = DeviceConfigHolder.getInstance(mApp, mCallback);
    assertTrue(Device.await(() -> !mResults.isEmpty(), 10_000));
    assertEquals(List.of("failure"), mResults);
    assertFalse(client.hasSuccessfullySubscribed());
    // 1 and 1.0 are what these params return when nothing was synced.
    assertEquals(1L, client.getLong(SYNC_PERIOD));
    assertEquals(1.0, client.getDouble(SAMPLING_RATE), 0);
  }
}
