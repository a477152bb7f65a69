/*
 * Collects the namespace lists, sync and kill timing, and intent source names shared by the
 * configuration package, and builds lazily cached filter lists from resource arrays. The timing
 * values are read from DeviceConfig once, when the class initializes, and only while the memory
 * optimization flag is on; otherwise fixed defaults apply. Each filter list holds one wildcard
 * entry per namespace followed by property entries. It is built once under the class lock and
 * afterwards returned from a volatile field.
 */
package com.lorletix.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.provider.DeviceConfig;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.common.preconditions.Preconditions;
import com.facebook.infer.annotation.Nullsafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Constants for the os/configuration package.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
final class OsConfigConstants {
  //namespaces from Android device configuration to copy into ADC
  static final String[] ANDROID_NAMESPACES = {"activity_manager", "app_hibernation", "lmkd_native", "permissions", "media_native",};

  //namespaces from HZOS device configuration to copy into ADC
  static final String[] HZOS_NAMESPACES = { "aosp_system_sessionless", "aosp_system_native", "constellation_native",
      "hand_body_native", "hzos_rescue_party_native", "hzos_spatial_io_config_sessionless",
      "hzos_university_codelab_sessionless", "hzos_system_sessionless", "hzos_system_native",
      "hzos_vendor_native", "mros_vendor", "mr_service_sessionless", "mr_service_native",
      "oculus_multiuser", "oculus_shared_core", "oculus_shared_horizon", "oculus_shared_os_services",
      "oculus_shared_os_services_sessionless", "oculus_shared_vision",
      "oculus_privacy_experiences_sessionless", "oculus_telemetry_sessionless",
      "sessionless_oculus_multiuser", "slam_native", "transport_manager",
      "transport_manager_sessionless", "vros_location_service", "vros_vendor_sessionless"
      };

  //Whether memory optimization is enabled
  static final boolean MEMORY_OPTIMIZATION_ENABLED = DeviceConfig.getBoolean("hzos_system_sessionless", "osconfig_memory_opt", false);

  //Periodicity of the MDC sync job
  static final long SYNC_PERIOD_MINS = TimeUnit.HOURS.toMinutes(MEMORY_OPTIMIZATION_ENABLED ? DeviceConfig.getInt("hzos_system_sessionless", "osconfig_sync_period_hours", 1) : 1); // hours -> min

  /**
   * With optimization off the delay is 10 s, or 10000 ms. With it on,
   * osconfig_retry_kill_delay_secs is read in seconds, so 5 gives 5000 ms. SYNC_PERIOD_MINS works
   * the same way, turning the default 1 hour into 60. All these values are fixed at class
   * initialization, so later DeviceConfig changes need a new process.
   */
  static final long RETRY_KILL_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(MEMORY_OPTIMIZATION_ENABLED ? DeviceConfig.getInt("hzos_system_sessionless", "osconfig_retry_kill_delay_secs", 10) : 10); // seconds -> millis

  /**
   * The maximum is 3 attempts unless the flag is on; then it is read from
   * osconfig_retry_kill_max_attemps, spelled as written.
   */
  static final int KILL_RETRY_ATTEMPTS = MEMORY_OPTIMIZATION_ENABLED ? DeviceConfig.getInt("hzos_system_sessionless", "osconfig_retry_kill_max_attemps", 3) : 3;

  //Indicates which configs require an immediate sync
  public static Set<String> MDC_CONFIGS_CHANGED_OVERRIDE_SOURCES = Set.of( "SET_OVERRIDES", "CLEAR_OVERRIDES", "SET_OR_CLEAR_OVERRIDES" );

  /**
   * Compared against the src extra by OsConfigBroadcastReceiver; a match triggers an immediate
   * one-time sync ahead of every other update check.
   */
  public static String EMERGENCY_PUSH_SOURCE = "EMERGENCY_PUSH";

  // Should not be instantiated.
  private OsConfigConstants() {}

  /**
   * Stays null until the first getOnTheFlyFilters call. It is volatile, so a list published by one
   * thread is seen fully built by other threads.
   */
  private static volatile List<String> onTheFlyListCache = null;

  @NonNull
  static List<String> getOnTheFlyFilters(@NonNull final Context context) {
    // Double-checked locking. The local copy avoids a second volatile read on the fast path, and
    // the re-read inside the lock stops two threads that both saw null from building the list
    // twice.
    @Nullable List<String> onTheFlyListCache = OsConfigConstants.onTheFlyListCache;

    if (onTheFlyListCache == null) {
      synchronized (OsConfigConstants.class) {
        onTheFlyListCache = OsConfigConstants.onTheFlyListCache;

        if (onTheFlyListCache == null) {
          onTheFlyListCache = buildUnmodifiableFiltersList(
              context,
              R.array.on_the_fly_update_namespaces,
              R.array.on_the_fly_update_properties
          );

          // Assigned only after the list is completely built, so readers that skip the lock never
          // see a partial list.
          OsConfigConstants.onTheFlyListCache = onTheFlyListCache;
        }
      }
    }

    return onTheFlyListCache;
  }

  /**
   * Uses the same lazy pattern as onTheFlyListCache, built from the manual exposure arrays; both
   * caches share the class lock.
   */
  private static volatile List<String> manualExposureListCache = null;

  @NonNull
  static List<String> getManualExposureFilters(@NonNull final Context context) {
    @Nullable List<String> manualExposureListCache = OsConfigConstants.manualExposureListCache;

    if (manualExposureListCache == null) {
      synchronized (OsConfigConstants.class) {
        manualExposureListCache = OsConfigConstants.manualExposureListCache;

        if (manualExposureListCache == null) {
          manualExposureListCache = buildUnmodifiableFiltersList(
              context,
              R.array.manual_exposure_namespaces,
              R.array.manual_exposure_properties
          );

          OsConfigConstants.manualExposureListCache = manualExposureListCache;
        }
      }
    }

    return manualExposureListCache;
  }

  @NonNull
  private static List<String> buildUnmodifiableFiltersList(@NonNull final Context context, @ArrayRes final int namespaceArray, @ArrayRes final int propertiesArray) {
    // Context is used only to reach Resources. The first Context passed wins, because later calls
    // return the cache whatever argument they get.
    final Resources resources = Preconditions.checkNotNull(context).getResources();

    final List<String> filtersList = new ArrayList<>();

    String[] allowedNamespaces = resources.getStringArray(namespaceArray);
    // Each namespace becomes a whole-namespace pattern, for example foo becomes foo:*. Property
    // entries are then appended exactly as written, so namespace patterns always come first.
    for (String allowedNamespace : allowedNamespaces) {
      filtersList.add(allowedNamespace + ":*");
    }
    String[] allowedOverrides = resources.getStringArray(propertiesArray);

    Collections.addAll(filtersList, allowedOverrides);

    // Wrapped unmodifiable so that callers sharing the cached list cannot change it.
    return Collections.unmodifiableList(filtersList);
  }
}
