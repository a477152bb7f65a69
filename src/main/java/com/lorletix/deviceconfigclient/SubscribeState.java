package com.lorletix.deviceconfigclient;

import androidx.annotation.Nullable;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks one subscription as UNSUBSCRIBED, SUBSCRIBING or SUCCEEDED, and fans the main callback's
 * events out to the registered callbacks. Locks are always taken as removeCallbackLock first, then
 * this; taking them in the other order could deadlock.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
class SubscribeState {
  private final String TAG = "SubscribeState";

  private final MainDeviceConfigCallback mMainCallback;

  private SubscribeStatus mSubscribeStatus = SubscribeStatus.UNSUBSCRIBED;
  private final ArrayList<DeviceConfigCallback> mCallbacks = new ArrayList<>();
  /**
   * Held both while removing a callback and for the whole of each dispatch loop. A removal
   * therefore waits for any dispatch in progress to finish, so a removed callback is not invoked
   * after removeSubscribeCallback returns.
   */
  private final Object removeCallbackLock = new Object();
  private int mSubscribeSucceededCount = 0;
  private int mSubscribeFailedCount = 0;

  private final ArrayList<Runnable> mTemporaryCallbacksOnSuccess = new ArrayList<>();

  SubscribeState() {
    mMainCallback = new MainDeviceConfigCallback();
  }

  enum SubscribeCallStatus {
    JustSubscribing,
    AlreadySubscribing,
    Succeeded
  };

  /**
   * Note, that this does not start the subscription process itself
   */
  synchronized SubscribeCallStatus setSubscribeCalled(@Nullable DeviceConfigCallback callback) {
    // Duplicate registrations are ignored. A null callback registers nothing but still advances
    // the state.
    if (callback != null && !mCallbacks.contains(callback)) {
      mCallbacks.add(callback);
    }
    switch (mSubscribeStatus) {
      case UNSUBSCRIBED:
        // A no-op if things are working properly, only here as a safeguard
        mSubscribeFailedCount = 0;

        // Only the caller that gets JustSubscribing should start the subscription; later callers
        // see AlreadySubscribing.
        mSubscribeStatus = SubscribeStatus.SUBSCRIBING;
        return SubscribeCallStatus.JustSubscribing;
      case SUBSCRIBING:
        return SubscribeCallStatus.AlreadySubscribing;
      case SUCCEEDED:
        return SubscribeCallStatus.Succeeded;
      default:
        throw new AssertionError("Unrecognized SubscribeStatus");
    }
  }

  /**
   * Sets the subscription status to subscribing without adding any new callbacks. Caller is
   * responsible to do the actual 'resubscribing' if "JustSubscribing" is returned.
   */
  synchronized SubscribeCallStatus setResubscribeStarted() {
    switch (mSubscribeStatus) {
      case UNSUBSCRIBED:
      // Re-subscribing from SUCCEEDED keeps mSubscribeSucceededCount, so the next success makes it
      // 2 and is not reported to the callbacks.
      case SUCCEEDED:
        mSubscribeFailedCount = 0;
        mSubscribeStatus = SubscribeStatus.SUBSCRIBING;
        return SubscribeCallStatus.JustSubscribing;
      case SUBSCRIBING:
        return SubscribeCallStatus.AlreadySubscribing;
      default:
        throw new AssertionError("Unrecognized SubscribeState");
    }
  }

  void removeSubscribeCallback(DeviceConfigCallback callback) {
    removeSubscribeCallbackUnderRemovalLock(callback);
  }

  private void removeSubscribeCallbackUnderRemovalLock(DeviceConfigCallback callback) {
    synchronized (removeCallbackLock) {
      boolean removed;
      synchronized (this) {
        removed = removeCallbackLocked(callback);
      }
      // Logged after the monitor on this has been released.
      if (!removed) {
        BLog.e(TAG, "Attempting to remove a callback that is not registered.");
      }
    }
  }

  private boolean removeCallbackLocked(DeviceConfigCallback callback) {
    return mCallbacks.remove(callback);
  }

  /**
   * Registers a 1-shot callback that is run on the next subscribe success, unless the
   * subscription has already succeeded.
   *
   * <p>If subscription is already complete, there is no point in registering this callback as it
   * will be fired immediately from caller. In that case a SUCCESS status will be returned so that
   * the caller can run and forget the task immediately.
   *
   * @return Current state of the subscription call.
   */
  synchronized SubscribeStatus registerTemporaryCallbackWhileSubscribing(Runnable task) {
    // When the subscription has already succeeded, the task is not stored; the caller must run it.
    if (mSubscribeStatus != SubscribeStatus.SUCCEEDED) {
      mTemporaryCallbacksOnSuccess.add(task);
    }

    return mSubscribeStatus;
  }

  synchronized SubscribeStatus getSubscribeStatus() {
    return mSubscribeStatus;
  }

  /**
   * Read without the monitor, so the value may be stale.
   */
  public int getSucceededCount() {
    return mSubscribeSucceededCount;
  }

  public synchronized int incrementFailedCount() {
    return ++mSubscribeFailedCount;
  }

  public int getFailedCount() {
    return mSubscribeFailedCount;
  }

