/*
 * Manages one client's subscription to a mobile config service and keeps it alive. subscribe()
 * starts a call through callMobileConfigClientSubscribe and, on a scheduled executor, a check that
 * runs 30 seconds later. Each failed check schedules a retry with exponential backoff, and each
 * retry schedules the next check, until success or the failure limit. SubscribeState holds the
 * status, counts and caller callbacks that all of these paths share. On success, SubscribeCallback
 * completes the connection and success futures, can register per-config change listeners and start
 * a fetch, and reports to the caller on the main thread; a service death can start a fresh
 * resubscribe.
 */
package com.lorletix.deviceconfigclient;

import android.content.Context;
import android.os.Trace;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfigservice.client.base.MobileConfigBaseClient;
import com.facebook.mobileconfigservice.client.interfaces.IMobileConfigChangeListener;
import com.facebook.mobileconfigservice.client.interfaces.MobileConfigServiceSubscribeCallback;
import com.lorletix.deviceconfigclient.ota.IDeviceConfigOtaHelper;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class SubscribeHandler {

  private static final String TAG = "SubscribeHandler";

  /**
   * Retries stop when the failed-check count returned by SubscribeState reaches this value: a
   * count of 1 through 9 schedules a retry, and 10 ends the loop.
   */
  private static final int SUBSCRIBE_MAX_FAILURES = 10;

  /**
   * Base delay before a resubscribe after service death; a random 0 to 10 second jitter is added,
   * giving 5 to 15 seconds.
   */
  private static final long RESUBSCRIBE_INITIAL_DELAY_IN_MS = TimeUnit.SECONDS.toMillis(5);

  /**
   * Wait between starting a subscribe call and checking whether it succeeded; used for the first
   * call and for every retry.
   */
  private static final long SUBSCRIBE_CHECK_DELAY_IN_MS = TimeUnit.SECONDS.toMillis(30);

  /**
   * First term of the backoff: a failed count of 1 waits 30 s, 2 waits 60 s and 3 waits 120 s,
   * each plus jitter.
   */
  private static final long SUBSCRIBE_INITIAL_RETRY_DELAY_IN_MS = TimeUnit.SECONDS.toMillis(30);

  private static final long SUBSCRIBE_MAX_RETRY_JITTER_IN_MS = TimeUnit.SECONDS.toMillis(10);

  /**
   * Cap on the backoff before jitter: a failed count of 6 would give 960 s, so it is cut to 900 s.
   */
  private static final long SUBSCRIBE_MAX_RETRY_DELAY_IN_MS = TimeUnit.SECONDS.toMillis(900);

  private final MobileConfigBaseClient mMobileConfigClient;

  private final ChangeListener mChangeListener;

  /**
   * Created by subscribe() or resubscribe(), and set back to null by the verifier on success or at
   * the failure limit, which is why resubscribe() creates a new one when it finds null.
   */
  private @Nullable ScheduledExecutorService mSubscribeExecutor;

  private final Context mContext;

  private final IDeviceConfigOtaHelper mOtaHelper;

  private final Map<String, String> mSessionInfo;

  /**
   * Not final because resubscribe() reloads it; subscribe calls and listener registration use
   * whichever map is current.
   */
  private ParamsMap mParamsMap;

  private final DeviceConfigClient.AsyncWorkManager mAsyncWorkManager;

  /**
   * Read only when a subscribe succeeds: when false, no change listeners are added and no fetch
   * starts.
   */
  private boolean mAutoFetchEnabled = true;

  private final SubscribeState mSubscribeState;

  /**
   * Only matters when auto fetch is enabled; it skips the full async fetch but still lets change
   * listeners be added.
   */
  private boolean mShouldAsyncFetch = true;

  /**
   * Stops the listener from being registered twice for the same config names, and tells
   * removeChangeListeners() whether there is anything to undo.
   */
  private boolean mChangeListenersAdded = false;

  private final boolean mUseOta;

  private final APIPicker mAPIPicker;

  /**
   * Only when true does a service-death notification lead to resubscribe().
   */
  private boolean mAIDLConfigChangeEnabled;

  /**
   * Completed with null by the first connection notification or the first subscribe success,
   * whichever comes first; later calls find it already done.
   */
  private final CompletableFuture<Void> mServiceConnectedFuture;

  private final CompletableFuture<Void> mSubscribeSuccessFuture;

  SubscribeHandler(
      final Context context,
      MobileConfigBaseClient mobileConfigBaseClient,
      ParamsMap paramsMap,
      Map<String, String> sessionInfo,
      DeviceConfigClient.AsyncWorkManager asyncWorkManager,
      APIPicker apiPicker,
      IDeviceConfigOtaHelper otaHelper,
      boolean useOta,
      boolean enableAIDLConfigChange,
      CompletableFuture<Void> subscribeSuccessFuture,
      CompletableFuture<Void> serviceConnectedFuture
      ) {
    mSubscribeState = new SubscribeState();
    mChangeListener = new ChangeListener();

    mContext = context;
    mMobileConfigClient = mobileConfigBaseClient;
    mParamsMap = paramsMap;
    mSessionInfo = sessionInfo;
    mAsyncWorkManager = asyncWorkManager;
    mAPIPicker = apiPicker;
    mOtaHelper = otaHelper;
    mUseOta = useOta;
    mAIDLConfigChangeEnabled = enableAIDLConfigChange;
    mSubscribeSuccessFuture = subscribeSuccessFuture;
    mServiceConnectedFuture = serviceConnectedFuture;
  }

  public void enableAutoFetch(boolean enable) {
    mAutoFetchEnabled = enable;
  }

  void disableAsyncFetch() {
    mShouldAsyncFetch = false;
  }

  public boolean hasSuccessfullySubscribed() {
    return mSubscribeState.getSubscribeStatus() == SubscribeStatus.SUCCEEDED;
  }

  boolean hasSuccessfullyConnected() {
    // The future completes with `null` once the service is connected; an exceptional
    // completion does not count as connected.
    return mServiceConnectedFuture.isDone() && !mServiceConnectedFuture.isCompletedExceptionally();
  }

  public SubscribeStatus getSubscribeStatus() {
    return mSubscribeState.getSubscribeStatus();
  }

  /**
   * Registers the runnable with the state. If a subscribe already succeeded, it also runs here on
   * the calling thread; if subscribe was never started, that is an AssertionError. In other states
   * the runnable is only left with the state.
   */
  void runOnceSubscribeCompleted(final Runnable runnable) {
    final SubscribeStatus status = mSubscribeState.registerTemporaryCallbackWhileSubscribing(
        runnable);
    switch (status) {
      case UNSUBSCRIBED:
        throw new AssertionError("Did not start a subscribe");
      case SUCCEEDED:
        runnable.run();
        break;
      default:
        break;
    }
  }

  public boolean subscribe(@Nullable final DeviceConfigCallback callback) {
    final SubscribeState.SubscribeCallStatus subscribeCallStatus =
        mSubscribeState.setSubscribeCalled(callback);

    if (subscribeCallStatus != SubscribeState.SubscribeCallStatus.JustSubscribing) {
      // Subscribe was already started, so no new subscribe is made. A caller that arrives
      // after a successful subscribe is told about the success right away.
      BLog.w("SubscribeHandler", "Subscribe() already called");
      if (callback != null &&
          subscribeCallStatus == SubscribeState.SubscribeCallStatus.Succeeded) {
        callback.onSuccess();
      }
      return false;
    }

    final DeviceConfigCallback mainCallback = mSubscribeState.getMainCallback();

    try {
      // Start initial subscribe
      final long subscribeTimeInMillis = DeviceConfigClientUtil.getTimeInMillis();
      SubscribeCallback subscribeCallback = new SubscribeCallback(
          mainCallback,
          subscribeTimeInMillis);

      // With no client the method still returns true, but no call is made and no check is
      // scheduled.
      if (mMobileConfigClient != null) {
        mMobileConfigClient.setServiceAPIPicker(mAPIPicker);
        mSubscribeExecutor = StaticUtilWrapper.createThreadExecutor(
            "Subscribe",
            DeviceConfigClientUtil.getCreateThreadExecutorCallable("Subscribe"));
        // The check is scheduled before the call, so a call that throws or never answers is still
        // examined by the verifier 30 seconds later.
        mSubscribeExecutor.schedule(
            new SubscribeVerifierRunnable(subscribeCallback),
            SUBSCRIBE_CHECK_DELAY_IN_MS,
            TimeUnit.MILLISECONDS);
        callMobileConfigClientSubscribe(subscribeCallback);
      }
      return true;
    } catch (Exception e) {
      // An exception anywhere in setup is logged and reported through the main callback, and the
      // method returns false even though the state already records subscribe as called.
      DeviceConfigTelemetryLogger.logSubscribeFailure(
          mContext,
          e,
          mSubscribeState.getFailedCount(),
          mSubscribeState.getSucceededCount());
      mainCallback.onFailure("subscribe() threw an exception");
      return false;
    }
  }

  private void resubscribe() {
    // A death while a subscribe is in progress is not retried from here.
    if (mSubscribeState.getSubscribeStatus() == SubscribeStatus.SUBSCRIBING) {
      BLog.w(
          TAG,
          "Detected MobileConfigService died while already subscribing. Will not retry");
      return;
    }

    final SubscribeState.SubscribeCallStatus subscribeCallStatus =
        mSubscribeState.setResubscribeStarted();
    if (subscribeCallStatus != SubscribeState.SubscribeCallStatus.JustSubscribing) {
      BLog.w("SubscribeHandler",
          "Cannot initate resubscribe, subscribe already in progress. subscribeCallStaus=%s",
          subscribeCallStatus);
      return;
    }
    // The params map is reloaded before the new call, so the subscribe and any later listener
    // registration use the reloaded data.
    mParamsMap = ParamsMapLoader.loadParamsMap(mContext, mMobileConfigClient, mOtaHelper);
    final long subscribeTimeInMillis = DeviceConfigClientUtil.getTimeInMillis();
    final DeviceConfigCallback mainCallback = mSubscribeState.getMainCallback();

    final SubscribeCallback subscribeCallback = new SubscribeCallback(mainCallback,
        subscribeTimeInMillis);

    if (mSubscribeExecutor == null) {
      mSubscribeExecutor = StaticUtilWrapper.createThreadExecutor(
          "Resubscribe",
          DeviceConfigClientUtil.getCreateThreadExecutorCallable("Resubscribe"));
    }

    // Only the retry runnable is scheduled here; when it runs it schedules its own verifier check,
    // so the backoff loop restarts after the 5 to 15 second delay.
    mSubscribeExecutor.schedule(
        new SubscribeRunnable(subscribeCallback),
        RESUBSCRIBE_INITIAL_DELAY_IN_MS + (long) (SUBSCRIBE_MAX_RETRY_JITTER_IN_MS * Math.random()),
        TimeUnit.MILLISECONDS);
  }

  public void removeCallback(final DeviceConfigCallback callback) {
    mSubscribeState.removeSubscribeCallback(callback);
  }

  public SubscribeState.MainDeviceConfigCallback getMainCallback() {
    return mSubscribeState.getMainCallback();
  }

  /**
   * Resets the shared state and unregisters change listeners, so a later success can add them
   * again.
   */
  public void reset() {
    mSubscribeState.reset();
    removeChangeListeners();
  }

  void runCallbackOnMainThread(final Runnable runnable) {
    StaticUtilWrapper.postRunnableToMainThread(mContext, runnable);
  }

  /**
   * Chooses how much of the params map to send. A known version with OTA in use and an added map
   * that is empty or valid sends both base and added maps. A known version alone sends only the
   * base map. An unknown version calls the three-argument overload with null.
   */
  private void callMobileConfigClientSubscribe(MobileConfigServiceSubscribeCallback callback) {
    if (isParamsMapVersionValid(mParamsMap.getCurrentVersion())
        && mParamsMap.isAddedParamsMapEmptyOrValid()
        && mUseOta) {
      BLog.d("SubscribeHandler", "calling subscribe with addedparamsmap: %b",
          mParamsMap.getAddedParamsMapV2() != null);
        mMobileConfigClient.subscribe(callback, mParamsMap.getBaseParamsMapV2(), mParamsMap
          .getAddedParamsMapV2(), mSessionInfo);
    } else if (isParamsMapVersionValid(mParamsMap.getCurrentVersion())) {
        mMobileConfigClient.subscribe(callback, mParamsMap.getBaseParamsMapV2(), null, mSessionInfo);
    } else {
        mMobileConfigClient.subscribe(callback, null, mSessionInfo);
    }
  }

  /**
   * A version equal to the loader's unknown marker means no usable params map version was loaded.
   */
  private static boolean isParamsMapVersionValid(String paramsMapVersion) {
    return !ParamsMapLoader.UNKNOWN_PARAMS_MAP_VERSION.equals(paramsMapVersion);
  }

  ChangeListener getChangeListener() {
    return mChangeListener;
  }

  /**
   * Registers the single shared listener for every config name in the current params map; called
   * on subscribe success.
   */
  private void addChangeListeners() {
    if (mMobileConfigClient == null) {
      BLog.e(TAG, "MobileConfig client is not initialized properly - Can't add change listeners.");
      return;
    }
    if (mChangeListenersAdded) {
      BLog.w(TAG, "ChangeListeners have been already added.");
      return;
    }

    Trace.beginSection("DeviceConfigClient.addChangeListeners");

    for (final String configName : mParamsMap.getConfigNames()) {
        mMobileConfigClient.addChangeListener(configName, mChangeListener);
    }
    mChangeListenersAdded = true;
    Trace.endSection();
  }

  /**
   * Unregisters from the names in the current params map, then clears the flag so a later success
   * can register again.
   */
  private void removeChangeListeners() {
    if (mChangeListenersAdded) {
      for (final String configName : mParamsMap.getConfigNames()) {
          mMobileConfigClient.removeChangeListener(configName, mChangeListener);
      }
      mChangeListenersAdded = false;
    }
  }

  /**
   * Turns a content-observer change notification for one config into an async fetch of just that
   * config.
   */
  @VisibleForTesting
  class ChangeListener implements IMobileConfigChangeListener {

    @Override
    public void onConfigChanged(final String configName) {
      BLog.d(TAG, "Received(ContentObserver) notification config changes available to fetch "
          + "for '%s'.", configName);
      mAsyncWorkManager.getParamsFetcher().fetchConfigsAsync(
          Collections.singleton(configName),
          DeviceConfigClient.ChangeNotificationSource.CONTENT_OBSERVER);
    }
  }

  /**
   * Receives the results of one subscribe attempt. Each retry reuses the same instance, so
   * mSubscribeStart measures from the first call, not from the latest retry.
   */
  class SubscribeCallback implements MobileConfigServiceSubscribeCallback {

    final DeviceConfigCallback mCallback;

    final long mSubscribeStart;

    public SubscribeCallback(
        DeviceConfigCallback callback,
        long subscribeStart) {
      mCallback = callback;
      mSubscribeStart = subscribeStart;
    }

    @Override
    public void onMobileConfigSubscribeSuccess() {
      // Connection is marked first, so the connected future is done before the success future
      // completes.
      onMobileConfigServiceConnected();

      DeviceConfigTelemetryLogger.logSubscribeSuccess(
          mContext,
          mSubscribeState.getFailedCount(),
          mSubscribeState.getSucceededCount(),
          DeviceConfigClientUtil.getTimeInMillis() - mSubscribeStart);

      if (mAutoFetchEnabled) {
        addChangeListeners();
        if (mShouldAsyncFetch) {
          mAsyncWorkManager.getParamsFetcher().fetchAllConfigsAsync();
        }
      }

      mParamsMap.clearSubscribeParams();
      // The future completes before the caller callback, which is posted to the main thread and
      // runs later.
      mSubscribeSuccessFuture.complete(null);

      runCallbackOnMainThread(new Runnable() {
        @Override
        public void run() {
          mCallback.onSuccess();
        }
      });
    }

    @Override
    public void onMobileConfigSubscribeFailure(@Nullable String errorMessage) {
      // A fixed message is substituted so that telemetry and the caller never receive null.
      if (errorMessage == null) {
        errorMessage = "Unknown Subscribe Error";
      }
      // The failed count is not incremented here; only the verifier's timed check counts failures
      // and drives retries.
      DeviceConfigTelemetryLogger.logSubscribeFailure(
          mContext,
          errorMessage,
          mSubscribeState.getFailedCount(),
          mSubscribeState.getSucceededCount());

      final String finalErrorMessage = errorMessage;
      runCallbackOnMainThread(new Runnable() {
        @Override
        public void run() {
          mCallback.onFailure(finalErrorMessage);
        }
      });
    }

    @Override
    public void onMobileConfigServiceDied() {
      BLog.w(TAG, "Detected MobileConfigService died");
      if (mAIDLConfigChangeEnabled) {
        resubscribe();
      }
    }

    @Override
    public void onConfigsChanged(List<String> changedConfigNames) {
      Trace.beginSection("DeviceConfig.onConfigsChanged(AIDL)");
      BLog.d(TAG, "Received(AIDL) configs changed: %s", changedConfigNames);
      // The list is copied into a set, so a name listed twice becomes one entry.
      mAsyncWorkManager.getParamsFetcher().fetchConfigsAsync(
          new HashSet<>(changedConfigNames),
          DeviceConfigClient.ChangeNotificationSource.AIDL);
      Trace.endSection();
    }

    @Override
    public void onMobileConfigServiceConnected() {
      // Reached both from the service and from subscribe success; the isDone check limits logging
      // and completion to the first call.
      if (!mServiceConnectedFuture.isDone()) {
        DeviceConfigTelemetryLogger.logServiceConnected(
            mContext, 
            DeviceConfigClientUtil.getTimeInMillis() - mSubscribeStart);
        mServiceConnectedFuture.complete(null);
      }
    }
  }

  /**
   * Timed check after each subscribe call: it stops on success, otherwise counts a failure, and
   * then either gives up or schedules a retry with backoff.
   */
  class SubscribeVerifierRunnable implements Runnable {

    private final MobileConfigServiceSubscribeCallback mMobileConfigCallback;

    public SubscribeVerifierRunnable(
        MobileConfigServiceSubscribeCallback callback) {
      mMobileConfigCallback = callback;
    }

    // Exponential backoff capped at the max retry delay, plus random jitter.
    private long getNextSubscribeWaitTimeInMillis(int failedCount) {
      // Math.pow works in double and is cast to long. Here failedCount is 1 to 9, so 2^(n-1) is 1
      // to 256 and the product stays far from overflow; for example, 9 gives 7680 s before the
      // cap.
      final long exponentialInMillis = SUBSCRIBE_INITIAL_RETRY_DELAY_IN_MS *
          (long) Math.pow(2, failedCount - 1);

      return Math.min(SUBSCRIBE_MAX_RETRY_DELAY_IN_MS, exponentialInMillis) +
          (long) (SUBSCRIBE_MAX_RETRY_JITTER_IN_MS * Math.random());
    }

    @Override
    public void run() {
      try {
        Trace.beginSection("DeviceConfig.SubscribeVerifierRunnable");

        if (hasSuccessfullySubscribed()) {
          BLog.d(TAG, "Detected a successful subscribe. Disable retry.");
          // Clearing the field lets a later resubscribe() create a new executor.
          mSubscribeExecutor = null;
          return;
        }

        final int failures = mSubscribeState.incrementFailedCount();
        if (failures >= SUBSCRIBE_MAX_FAILURES) {
          DeviceConfigTelemetryLogger.logSubscribeFailure(
              mContext,
              "Max retries reached",
              failures,
              mSubscribeState.getSucceededCount());
          mSubscribeExecutor = null;
          return;
        }

        DeviceConfigTelemetryLogger.logSubscribeFailure(
            mContext,
            "Retry subscribe",
            failures,
            mSubscribeState.getSucceededCount());

        // Copied to a local so that the null check and the schedule call see the same reference.
        final ScheduledExecutorService subscribeExecutor = mSubscribeExecutor;
        if (subscribeExecutor != null) {
          final long nextSubscribeTime = getNextSubscribeWaitTimeInMillis(failures);
          BLog.w(TAG, "Did not get a successful subscribe in time. "
                  + "Trying again in %d milliseconds.",
              nextSubscribeTime);
          subscribeExecutor.schedule(
              new SubscribeRunnable(mMobileConfigCallback),
              nextSubscribeTime,
              TimeUnit.MILLISECONDS);
        } else {
          DeviceConfigTelemetryLogger.logInternalError(mContext, "Null Subscribe Executor");
        }
      } catch (Throwable t) {
        // Any error, including one from telemetry or scheduling, is logged rather than propagated
        // into the executor.
        DeviceConfigTelemetryLogger.logInternalError(mContext, t);
      } finally {
        Trace.endSection();
      }
    }
  }

  /**
   * One retry: it skips the work if success has already arrived; otherwise it schedules the next
   * check before making the call, so a call that throws is still followed by a check.
   */
  class SubscribeRunnable implements Runnable {

    private final MobileConfigServiceSubscribeCallback mMobileConfigCallback;

    public SubscribeRunnable(
        MobileConfigServiceSubscribeCallback callback) {
      mMobileConfigCallback = callback;
    }

    @Override
    public void run() {
      // A success between scheduling and running makes this retry a no-op, and no further check is
      // scheduled, which ends the loop.
      if (hasSuccessfullySubscribed()) {
        BLog.d(TAG, "Previous subscribe succeeded, will not execute scheduled subscribe retry");
        return;
      }
      try {
        final ScheduledExecutorService subscribeExecutor = mSubscribeExecutor;
        if (subscribeExecutor != null) {
          subscribeExecutor.schedule(
              new SubscribeVerifierRunnable(mMobileConfigCallback),
              SUBSCRIBE_CHECK_DELAY_IN_MS,
              TimeUnit.MILLISECONDS);
        } else {
          DeviceConfigTelemetryLogger.logInternalError(mContext, "Null Subscribe Executor");
        }
        callMobileConfigClientSubscribe(mMobileConfigCallback);
      } catch (Throwable t) {
        DeviceConfigTelemetryLogger.logInternalError(mContext, t);
      }
    }
  }
}
