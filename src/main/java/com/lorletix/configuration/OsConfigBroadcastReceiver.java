/*
 * Dispatches broadcast actions for user 0 to OsConfigWorker sync scheduling, the kill service,
 * exposure reporting, a pause flag stored in DeviceConfig and a device reboot. Each action is
 * handled by one switch case. The two sibling receivers in this package call onReceive on a new
 * instance of this class, so the user and action checks at the top apply to their intents too.
 * PAUSE_SYNC and RESUME_SYNC write the flag and cancel or schedule periodic work, while boot and
 * plain MDC-update handling ask OsConfigWorker.isSyncPaused before scheduling.
 */
package com.lorletix.configuration;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.DeviceConfig;
import android.text.TextUtils;

import androidx.work.impl.WorkManagerImpl;

import com.facebook.common.preconditions.Preconditions;
import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;

import java.util.concurrent.TimeUnit;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class OsConfigBroadcastReceiver extends BroadcastReceiver {
    /**
     * Delay passed when scheduling periodic sync after an ordinary MDC update or a resume: 3
     * minutes, which is 180000 ms.
     */
    public static final long CONFIG_UPDATE_OFFSET = TimeUnit.MINUTES.toMillis(3);
    /**
     * Delay for the one-time sync after boot: 2 minutes, which is 120000 ms.
     */
    private static final long BOOT_MDC_FETCH_OFFSET = TimeUnit.MINUTES.toMillis(2);

    @Override
    public void onReceive(Context context, Intent intent) {
    final int currentUserId = UserHandle.myUserId();
    final String action = intent.getAction();
    BLog.d("OsConfigBroadcastReceiver", "[u%d] onReceive() action=%s", currentUserId, action);

    // Every action is ignored for users other than 0; the check runs before the action is even
    // looked at.
    if (currentUserId != 0) {
      BLog.d("OsConfigBroadcastReceiver", "Running as non-system user; ignoring the request");
      return;
    }
    // isEmpty covers both null and "", so the String switch below never receives null, which would
    // throw NullPointerException.
    if (TextUtils.isEmpty(action)) {
      BLog.d("OsConfigBroadcastReceiver", "No action provided");
        return;
    }

    switch (action) {
    case Intent.ACTION_BOOT_COMPLETED:
      {
        // Boot honours the pause flag and delays its one-time sync by BOOT_MDC_FETCH_OFFSET.
        final boolean isSyncPaused = OsConfigWorker.isSyncPaused();

        if (isSyncPaused) {
          BLog.i("OsConfigBroadcastReceiver", "MDC to ADC sync is paused, not scheduling one-time sync");
      } else {
          BLog.i("OsConfigBroadcastReceiver", "Scheduling one-time sync due to boot");
          OsConfigWorker.oneTimeSync(context, "Boot", BOOT_MDC_FETCH_OFFSET);
        }
        break;
      }
    case "oculus.intent.action.ADC_CONFIG_UPDATE":
      {
        final boolean fetchActiveTreatmentSubsets = intent.getBooleanExtra("atm", /* defaultValue= */ false);
        final boolean forcePropagate = intent.getBooleanExtra("fpr", /* defaultValue= */ false);
        final String source = intent.getStringExtra("src");

        // equals is called on the constant, so a missing src extra gives false instead of
        // throwing.
        final boolean isEmergencyPush = OsConfigConstants.EMERGENCY_PUSH_SOURCE.equals(source);
        // An override needs both atm set and src in MDC_CONFIGS_CHANGED_OVERRIDE_SOURCES. The null
        // check must stay first, because a Set.of set throws NullPointerException from
        // contains(null).
        final boolean shouldOverride = fetchActiveTreatmentSubsets && source != null && OsConfigConstants.MDC_CONFIGS_CHANGED_OVERRIDE_SOURCES.contains(source);

        // Branches are tried in priority order: emergency push, then override, then fpr. Each
        // schedules an immediate one-time sync without checking the pause flag. For example,
        // src=SET_OVERRIDES with atm=false and fpr=true falls through to the force-propagate
        // branch.
        if (isEmergencyPush) {
          BLog.i("OsConfigBroadcastReceiver", "Scheduling one-time sync due to MDC update (emergency push)");
          OsConfigWorker.oneTimeSync(context, "EmergencyPush", 0L);
        } else if (shouldOverride) {
          BLog.i("OsConfigBroadcastReceiver", "Scheduling one-time sync due to MDC update (automation override)");
          OsConfigWorker.oneTimeSync(context, "AutomationOverride", 0L);
        } else if (forcePropagate) {
          BLog.i("OsConfigBroadcastReceiver", "Scheduling one-time sync due to MDC update (force propagate)");
          OsConfigWorker.oneTimeSync(context, "ForcePropagate", 0L);
        } else {
          // Only an update carrying none of these markers respects the pause flag, and it then
          // schedules periodic work delayed by CONFIG_UPDATE_OFFSET.
          final boolean isSyncPaused = OsConfigWorker.isSyncPaused();

          if (isSyncPaused) {
            BLog.i("OsConfigBroadcastReceiver", "MDC to ADC sync is paused, not scheduling the periodic work");
          } else {
            BLog.i("OsConfigBroadcastReceiver", "Scheduling periodic sync due to MDC update");
            OsConfigWorker.schedulePeriodicSync(context, "MDC Broadcast", CONFIG_UPDATE_OFFSET);
          }
        }

        break;
      }
      case "com.lorletix.configuration.KILL_PROCESS":
        {
          BLog.i("OsConfigBroadcastReceiver", "Requesting self-exit");

          // Killing is handed to OsConfigKillService, and all extras of the incoming intent are
          // copied so the service sees the same parameters.
          final Intent killServiceIntent = new Intent(context, OsConfigKillService.class);
          killServiceIntent.setAction("com.lorletix.configuration.KILL_PROCESS");
          killServiceIntent.putExtras(intent);

          context.startService(killServiceIntent);

          break;
        }
      case "com.lorletix.configuration.FORCE_SYNC":
        // Sync with MDC immediately
        OsConfigWorker.oneTimeSync(context, "ForceSync", 0L);

        break;
      case "vros.provider.deviceconfig.action.EXPOSURE_START":
        {
          final String namespace = intent.getStringExtra("vros.provider.deviceconfig.extra.PROPERTY_NAMESPACE");
          final String name = intent.getStringExtra("vros.provider.deviceconfig.extra.PROPERTY_NAME");
          final String loggingId = intent.getStringExtra("vros.provider.deviceconfig.extra.PROPERTY_LOGGINGID");

          // All three extras are required. The reported name is namespace and name joined by a
          // colon, for example namespace a and name b give a:b.
          if (namespace != null && name != null && loggingId != null) {
            final OsConfigExposureReporter exposureReporter = new OsConfigExposureReporter(context);
            exposureReporter.reportExposure(namespace + ":" + name, loggingId);
          } else {
            // A missing value is logged for further investigation
            BLog.w("OsConfigBroadcastReceiver", "Reporting exposure for %s:%s (with logging id %s) is not possible (got null value)", namespace, name, loggingId);
          }

          break;
        }
      case "com.lorletix.configuration.RESUME_SYNC":
        {
          BLog.i("OsConfigBroadcastReceiver", "Resuming periodic sync");
          BLog.d("OsConfigWorker", "Resuming Periodic MDC to ADC sync");

          try {
            // The flag is written before scheduling. If the write throws SecurityException, the
            // case breaks early and no periodic sync is scheduled.
            DeviceConfig.setProperty(DeviceConfig.NAMESPACE_RUNTIME_NATIVE, "osconfig_mdc_adc_sync_paused", "false", /* makeDefault= */ false);
          } catch (SecurityException e) {
            BLog.e("OsConfigWorker", "No ADC write permission", e);

            break;
          }

          OsConfigWorker.schedulePeriodicSync(context, "Resume", CONFIG_UPDATE_OFFSET);

          break;
        }
        case "com.lorletix.configuration.PAUSE_SYNC":
        {
          BLog.i("OsConfigBroadcastReceiver", "Pausing periodic sync");
          BLog.d("OsConfigWorker", "Pausing Periodic MDC to ADC sync");

          try {
            // Periodic work is cancelled only after this write succeeds, so a SecurityException
            // leaves existing periodic work running.
            DeviceConfig.setProperty(DeviceConfig.NAMESPACE_RUNTIME_NATIVE, "osconfig_mdc_adc_sync_paused", "true", /* makeDefault= */ false);
          } catch (SecurityException e) {
            BLog.e("OsConfigWorker", "No ADC write permission", e);

            break;
          }

          // Cancels every work request with this tag, so the string must match the tag the
          // periodic sync is scheduled with.
          WorkManagerImpl.getInstance(context).cancelAllWorkByTag("com.lorletix.configuration.OsConfigWorker.PeriodicSync");

          break;
        }
        case "oculus.intent.action.MDC_EMERGENCY_REBOOT":
            {
                BLog.i("OsConfigBroadcastReceiver", "Received MDC emergency reboot action");

                // Defaults are set before the try, so the failure telemetry in the catch always
                // has a time; ert replaces it only when present.
                long emergencyRebootTime = SystemClock.elapsedRealtime();
                String rebootReason = "emergency_reboot";

                try {
                    emergencyRebootTime = intent.getLongExtra("ert", emergencyRebootTime);
                    rebootReason = intent.getStringExtra("err");
                    // A missing err string falls back to emergency_reboot.
                    rebootReason = (rebootReason == null) ? "emergency_reboot" : rebootReason;

                    BLog.d("OsConfigWorker", "Enforcing reboot permission");
                    // Throws SecurityException unless the sender or this process holds REBOOT; the
                    // catch below then logs a failure instead of rebooting.
                    context.enforceCallingOrSelfPermission(Manifest.permission.REBOOT, /* message= */ null);

                    // Pre-reboot telemetry must be logged first, because PowerManager.reboot does
                    // not return when the reboot succeeds.
                    DeviceConfigTelemetryLogger.logEmergencyPushPreReboot(context,
                            emergencyRebootTime,
                            SystemClock.elapsedRealtime());

                    BLog.d("OsConfigWorker", "Rebooting device now!");
                    // checkNotNull turns a missing PowerManager into an exception that is handled
                    // by the same catch.
                    Preconditions.checkNotNull(context.getSystemService(PowerManager.class)).reboot(rebootReason);
                } catch (Exception e) {
                    BLog.e("OsConfigWorker", "Failed to reboot device", e);

                    DeviceConfigTelemetryLogger.logEmergencyPushRebootFailure(context,
                            emergencyRebootTime,
                            SystemClock.elapsedRealtime(),
                            e);
                }

                break;
            }
      default:
          // Unknown actions are only logged; nothing is scheduled.
          BLog.i("OsConfigBroadcastReceiver", "Couldn't handle action \"%s\"", action);

          break;
    }
  }
}
