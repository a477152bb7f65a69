/*
 * Sets the process log level once when the class loads, then on each process start disables the
 * whole package for any user other than user 0. It also supplies the WorkManager configuration
 * through Configuration.Provider. Only the system user keeps the application running; other users
 * see it switched off after their first start.
 */
package com.lorletix.configuration;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.UserHandle;
import android.util.Log;

import androidx.work.Configuration;

import com.facebook.debug.log.BLog;
import com.lorletix.common.build.BuildConstants;

/**
 * Application class for the OS configuration process.
 */
public class OsConfigApplication extends Application implements Configuration.Provider {

  static {
    // The static initializer runs before onCreate, so even the earliest log calls use VERBOSE in
    // debug builds and INFO otherwise.
    BLog.setLogLevel(BuildConstants.DEBUG ? Log.VERBOSE : Log.INFO);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    final int currentUserId = UserHandle.myUserId();
    BLog.i("OsConfigApplication", "OsConfigApplication starting for user %d", currentUserId);

    if (currentUserId != 0) {
      // Only the system user runs this application; disable it for the current user.
      BLog.i("OsConfigApplication", "Running as non-system user: disable the application for the user");

      final String packageName = getPackageName();
      BLog.d("OsConfigApplication", "Disabling %s application for user %d", packageName, UserHandle.myUserId());

      // Flags 0 means DONT_KILL_APP is not set, so the system may stop this process right after
      // disabling it.
      getPackageManager().setApplicationEnabledSetting(packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, /* flags= */ 0);
    }
  }

  @Override
  public final Configuration getWorkManagerConfiguration() {
    // Used when WorkManager takes its configuration from this provider; a minimum level of INFO
    // keeps WorkManager's own debug output out of the log.
    return new Configuration.Builder()
      .setMinimumLoggingLevel(Log.INFO)
      .build();
  }
}
