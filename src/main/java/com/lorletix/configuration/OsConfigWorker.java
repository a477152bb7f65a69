/*
 * Performs one sync from the DeviceConfigClient cache per WorkManager run, and provides static
 * helpers that enqueue it as unique periodic work or unique one-time work, each with a fresh
 * session id and starter in its input data. doWork rebuilds an OsConfigSession from that input,
 * obeys the pause flag unless the starter is in the bypass set, waits for the client's full cache
 * refresh, hands the write to OsConfigWriter and logs the outcome. Fetch problems return retry
 * while the run attempt count is below three. Every other return broadcasts KILL_PROCESS to
 * OsConfigBroadcastReceiver with the session extras.
 */
package com.lorletix.configuration;

import android.content.Context;
import android.content.Intent;
import android.provider.DeviceConfig;

import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.facebook.common.identifiers.SafeUUIDGenerator;
import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.lorletix.deviceconfigclient.DeviceConfigCallback;
import com.lorletix.deviceconfigclient.DeviceConfigClient;
import com.lorletix.deviceconfigclient.DeviceConfigHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Worker responsible for syncing data from MDC to ADC */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class OsConfigWorker extends Worker {
  private static final String TAG = "OsConfigWorker";

  /**
   * Both tags double as unique work names, and OsConfigKillService queries the same two strings to
   * decide whether any sync is still running.
   */
  private static final String PERIODIC_SYNC_JOB_TAG = "com.lorletix.configuration.OsConfigWorker.PeriodicSync";
  private static final String BOOT_TIME_JOB_TAG = "com.lorletix.configuration.OsConfigWorker.BootTimeSync";
  private static final String INPUT_DATA_SESSION_ID_KEY = "session_id";
  private static final String INPUT_DATA_SESSION_START_BY_KEY = "session_start_by";

  // set of session starters who should ignore when the PS file sync is paused
  private static final Set<String> IGNORE_PAUSED_STATE_STARTERS = Set.of("ForceSync", "EmergencyPush", "ForcePropagate");

  // amount of time that we wait until retrying MDC to ADC sync after failure
  private static final long RETRY_BACKOFF_MILLIS = TimeUnit.SECONDS.toMillis(10);
  // timeout for MDC fetch for a sync session
  private static final long MDC_FETCH_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);

  private final Context mContext;
  /**
   * Starts as a placeholder session with starter "OsConfigWorker", so failures that occur before
   * the input data is read can still be logged; doWork replaces it once both input values are
   * present.
   */
  private OsConfigSession mSession;

  public OsConfigWorker(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
    mContext = context;
    mSession = new OsConfigSession("OsConfigWorker");
  }

  // check the device config property for pausing MDC sync
  public static boolean isSyncPaused() {
    // Reads a boolean flag from the runtime_native DeviceConfig namespace; when the flag is
    // absent, the default of false lets the sync run.
    try {
      return DeviceConfig.getBoolean(
          DeviceConfig.NAMESPACE_RUNTIME_NATIVE,
          "osconfig_mdc_adc_sync_paused",
          /* defaultValue= */ false /* unpaused */
          );
    } catch (SecurityException e) {
      // Without read permission we cannot tell whether the sync is paused,
      // so treat it as paused
      BLog.e(TAG, "No ADC read permission, pausing MDC to ADC sync", e);
      return true;
    }
  }

  @Override
  public final Worker.Result doWork() {
    boolean isPaused = isSyncPaused();

    // initialize session object
    final String sessionId = getInputData().getString(INPUT_DATA_SESSION_ID_KEY);
    // Missing input data ends the run as a failure with no retry, logged against the placeholder
    // session.
    if (sessionId == null) {
      OsConfigLogger.logFailure(mContext, mSession, "Failed to initialize session, memory_opt: " +
        OsConfigConstants.MEMORY_OPTIMIZATION_ENABLED);
      signalWorkFinished();
      return Result.failure();
    }

    final String sessionStartBy = getInputData()
      .getString(INPUT_DATA_SESSION_START_BY_KEY);
    if (sessionStartBy == null) {
      OsConfigLogger.logFailure(mContext, mSession, "Failed to initialize session, memory_opt: " +
        OsConfigConstants.MEMORY_OPTIMIZATION_ENABLED);
      signalWorkFinished();
      return Result.failure();
    }
    mSession = new OsConfigSession(sessionId, sessionStartBy);
    // getRunAttemptCount is 0 on the first run, so this records how many earlier runs of this
    // request came back with retry.
    mSession.mNumRetryAttempts = getRunAttemptCount();

    // check if we're still supposed to gate the pausing of the sync
    final boolean ignorePauseGate =
        IGNORE_PAUSED_STATE_STARTERS.contains(mSession.mSessionStartBy);

    // For example, a paused sync started by "ForceSync" still runs, while one started by
    // "OsConfigWorker" stops here. A paused run returns success, so WorkManager does not retry it.
    if (isPaused && !ignorePauseGate) {
      String message = "";
      BLog.i("OsConfigLogger", "MDC to ADC sync is paused: %s", message);
      mSession.mMessage = message;
      mSession.mStatus = "Paused";
      OsConfigLogger.logEvent(mContext, mSession);

      signalWorkFinished();
      return Result.success();
    }

    BLog.i(
    TAG, "Starting MDC to ADC sync (session started by " + mSession.mSessionStartBy +
    "), memory_opt: " + OsConfigConstants.MEMORY_OPTIMIZATION_ENABLED);

    // Only the case where no config synced sets this to false; fetch failures and timeouts leave
    // it true, so they can be retried.
    boolean shouldRetry = true;
    String failureMessage;

    try {
      // Callback that applies every param change right away
      DeviceConfigCallback updateNowCallback =
          new DeviceConfigCallback() {
            @Override
            public ParamChangedResult onParamChanged(String key, Object oldValue, Object newValue) {
              return ParamChangedResult.UpdateNow;
            }
          };
      final DeviceConfigClient client =
          DeviceConfigHolder.getInstance(mContext, updateNowCallback);

      // Apply the freshness sampling rate during the sync process
      try {
        // A failure here is only logged, and the sync goes on without the override.
        double rate = client.getDouble("hzos_osconfig_sessionless:freshness_sampling_rate");
        client.overrideFreshnessSamplingRate((float)rate);
        BLog.d(TAG, "Applied freshness sampling rate: %f", rate);
      } catch (Exception e) {
        BLog.w(TAG, "Failed to apply freshness sampling rate", e);
      }

      long startTime = System.currentTimeMillis();
      // Blocks this worker thread for up to 30 seconds; a timeout, an interrupt or a failed signal
      // lands in the catch blocks below with shouldRetry still true.
      Boolean success =
          client.getFullStorageCacheUpdateSignal()
              .get(MDC_FETCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
      long mdcFetchEndTime = System.currentTimeMillis();
      // Durations are wall-clock differences: start 1000, fetch end 1400 and write end 1650 give a
      // fetch time of 400 ms, a write time of 250 ms and a total of 650 ms.
      mSession.mMdcFetchDurationMs = mdcFetchEndTime - startTime;

      // A null or false result is handled like a failed fetch and goes to the retry check.
      if (success != null && success.booleanValue()) {
        OsConfigWriter writer = new OsConfigWriter(mContext, client);
        List<NamespaceSyncInfo> namespaceSyncInfoList =
            writer.doFullMdcToAdcSync(mSession.mSessionStartBy);
        long adcWriteEndTime = System.currentTimeMillis();
        mSession.mAdcWriteDurationMs = adcWriteEndTime - mdcFetchEndTime;
        mSession.mTotalDurationMs = adcWriteEndTime - startTime;

        List<String> configsSynced = new ArrayList<>();
        // Each namespace that did not succeed logs its own failure event. That sets the session
        // status to Failure until the success path below overwrites it.
        for (NamespaceSyncInfo info : namespaceSyncInfoList) {
          if (info.mStatus == "success") {
            configsSynced.add(info.mNamespace);
          } else {
            String message = "Failed to update namespace " + info.mNamespace +
              " in AndroidDeviceConfig, due to " + info.mMessage +
              ", memory_opt: " + OsConfigConstants.MEMORY_OPTIMIZATION_ENABLED;
            OsConfigLogger.logFailure(mContext, mSession, message);
          }
        }

        // An empty list, or one in which every namespace failed, ends in a terminal failure
        // without retry.
        if (configsSynced.isEmpty()) {
          failureMessage = "No configs synced";
          shouldRetry = false;
        } else {
          // setConfigs copies the synced namespace names into the session, so the success event
          // lists them.
          mSession.setConfigs(configsSynced.toArray(new String[0]));
          String message = "memory_opt: " + OsConfigConstants.MEMORY_OPTIMIZATION_ENABLED;
          BLog.i("OsConfigLogger", "MDC to ADC Sync Succeeded: %s", message);
          mSession.mMessage = message;
          mSession.mStatus = "Success";
          OsConfigLogger.logEvent(mContext, mSession);
          signalWorkFinished();
          return Result.success();
        }
      } else {
        failureMessage = "DeviceConfig did not complete fetch";
      }
    } catch (TimeoutException e) {
      failureMessage = "DeviceConfig fetch timed out";
      BLog.e(TAG, "DeviceConfig fetch timed out", e);
    } catch (InterruptedException e) {
      failureMessage = "DeviceConfig fetch was interrupted";
      BLog.e(TAG, "DeviceConfig fetch was interrupted", e);
    } catch (ExecutionException e) {
      failureMessage = "DeviceConfig fetch failed";
      BLog.e(TAG, "DeviceConfig fetch failed", e);
    }

    // retry if under max run attempts
    if (shouldRetry && (getRunAttemptCount() < 3)) {
      String message = failureMessage + ", memory_opt: " +
        OsConfigConstants.MEMORY_OPTIMIZATION_ENABLED;
      BLog.i("OsConfigLogger", "Retrying MDC to ADC sync: %s", message);
      mSession.mMessage = message;
      mSession.mStatus = "Retry";
      OsConfigLogger.logEvent(mContext, mSession);

      // WorkManager schedules the next attempt using the request's linear backoff, built from the
      // 10-second base.
      return Result.retry();
    }

    // report failure otherwise
    OsConfigLogger.logFailure(mContext, mSession, failureMessage + ", memory_opt: " +
      OsConfigConstants.MEMORY_OPTIMIZATION_ENABLED);
    signalWorkFinished();
    return Result.failure();
  }

  /**
   * UPDATE keeps any existing unique periodic work and replaces its spec, with the next run moved
   * to now plus delayMillis. The input data is fixed when the request is enqueued, so each
   * periodic run reuses the same session id until the work is enqueued again.
   */
  public static void schedulePeriodicSync(Context context, String sessionStartedBy, long delayMillis) {
    BLog.d(
        TAG,
        "Scheduling Periodic MDC to ADC sync now and every %d minutes",
        OsConfigConstants.SYNC_PERIOD_MINS);

    WorkManager workManager = WorkManagerImpl.getInstance(context);

    // The same id goes into the input data and into the Scheduled event, which links that event to
    // the later run events.
    String uuid = SafeUUIDGenerator.randomUUID().toString();
    PeriodicWorkRequest periodicWorkRequest =
        new PeriodicWorkRequest.Builder(
                OsConfigWorker.class, OsConfigConstants.SYNC_PERIOD_MINS, TimeUnit.MINUTES)
            .setBackoffCriteria(
              BackoffPolicy.LINEAR, OsConfigWorker.RETRY_BACKOFF_MILLIS, TimeUnit.MILLISECONDS)
            .setNextScheduleTimeOverride(System.currentTimeMillis() + delayMillis)
            .addTag(PERIODIC_SYNC_JOB_TAG)
            .setInputData(
                new Data.Builder()
                    .putString(INPUT_DATA_SESSION_ID_KEY, uuid)
                    .putString(INPUT_DATA_SESSION_START_BY_KEY, sessionStartedBy)
                    .build())
            .build();

    workManager.enqueueUniquePeriodicWork(
        OsConfigWorker.PERIODIC_SYNC_JOB_TAG,
        ExistingPeriodicWorkPolicy.UPDATE,
        periodicWorkRequest);

    OsConfigLogger.logScheduled(context, new OsConfigSession(uuid, sessionStartedBy),
                 "sync_period: " + OsConfigConstants.SYNC_PERIOD_MINS + " minutes, memory_opt: " +
                   OsConfigConstants.MEMORY_OPTIMIZATION_ENABLED);
  }

  /**
   * REPLACE cancels any pending or running work under the boot-time name before enqueuing this
   * request, whoever the starter is; the initial delay postpones only the first run.
   */
  public static void oneTimeSync(Context context, String sessionStartedBy, long delayMillis) {
    BLog.d(TAG, "One time sync from MDC to ADC due to %s", sessionStartedBy);

    WorkManager workManager = WorkManagerImpl.getInstance(context);

    String uuid = SafeUUIDGenerator.randomUUID().toString();
    OneTimeWorkRequest oneTimeWorkRequest =
        new OneTimeWorkRequest.Builder(OsConfigWorker.class)
            .setBackoffCriteria(
              BackoffPolicy.LINEAR, OsConfigWorker.RETRY_BACKOFF_MILLIS, TimeUnit.MILLISECONDS)
            .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
            .addTag(OsConfigWorker.BOOT_TIME_JOB_TAG)
            .setInputData(
                new Data.Builder()
                    .putString(INPUT_DATA_SESSION_ID_KEY, uuid)
                    .putString(INPUT_DATA_SESSION_START_BY_KEY, sessionStartedBy)
                    .build())
            .build();

    workManager.enqueueUniqueWork(
        OsConfigWorker.BOOT_TIME_JOB_TAG, ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);

    OsConfigLogger.logScheduled(context, new OsConfigSession(uuid, sessionStartedBy),
                 "enqueue one time sync due to " + sessionStartedBy + ", memory_opt: " +
                   OsConfigConstants.MEMORY_OPTIMIZATION_ENABLED);
  }

  /**
   * Sends an explicit intent whose action and extras are the ones OsConfigKillService checks and
   * reads. Because it is sent before doWork returns, the work may still show as RUNNING when it is
   * received; the kill service waits one delay before its first check and retries while work is
   * running.
   */
  private void signalWorkFinished() {
    BLog.d(TAG, "Broadcasting that MDC to ADC sync is complete");

    // Notify the broadcast receiver
    Intent intent = new Intent();
    intent.setAction("com.lorletix.configuration.KILL_PROCESS");
    intent.setClass(mContext, OsConfigBroadcastReceiver.class);
    // Pass the session along with the intent
    intent.putExtra("extra_session_id", mSession.mSessionId);
    intent.putExtra("extra_session_started_by", mSession.mSessionStartBy);
    mContext.sendBroadcast(intent);
  }
}