  /**
   * Moves the state back to unsubscribed and drops all registered callbacks.
   */
  synchronized void reset() {
    // The success count starts again, so the callbacks that subscribe after a reset hear of the
    // next success.
    mSubscribeSucceededCount = 0;
    mSubscribeFailedCount = 0;
    mCallbacks.clear();
    mTemporaryCallbacksOnSuccess.clear();
    mSubscribeStatus = SubscribeStatus.UNSUBSCRIBED;
  }

  /**
   * Only SUBSCRIBING to SUCCEEDED counts as a success. A repeated or unexpected success returns
   * false and notifies no one.
   */
  private synchronized boolean setSuccessSubscribeStatus() {
    switch (mSubscribeStatus) {
      case UNSUBSCRIBED:
        {
          BLog.w(TAG, "Skip subscribe success if not subscribing.");
          return false;
        }
      case SUBSCRIBING:
        {
          mSubscribeStatus = SubscribeStatus.SUCCEEDED;
          mSubscribeSucceededCount++;
          return true;
        }
      case SUCCEEDED:
        {
          BLog.w(TAG, "Skip subscribe success because already successfully subscribed.");
          return false;
        }
      default:
        throw new AssertionError("Unrecognized SubscribeStatus");
    }
  }

  private void executeOnSuccessCallbacksUnderRemovalLock() {
    synchronized (removeCallbackLock) {
      List<DeviceConfigCallback> callbacks;
      synchronized (this) {
        // The list is copied under the monitor so the callbacks run without it. Callbacks added
        // during a dispatch are not called until the next event.
        callbacks = getRegisteredCallbacksLocked();
      }

      for (DeviceConfigCallback callback : callbacks) {
        callback.onSuccess();
      }
    }
  }

  private void executeOnFailureCallbacksUnderRemovalLock(String error) {
    synchronized (removeCallbackLock) {
      List<DeviceConfigCallback> callbacks;
      synchronized (this) {
        callbacks = getRegisteredCallbacksLocked();
      }

      for (DeviceConfigCallback callback : callbacks) {
        callback.onFailure(error);
      }
    }
  }

  private DeviceConfigCallback.ParamChangedResult executeOnParamChangedCallbacksUnderRemovalLock(
      String paramName, Object oldValue, Object newValue) {
    DeviceConfigCallback.ParamChangedResult returnResult;
    synchronized (removeCallbackLock) {
      List<DeviceConfigCallback> callbacks;
      synchronized (this) {
        callbacks = getRegisteredCallbacksLocked();
      }

      // With no callbacks the result is UpdateAtNextStart. Otherwise each callback's result is
      // folded in, keeping the higher-priority one.
      returnResult = DeviceConfigCallback.ParamChangedResult.UpdateAtNextStart;
      for (DeviceConfigCallback callback : callbacks) {
        returnResult =
            DeviceConfigCallback.ParamChangedResult.getHigherPriorityResult(
                returnResult, callback.onParamChanged(paramName, oldValue, newValue));
      }
    }
    return returnResult;
  }

  private void executeSingleArgOnParamChangedCallbacksUnderRemovalLock(String paramName) {
    synchronized (removeCallbackLock) {
      List<DeviceConfigCallback> callbacks;
      synchronized (this) {
        callbacks = getRegisteredCallbacksLocked();
      }

      for (DeviceConfigCallback callback : callbacks) {
        callback.onParamChanged(paramName);
      }
    }
  }

  private List<DeviceConfigCallback> getRegisteredCallbacksLocked() {
    return new ArrayList<>(mCallbacks);
  }

  private synchronized List<Runnable> getAndClearTemporaryCallbacksOnSuccess() {
    ArrayList<Runnable> callbacks = new ArrayList<>(mTemporaryCallbacksOnSuccess);
    mTemporaryCallbacksOnSuccess.clear();
    return callbacks;
  }

  public MainDeviceConfigCallback getMainCallback() {
    return mMainCallback;
  }

  final class MainDeviceConfigCallback extends DeviceConfigCallback {
    protected final void onSuccess() {
      if (setSuccessSubscribeStatus()) {
        // The count is 1 on the first success. After a re-subscribe it is 2 or more, and the
        // callbacks are skipped.
        if (mSubscribeSucceededCount > 1) {
          // Suppress callbacks to user in this case, because they have been notified in the
          // first success
          BLog.i(TAG, "Suppressing subscribe success callback after a re-subscribe.");
        } else {
          executeOnSuccessCallbacksUnderRemovalLock();
        }
      }
      // Runs even when the status did not change. The list is taken and cleared under the monitor,
      // so each task runs once and outside any lock.
      for (Runnable callback : getAndClearTemporaryCallbacksOnSuccess()) {
        callback.run();
      }
    }

    protected final void onFailure(String error) {
      // Failures are reported before any success and after exactly one success. They are skipped
      // only when the count is above 1.
      if (mSubscribeSucceededCount > 1) {
        // Suppress callbacks to user in this case, because they have been notified in the
        // first success
        BLog.i(TAG, "Suppressing subscribe failure callback after a re-subscribe.");
      } else {
        executeOnFailureCallbacksUnderRemovalLock(error);
      }
    }

    protected final ParamChangedResult onParamChanged(
        String paramName, Object oldValue, Object newValue) {
      return executeOnParamChangedCallbacksUnderRemovalLock(paramName, oldValue, newValue);
    }

    protected final void onParamChanged(String paramName) {
      executeSingleArgOnParamChangedCallbacksUnderRemovalLock(paramName);
    }
  }
}
