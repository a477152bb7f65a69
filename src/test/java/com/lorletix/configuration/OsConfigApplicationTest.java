/*
 * Checks what OsConfigApplication does at start-up under Robolectric. Under the default process
 * uid the app stays enabled and WorkManager takes the app's configuration, while the uid of
 * another Android user makes onCreate disable the app. It also pins a resource id and the content
 * of the on-the-fly namespace array.
 */
package com.lorletix.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.pm.PackageManager;
import android.util.Log;

import androidx.work.impl.WorkManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class OsConfigApplicationTest {

  /**
   * Robolectric has already created and started the application before each test, so the first
   * test sees the result of its onCreate.
   */
  private final OsConfigApplication app = (OsConfigApplication) RuntimeEnvironment.getApplication();

  private int enabledSetting() {
    return app.getPackageManager().getApplicationEnabledSetting(app.getPackageName());
  }

  @Test
  public void systemUserKeepsTheAppEnabledAndWorkManagerTakesItsConfiguration() {
    assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledSetting());
    // The INFO minimum logging level is read back from the configuration WorkManager holds for
    // this app.
    assertEquals(Log.INFO, WorkManagerImpl.getInstance(app).getConfiguration().getMinimumLoggingLevel());
  }

  @Test
  public void otherUserDisablesTheApp() {
    // Android derives the user id as uid / 100000, so this uid is user 10 with app id 1000, not
    // the system user.
    ShadowProcess.setUid(10 * 100000 + 1000);

    // onCreate is called again by hand because the automatic call already ran under the default
    // uid.
    app.onCreate();

    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledSetting());
  }

  @Test
  public void filterArraysKeepTheIdsOfTheGivenRClass() {
    // This fails if regenerating R moves this array to another id.
    assertEquals(0x7f010002, R.array.on_the_fly_update_namespaces);
    assertArrayEquals(new String[] {"oculus_telemetry_sessionless"},
        app.getResources().getStringArray(R.array.on_the_fly_update_namespaces));
  }
}
