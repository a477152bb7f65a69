/*
 * Batches exposure logging ids and sends them to the MobileConfig client on a delayed background
 * run. logExposureAsync adds an id to a sessionless or session-based pending set, and schedules
 * this worker through AsyncWorkManager only when both sets were empty. doWork later swaps the sets
 * out under mWorkLock. It then sends them either in one logMultipleExposures call or as one
 * logExposure call per id, depending on mCanLogMultipleExposures.
 */
package com.lorletix.deviceconfigclient;

import android.content.Context;

import androidx.annotation.GuardedBy;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfigservice.client.base.MobileConfigBaseClient;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class ExposureLogger extends AsyncWorker {
  private final String TAG = "ExposureLogger";

  private final Context mContext;
  private final MobileConfigBaseClient mMobileConfigClient;
  private final DeviceConfigClient.AsyncWorkManager mAsyncWorkManager;
  private final boolean mCanLogMultipleExposures;

  /**
   * Delay before a scheduled batch runs, 5000 ms, so ids arriving in that window share one run.
   */
  private final long mScheduledDelayMillis = TimeUnit.SECONDS.toMillis(5);

  private final Object mWorkLock = new Object();
  @GuardedBy("mWorkLock")
  private Set<String> mSessionbasedLoggingIds = new HashSet<>();
  @GuardedBy("mWorkLock")
  private Set<String> mSessionlessLoggingIds = new HashSet<>();

  ExposureLogger(
      Context context,
      MobileConfigBaseClient mobileConfigFacebookServiceBaseClient,
      DeviceConfigClient.AsyncWorkManager asyncWorkManager,
      boolean canLogMultipleExposures) {
    super(context);
    mContext = context;
    mMobileConfigClient = mobileConfigFacebookServiceBaseClient;
    mAsyncWorkManager = asyncWorkManager;
    mCanLogMultipleExposures = canLogMultipleExposures;
  }

  boolean logExposureAsync(String loggingId, boolean isSessionless) {
    boolean wasWorkScheduled;
    boolean result;
    synchronized (mWorkLock) {
      // Work is already scheduled whenever either pending set is non-empty
      wasWorkScheduled =
          !this.mSessionbasedLoggingIds.isEmpty() || !this.mSessionlessLoggingIds.isEmpty();
      // add returns false for an id already pending in the same set, which ExposureHandler treats
      // as not queued.
      if (isSessionless) {
        result = this.mSessionlessLoggingIds.add(loggingId);
      } else {
        result = this.mSessionbasedLoggingIds.add(loggingId);
      }
    }

    // Scheduling happens outside the lock. For example, the first id after a run schedules one run
    // in 5000 ms, and further ids arriving before it fires only join the sets.
    if (!wasWorkScheduled) {
      mAsyncWorkManager.schedule(this, mScheduledDelayMillis);
      BLog.d(TAG, "ExposureLogger: logExposureAsync: scheduled");
    }

    return result;
  }

  @Override
  public void doWork() {
    BLog.d(TAG, "ExposureLogger: doWork: start");
    try {
      Set<String> sessionbasedLoggingIds;
      Set<String> sessionlessLoggingIds;
      // Swapping in fresh sets under the lock lets new ids collect while this batch is sent, and
      // the next logExposureAsync then sees empty sets and schedules another run.
      synchronized (mWorkLock) {
        sessionbasedLoggingIds = this.mSessionbasedLoggingIds;
        this.mSessionbasedLoggingIds = new HashSet<>();
        sessionlessLoggingIds = this.mSessionlessLoggingIds;
        this.mSessionlessLoggingIds = new HashSet<>();
      }

      if (!sessionbasedLoggingIds.isEmpty() || !sessionlessLoggingIds.isEmpty()) {
        BLog.d(
            TAG,
            "ExposureLogger: doWork: loggingIds count: sessionbased = %d, sessionless = %d",
            sessionbasedLoggingIds.size(),
            sessionlessLoggingIds.size());
        logExposuresSync(sessionbasedLoggingIds, sessionlessLoggingIds);
      } else {
        BLog.d(TAG, "ExposureLogger: doWork: no work");
      }
    } finally {
      BLog.d(TAG, "ExposureLogger: doWork: end");
    }
  }

  private void logExposuresSync(Set<String> sessionbasedLoggingIds, Set<String> sessionlessLoggingIds) {
    if (mCanLogMultipleExposures) {
      logMultipleExposuresSync(sessionbasedLoggingIds, sessionlessLoggingIds);
    } else {
      // Without batch support, each set goes through logExposure with its own sessionless flag.
      logIndividualExposuresSync(sessionbasedLoggingIds, false);
      logIndividualExposuresSync(sessionlessLoggingIds, true);
    }
    BLog.d(TAG, "ExposureLogger: logExposuresSync: logged exposures");
  }

  private void logMultipleExposuresSync(Set<String> sessionbasedLoggingIds, Set<String> sessionlessLoggingIds) {
    if (sessionbasedLoggingIds.isEmpty() && sessionlessLoggingIds.isEmpty()) {
      return;
    }

    // One array holds both kinds, with ids tagged sv: for session-based and sl: for sessionless;
    // two session-based ids and one sessionless id give a three-entry array.
    String[] loggingIds =
        new String[sessionbasedLoggingIds.size() + sessionlessLoggingIds.size()];
    int i = 0;
    for (String id : sessionbasedLoggingIds) {
      loggingIds[i++] = "sv:" + id;
    }
    for (String id : sessionlessLoggingIds) {
      loggingIds[i++] = "sl:" + id;
    }
    DeviceConfigTelemetryLogger.logCallMobileConfigToLogMultipleExposures(mContext, loggingIds);
    mMobileConfigClient.logMultipleExposures(loggingIds);
  }

  private void logIndividualExposuresSync(Set<String> loggingIds, boolean isSessionless) {
    if (loggingIds.isEmpty()) {
      return;
    }

    for (String loggingId : loggingIds) {
      DeviceConfigTelemetryLogger.logCallMobileConfigToLogExposure(
          mContext, loggingId, isSessionless);
      mMobileConfigClient.logExposure(loggingId, isSessionless);
    }
  }
}
