/*
 * Handles a KILL_PROCESS start request by polling WorkManager on a private background
 * HandlerThread until neither sync work chain is running, then asking ActivityManager to kill this
 * package's background processes. onCreate must build the Handler before onStartCommand posts the
 * polling Runnable; if no Looper is available, every kill request only logs a failure. Failures
 * are reported through OsConfigLogger with a session rebuilt from the intent's extras. The service
 * stops itself when polling is interrupted or retries run out, and onDestroy ends the thread.
 */
package com.lorletix.configuration;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * This service is responsible for checking the status of any scheduled workers and killing the
 * process after all work is completed.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class OsConfigKillService extends Service {
  private static final String TAG = "OsConfigKillService";

  /**
   * Stays null when the HandlerThread gave no Looper; onStartCommand checks for that before
   * posting any work.
   */
  private @Nullable Handler mHandler;
  private HandlerThread mHandlerThread;
  /**
   * Set to the service itself in onCreate; the polling Runnable passes it to OsConfigLogger from
   * the background thread.
   */
  Context mContext;

  @Override
  public void onCreate() {
    mHandlerThread = new HandlerThread("HandlerThread");
    mHandlerThread.start();

    // HandlerThread.getLooper waits for the started thread to set up its loop and returns null
    // only if the thread is no longer alive.
    final @Nullable Looper handlerLooper = mHandlerThread.getLooper();
    if (handlerLooper == null) {
      mHandler = null;
      BLog.e(TAG, "Could not create HandlerThread");
    } else {
      mHandler = new Handler(handlerLooper);
    }

    mContext = this;
  }

  @Override
  public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
    // The system may restart a service with a null intent; START_NOT_STICKY tells it not to
    // recreate the service after its process is killed.
    if (intent == null) {
      BLog.w(TAG, "received null intent");
      return START_NOT_STICKY;
    }

    String action = intent.getAction();
    if (!"com.lorletix.configuration.KILL_PROCESS".equals(action)) {
      BLog.w(TAG, "received intent with unexpected action: %s", action);
      return START_NOT_STICKY;
    }

    // Missing extras fall back to an empty session id, and to this class's tag as the starter, so
    // the failure events still carry both fields.
    String sessionId = intent.getStringExtra("extra_session_id");
    if (sessionId == null) {
      sessionId = "";
    }
    String startedBy = intent.getStringExtra("extra_session_started_by");
    if (startedBy == null) {
      startedBy = TAG;
    }
    // create a session to share across runnable and any failure callbacks
    final OsConfigSession session = new OsConfigSession(sessionId, startedBy);

    Handler handler = mHandler;
    if (handler == null) {
      String message = "handler thread is null, cannot kill OsConfig process, memory_opt: " +
        OsConfigConstants.MEMORY_OPTIMIZATION_ENABLED;
      BLog.e(TAG, message);
      OsConfigLogger.logFailure(mContext, session, message);
      return START_NOT_STICKY;
    }

    // The loop sleeps and blocks on WorkManager futures, so it runs off the main thread and
    // onStartCommand returns at once. Repeated start requests queue further Runnables on the same
    // thread, which run one after another.
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            // attempts advances on each pass: a check that finds work pending (which includes a
            // failed or empty work query) or a kill request that left this process running. Each
            // pass first sleeps RETRY_KILL_DELAY_MILLIS, so the first check happens one delay after
            // the post.
            int attempts = 1, maxRetryAttempts = OsConfigConstants.KILL_RETRY_ATTEMPTS;

            while (attempts <= maxRetryAttempts) {
              try {
                Thread.sleep(OsConfigConstants.RETRY_KILL_DELAY_MILLIS);
              } catch (InterruptedException e) {
                String message = "Delay between retries was interrupted: " + e.getMessage() +
                  ", memory_opt :" + OsConfigConstants.MEMORY_OPTIMIZATION_ENABLED;
                BLog.e(TAG, message, e);
                OsConfigLogger.logFailure(mContext, session, message);
                stopSelf();
                return;
              } catch (IllegalArgumentException e) {
                String message = "Invalid delay between retries (" +
                  OsConfigConstants.RETRY_KILL_DELAY_MILLIS + " ms)" + e.getMessage() +
                  ", memory_opt: " + OsConfigConstants.MEMORY_OPTIMIZATION_ENABLED;
                BLog.e(TAG, message, e);
                OsConfigLogger.logFailure(mContext, session, message);
                stopSelf();
                return;
              }

              // A false result here also covers a failed or empty work query, so those cases
              // simply use up a retry.
              if (isWorkFinished()) {
                String packageName = getPackageName();

                // Kill OsConfig process.
                BLog.i(TAG, "Killing OsConfig Process, packageName: %s", packageName);
                ActivityManager activityManager =
                  (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

                if (activityManager == null) {
                  String message = "Could not kill process, ActivityManager is null. " +
                    "memory_opt: " + OsConfigConstants.MEMORY_OPTIMIZATION_ENABLED;
                  BLog.e(TAG, message);
                  OsConfigLogger.logFailure(mContext, session, message);
                  attempts++;
                  continue;
                }

                // If the kill ends this process, the loop never resumes; if the process is still
                // alive, the next pass sleeps and checks the work again.
                activityManager.killBackgroundProcesses(packageName);
                attempts++;
                continue;
              }
              attempts++;
            }

            // This is reached after maxRetryAttempts passes that found work still pending or left
            // the process running after the kill. attempts is then one past the limit, so a limit
            // of 3 reports 4.
            String message = "OsConfigKillService failed to kill the OsConfig process after " +
              attempts + " attempts, memory_opt: " +
                OsConfigConstants.MEMORY_OPTIMIZATION_ENABLED;
            BLog.e(TAG, message);
            OsConfigLogger.logFailure(mContext, session, message);
            // Reached only when every attempt is used up, so the service ends without killing the
            // process.
            stopSelf();
          }
        });

    return START_NOT_STICKY;
  }

  @Override
  public @Nullable IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    // quitSafely runs messages that are already due and then ends the loop; it does not interrupt
    // a Runnable that is mid-sleep.
    mHandlerThread.quitSafely();
  }

  /**
   * Combines the work infos of both unique work names and blocks on each future. It returns true
   * only for a non-empty list in which nothing is RUNNING: one SUCCEEDED periodic entry plus one
   * ENQUEUED boot-time entry gives true, while an empty list or a failed query gives false.
   */
  final boolean isWorkFinished() {
    List<WorkInfo> workInfos;
    try {
      WorkManager workManager = WorkManagerImpl.getInstance(this);

      ListenableFuture<List<WorkInfo>> future =
          workManager.getWorkInfosForUniqueWork("com.lorletix.configuration.OsConfigWorker.PeriodicSync");
      // future.get blocks the handler thread until WorkManager answers.
      workInfos = future.get();

      future = workManager.getWorkInfosForUniqueWork("com.lorletix.configuration.OsConfigWorker.BootTimeSync");
      workInfos.addAll(future.get());
    } catch (InterruptedException e) {
      BLog.e(TAG, "getting work info was interrupted", e);
      return false;
    } catch (ExecutionException e) {
      BLog.e(TAG, "Could not get work info", e);
      return false;
    }

    if (workInfos == null || workInfos.isEmpty()) {
      return false;
    }

    // Work is finished only if none of the work infos is running.
    for (WorkInfo workInfo : workInfos) {
      if (workInfo.getState().equals(WorkInfo.State.RUNNING)) {
        return false;
      }
    }

    return true;
  }
}
