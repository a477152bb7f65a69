/*
 * Connects an app to a config service in another package through a bound Android service.
 * subscribe records the callback and parks the remote call in mPendingSubscribe until
 * onServiceConnected delivers a binder. The connection handler then links a death recipient,
 * publishes mService and runs the parked call. A disconnect or binder death clears mService; after
 * that getMultiple, the typed getters and the exposure calls report through handleError and fall
 * back to an empty map or the default. Change listeners do not depend on the binding: they are
 * ContentObservers on per-config URIs, kept in mChangeObservers until removed or until shutdown.
 */
package com.facebook.mobileconfigservice.client.base;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Pair;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.factory.MobileConfigOptions;
import com.facebook.mobileconfig.factory.MobileConfigValueSource;
import com.facebook.mobileconfig.factory.MobileConfigValueSourceData;
import com.facebook.mobileconfigservice.client.interfaces.IMobileConfigChangeListener;
import com.facebook.mobileconfigservice.client.interfaces.MobileConfigServiceSubscribeCallback;
import com.facebook.mobileconfigservice.service.IMobileConfigService;
import com.facebook.mobileconfigservice.service.IMobileConfigSubscribeCallback;
import com.facebook.mobileconfigservice.service.ParamsMapWrapper;
import com.facebook.mobileconfigservice.serviceconstants.MobileConfigServiceConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Client of the config service in another package: binds to it, subscribes with the params map,
 * gets values, sends exposures and watches config changes. Failures go to handleException /
 * handleError; no method throws.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class MobileConfigBaseClient {
  private static final String TAG = "MobileConfigBaseClient";
  /**
   * Ends in a slash because getParamsMapContent appends the file name directly.
   */
  private static final String DEFAULT_PARAMS_MAP_DIRECTORY = "deviceconfig/";
  private static final String PARAMS_MAP_FILE_NAME = "params_map.txt";

  /** The remote subscribe variant, by service version; each sends more than the one before. */
  public enum ServiceAPIVersion {
    /**
     * Also used when no picker is set: only the base params map is sent, with no process name,
     * pid, session info or added map.
     */
    UNKNOWN,
    /**
     * Sends the same arguments as UNKNOWN.
     */
    PARAMS_MAP_ONLY,
    /**
     * Adds Application.getProcessName() and Process.myPid() to the base map.
     */
    WITH_PROCESS_NAME_AND_PID,
    /**
     * Also sends the session info map.
     */
    WITH_SESSION_INFO,
    /**
     * Also sends the added params map.
     */
    WITH_ADDED_PARAMS_AND_SESSION_INFO,
    /**
     * Sends the added map, session info, process name and pid, but passes null for the base map.
     */
    NO_BASE_PARAMS_MAP
  }

  /**
   * Consulted on each callServiceSubscribe, with the service package as the identifier.
   */
  public interface MobileConfigServiceAPIPicker {
    ServiceAPIVersion pickServiceAPI(String componentIdentifier);

    /**
     * When true, the subscribe result comes through mSubscribeCallbackStub instead of the boolean
     * return value.
     */
    boolean useAIDLSubscribeCallback(String componentIdentifier);
  }

  protected final Context mContext;
  private final String mServicePackage;

  @Nullable private MobileConfigServiceAPIPicker mServiceAPIPicker;
  /**
   * Volatile so the unsynchronized reads in getMultiple, logExposure and callServiceSubscribe see
   * the latest connection; every write happens under the lock on this.
   */
  @Nullable private volatile IMobileConfigService mService;
  /**
   * Kept only so the death recipient can be unlinked; set and cleared together with mService.
   */
  @Nullable private IBinder mServiceBinder;
  /**
   * True from a successful bindService until an unbind; it stops subscribe from binding a second
   * time while a connection is still pending.
   */
  private boolean mBound = false;
  /** The latest subscribe, run once the service is connected. */
  @Nullable private Runnable mPendingSubscribe;
  /**
   * Volatile because the stub reads it on a binder thread. Each subscribe overwrites it, so only
   * the latest caller's callback hears later events.
   */
  @Nullable private volatile MobileConfigServiceSubscribeCallback mSubscribeCallback;

  /**
   * Keyed by config name and listener together, so one listener can watch several configs and a
   * repeated pair is ignored.
   */
  private final Map<Pair<String, IMobileConfigChangeListener>, ContentObserver> mChangeObservers =
      new HashMap<>();

  private final ServiceConnection mServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, @Nullable IBinder binder) {
      onServiceBinderConnected(binder);
    }

    @Override
    public void onNullBinding(ComponentName name) {
      // The service gave no binder from onBind; this is handled as a connection without a service,
      // so a pending subscribe fails and the binding is dropped.
      onServiceBinderConnected(null);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The binding stays in place, so Android can later deliver onServiceConnected again with the
      // restarted service.
      onServiceGone();
    }
  };

  private final IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
    @Override
    public void binderDied() {
      // Can fire for the same death as onServiceDisconnected; the null check on mService in
      // onServiceGone turns the second call into a no-op.
      onServiceGone();
    }
  };

  /** Forwards the service's calls to the callback of the latest subscribe. */
  private final IMobileConfigSubscribeCallback.Stub mSubscribeCallbackStub =
      new IMobileConfigSubscribeCallback.Stub() {
        @Override
        public void onMobileConfigSubscribeSuccess() {
          // Read once into a local because subscribe can replace the volatile field at the same
          // time.
          MobileConfigServiceSubscribeCallback callback = mSubscribeCallback;
          if (callback != null) {
            callback.onMobileConfigSubscribeSuccess();
          }
        }

        @Override
        public void onMobileConfigSubscribeFailure(@Nullable String error) {
          MobileConfigServiceSubscribeCallback callback = mSubscribeCallback;
          if (callback != null) {
            callback.onMobileConfigSubscribeFailure(error);
          }
        }

        @Override
        public void onConfigsChanged(@Nullable List<String> configs) {
          MobileConfigServiceSubscribeCallback callback = mSubscribeCallback;
          // A null list from the service is dropped rather than forwarded.
          if (callback != null && configs != null) {
            callback.onConfigsChanged(configs);
          }
        }
      };

  /**
   * appId is the package that hosts the service; bindService limits the intent to it.
   */
  public MobileConfigBaseClient(String appId, Context context) {
    mServicePackage = appId;
    mContext = context;
  }

  /**
   * Can be called while the lock on this client is held (linkToDeath, shutdown) and on whatever
   * thread hit the failure.
   */
  public abstract void handleException(Exception e, String operation);

  /**
   * operation names the step that failed; for a type mismatch in a get it also carries the param
   * name and the type code.
   */
  public abstract void handleError(String operation);

  /**
   * Not synchronized; it is read at each subscribe, so a change affects the next subscribe.
   */
  public void setServiceAPIPicker(MobileConfigServiceAPIPicker serviceAPIPicker) {
    mServiceAPIPicker = serviceAPIPicker;
  }

  public void subscribe(
      MobileConfigServiceSubscribeCallback callback,
      @Nullable byte[] paramsMapV2,
      Map<String, String> sessionInfo) {
    // Passes no added params map.
    subscribe(callback, paramsMapV2, null, sessionInfo);
  }

  /**
   * Binds to the service if needed, then subscribes once it is connected. The result comes to the
   * callback, as do the connection, the service's death and changed configs.
   */
  public void subscribe(
      final MobileConfigServiceSubscribeCallback callback,
      @Nullable final byte[] baseParamsMapV2,
      @Nullable final byte[] addedParamsMapV2,
      final Map<String, String> sessionInfo) {
    // Captures the arguments so the same call can run now or later from onServiceBinderConnected.
    Runnable subscribe = new Runnable() {
      @Override
      public void run() {
        callServiceSubscribe(callback, baseParamsMapV2, addedParamsMapV2, sessionInfo);
      }
    };
    // Checking mService and parking the runnable under the lock is atomic with the take-and-clear
    // in onServiceBinderConnected. A subscribe that races a connection is therefore either parked
    // and then run, or sees mService and runs here.
    synchronized (this) {
      mSubscribeCallback = callback;
      if (mService == null) {
        // Replaces any earlier parked subscribe, so only the latest request is sent on connect.
        mPendingSubscribe = subscribe;
        // If a binding is already pending, the request is only parked and no second bind is made.
        if (!mBound && !bindService()) {
          // Cleared so this request cannot run if a later binding succeeds.
          mPendingSubscribe = null;
          callback.onMobileConfigSubscribeFailure("Cannot bind to " + mServicePackage);
        }
        return;
      }
    }
    // Runs outside the lock so the blocking remote call does not hold it.
    subscribe.run();
  }

  private boolean bindService() {
    // Limited to mServicePackage so only that app resolves the action; BIND_AUTO_CREATE starts the
    // service if it is not running.
    Intent intent = new Intent(MobileConfigServiceConstants.SERVICE_ACTION).setPackage(mServicePackage);
    try {
      mBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    } catch (SecurityException e) {
      // A SecurityException leaves mBound unchanged, so a later subscribe tries to bind again.
      handleException(e, "bindService");
      return false;
    }
    if (!mBound) {
      handleError("bindService");
    }
    return mBound;
  }

  private void onServiceBinderConnected(@Nullable IBinder binder) {
    MobileConfigServiceSubscribeCallback callback;
    Runnable pendingSubscribe;
    // asInterface of a null binder gives null; doing this before taking the lock keeps the locked
    // section short.
    IMobileConfigService service = IMobileConfigService.Stub.asInterface(binder);
    synchronized (this) {
      callback = mSubscribeCallback;
      // The pending subscribe is taken and cleared in one locked step, so it runs at most once
      // even if the connection is delivered again.
      pendingSubscribe = mPendingSubscribe;
      mPendingSubscribe = null;
      if (binder != null && service != null) {
        try {
          // If linking fails, the service is still published; the failure is only reported.
          binder.linkToDeath(mDeathRecipient, 0);
        } catch (RemoteException e) {
          handleException(e, "linkToDeath");
        }
        mServiceBinder = binder;
        mService = service;
      } else if (mBound) {
        // Unbound, so that a later subscribe binds again.
        mBound = false;
        mContext.unbindService(mServiceConnection);
      }
    }
    // The callback hears a failure only when a subscribe was waiting; otherwise the missing
    // service is only logged and reported.
    if (service == null) {
      BLog.e(TAG, "No config service in %s", mServicePackage);
      handleError("onServiceConnected");
      if (callback != null && pendingSubscribe != null) {
        callback.onMobileConfigSubscribeFailure("No config service in " + mServicePackage);
      }
      return;
    }
    BLog.d(TAG, "Connected to the config service in %s", mServicePackage);
    if (callback != null) {
      // Called before the parked subscribe runs, so the connect event comes before that
      // subscribe's result.
      callback.onMobileConfigServiceConnected();
    }
    if (pendingSubscribe != null) {
      // Runs outside the lock, on the thread that delivered the connection; for
      // Context.bindService that is the main thread.
      pendingSubscribe.run();
    }
  }

  /** Called on disconnect and on binder death; reports the death once per connection. */
  private void onServiceGone() {
    MobileConfigServiceSubscribeCallback callback;
    synchronized (this) {
      // A null mService means the death was already handled or shutdown ran, so the callback is
      // not told again.
      if (mService == null) {
        return;
      }
      if (mServiceBinder != null) {
        // unlinkToDeath on a binder that has already died returns false and does not throw.
        mServiceBinder.unlinkToDeath(mDeathRecipient, 0);
        mServiceBinder = null;
      }
      // mBound stays true: the binding remains, so a reconnection goes through
      // onServiceBinderConnected without a new bind.
      mService = null;
      callback = mSubscribeCallback;
    }
    BLog.w(TAG, "Config service in %s died", mServicePackage);
    if (callback != null) {
      // Called outside the lock, so the callback can call subscribe, which parks a request until
      // the service reconnects.
      callback.onMobileConfigServiceDied();
    }
  }

  private void callServiceSubscribe(
      MobileConfigServiceSubscribeCallback callback,
      @Nullable byte[] baseParamsMapV2,
      @Nullable byte[] addedParamsMapV2,
      Map<String, String> sessionInfo) {
    // A snapshot of the volatile field; if the service dies between this check and the call, the
    // failure surfaces as a RemoteException below.
    IMobileConfigService service = mService;
    if (service == null) {
      handleError("subscribe");
      callback.onMobileConfigSubscribeFailure("Config service not connected");
      return;
    }
    MobileConfigServiceAPIPicker picker = mServiceAPIPicker;
    // Example for WITH_SESSION_INFO: withProcess is true, withSessionInfo is true and withAdded is
    // false, so the service gets the base map, the session info, the process name and the pid, and
    // a null added map.
    ServiceAPIVersion api =
        picker != null ? picker.pickServiceAPI(mServicePackage) : ServiceAPIVersion.UNKNOWN;
    boolean useCallback = picker != null && picker.useAIDLSubscribeCallback(mServicePackage);
    boolean withProcess = api != ServiceAPIVersion.UNKNOWN && api != ServiceAPIVersion.PARAMS_MAP_ONLY;
    // For WITH_PROCESS_NAME_AND_PID, withProcess is true and withSessionInfo is false, so the
    // process name and pid go out without session info.
    boolean withSessionInfo = withProcess && api != ServiceAPIVersion.WITH_PROCESS_NAME_AND_PID;
    boolean withAdded = api == ServiceAPIVersion.WITH_ADDED_PARAMS_AND_SESSION_INFO
        || api == ServiceAPIVersion.NO_BASE_PARAMS_MAP;
    // NO_BASE_PARAMS_MAP is the only version that drops the base map; every other version wraps
    // baseParamsMapV2 even when it is null.
    ParamsMapWrapper baseParamsMap = api == ServiceAPIVersion.NO_BASE_PARAMS_MAP
        ? null
        : ParamsMapWrapper.forNullableV2AndV4(baseParamsMapV2, null, null);
    ParamsMapWrapper addedParamsMap =
        withAdded ? ParamsMapWrapper.forNullableV2AndV4(addedParamsMapV2, null, null) : null;
    BLog.d(TAG, "subscribe: api %s, AIDL callback %b", api, useCallback);
    try {
      boolean accepted = service.subscribe(
          baseParamsMap,
          addedParamsMap,
          withSessionInfo ? sessionInfo : null,
          withProcess ? Application.getProcessName() : null,
          withProcess ? Process.myPid() : 0,
          useCallback ? mSubscribeCallbackStub : null);
      // With the AIDL callback the service reports the result through it.
      if (!useCallback) {
        // Without the AIDL callback, the boolean return is the only result, and false means the
        // service refused.
        if (accepted) {
          callback.onMobileConfigSubscribeSuccess();
        } else {
          callback.onMobileConfigSubscribeFailure("Subscribe refused by the config service");
        }
      }
    } catch (RemoteException | RuntimeException e) {
      // RuntimeException is caught as well, so a failure thrown from the remote call reaches the
      // callback as a failure string instead of propagating.
      handleException(e, "subscribe");
      callback.onMobileConfigSubscribeFailure(e.toString());
    }
  }

  public void addChangeListener(final String configName, final IMobileConfigChangeListener listener) {
    // Built before the lock is taken and discarded if the pair is already present. With no
    // Handler, onChange runs on a binder thread.
    ContentObserver observer = new ContentObserver(null) {
      @Override
      public void onChange(boolean selfChange) {
        listener.onConfigChanged(configName);
      }
    };
    synchronized (mChangeObservers) {
      if (mChangeObservers.containsKey(Pair.create(configName, listener))) {
        return;
      }
      mChangeObservers.put(Pair.create(configName, listener), observer);
    }
    try {
      // Each config has its own URI, CONFIG_CHANGED_URI with the config name appended as the last
      // segment. notifyForDescendants is false, so only that exact URI fires.
      mContext.getContentResolver().registerContentObserver(
          MobileConfigServiceConstants.CONFIG_CHANGED_URI.buildUpon().appendPath(configName).build(),
          false,
          observer);
    } catch (RuntimeException e) {
      handleException(e, "addChangeListener");
    }
  }

  public void removeChangeListener(String configName, IMobileConfigChangeListener listener) {
    ContentObserver observer;
    synchronized (mChangeObservers) {
      // Pair.create builds a key that equals the stored one by value, so removal needs the same
      // name and an equal listener.
      observer = mChangeObservers.remove(Pair.create(configName, listener));
    }
    if (observer != null) {
      // Done outside the lock; an unknown pair gives null and nothing is unregistered.
      mContext.getContentResolver().unregisterContentObserver(observer);
    }
  }

  /**
   * Returns the answered queries by param name "config:param"; empty when the service cannot be
   * reached.
   */
  public Map<String, MobileConfigValueInfo> getMultiple(
      String[] queries, Map<String, String> sessionInfo) {
    // A new mutable map is returned on every path, so callers can call get on it without a null
    // check.
    Map<String, MobileConfigValueInfo> result = new HashMap<>();
    IMobileConfigService service = mService;
    if (service == null) {
      handleError("getMultiple");
      // With no service the result is empty; getWithOptions treats the missing key as
      // DEFAULT__SERVICE_NOT_FOUND.
      return result;
    }
    try {
      Bundle values = service.getMultiple(queries, sessionInfo);
      for (String paramName : values.keySet()) {
        // getBundle gives null for an entry that is not a Bundle, so such entries are skipped.
        Bundle value = values.getBundle(paramName);
        if (value != null) {
          result.put(paramName, toValueInfo(value));
        }
      }
    } catch (RemoteException | RuntimeException e) {
      // Values read before the exception stay in the result, so a partial map can be returned.
      handleException(e, "getMultiple");
    }
    return result;
  }

  private static MobileConfigValueInfo toValueInfo(Bundle value) {
    // The type codes match ParamsMapEntry. A missing or unknown code gives a null value, which
    // getWithOptions then treats as a type mismatch.
    int type = value.getInt(IMobileConfigService.KEY_TYPE);
    Object typedValue;
    switch (type) {
      case 1:
        typedValue = value.getBoolean(IMobileConfigService.KEY_VALUE);
        break;
      case 2:
        typedValue = value.getLong(IMobileConfigService.KEY_VALUE);
        break;
      case 3:
        typedValue = value.getString(IMobileConfigService.KEY_VALUE);
        break;
      case 4:
        typedValue = value.getDouble(IMobileConfigService.KEY_VALUE);
        break;
      default:
        typedValue = null;
        break;
    }
    // Missing keys take the Bundle defaults: sessionless false, a null logging id, an empty query,
    // source code 0, which maps to UNKNOWN, and timestamp 0.
    return new MobileConfigValueInfo(
        type,
        value.getBoolean(IMobileConfigService.KEY_IS_SESSIONLESS),
        typedValue,
        value.getString(IMobileConfigService.KEY_LOGGING_ID),
        value.getString(IMobileConfigService.KEY_QUERY, ""),
        new MobileConfigValueSourceData(
            MobileConfigValueSource.fromInt(value.getInt(IMobileConfigService.KEY_VALUE_SOURCE)),
            value.getLong(IMobileConfigService.KEY_SERVER_EVAL_TIMESTAMP)));
  }

  /**
   * The four typed getters differ only in the Class they pass, which fixes both the expected boxed
   * type and the cast.
   */
  public Boolean getBooleanWithOptions(
      String paramName, Boolean defaultValue, MobileConfigOptions options, Map<String, String> sessionInfo) {
    return getWithOptions(paramName, defaultValue, Boolean.class, options, sessionInfo);
  }

  public Long getLongWithOptions(
      String paramName, Long defaultValue, MobileConfigOptions options, Map<String, String> sessionInfo) {
    return getWithOptions(paramName, defaultValue, Long.class, options, sessionInfo);
  }

  public Double getDoubleWithOptions(
      String paramName, Double defaultValue, MobileConfigOptions options, Map<String, String> sessionInfo) {
    return getWithOptions(paramName, defaultValue, Double.class, options, sessionInfo);
  }

  public String getStringWithOptions(
      String paramName, String defaultValue, MobileConfigOptions options, Map<String, String> sessionInfo) {
    return getWithOptions(paramName, defaultValue, String.class, options, sessionInfo);
  }

  /**
   * Asks the service for one param, sending the default in the query. options.mValueSourceData is
   * always filled: from the service's answer, or with a DEFAULT__* source when the default is
   * returned.
   */
  private <T> T getWithOptions(
      String paramName,
      T defaultValue,
      Class<T> type,
      MobileConfigOptions options,
      Map<String, String> sessionInfo) {
    // defaultValue must not be null, because toString is called on it. For example, paramName
    // "cfg:p" with default 5L gives the query "cfg:p:5", while an empty string default sends the
    // bare name.
    String defaultString = defaultValue.toString();
    String query = defaultString.isEmpty() ? paramName : paramName + ':' + defaultString;
    // The answer is looked up by the bare param name, not by the query string.
    MobileConfigValueInfo valueInfo = getMultiple(new String[] {query}, sessionInfo).get(paramName);
    if (valueInfo == null) {
      options.mValueSourceData =
          new MobileConfigValueSourceData(MobileConfigValueSource.DEFAULT__SERVICE_NOT_FOUND, -1);
      return defaultValue;
    }
    // Also taken when the value is null, as with type code 0. A long param read through
    // getDoubleWithOptions lands here too, because a Long is not a Double.
    if (!type.isInstance(valueInfo.mValue)) {
      handleError("get " + paramName + ": type " + valueInfo.mType);
      options.mValueSourceData =
          new MobileConfigValueSourceData(MobileConfigValueSource.DEFAULT__MISMATCH_PARAM_TYPE, -1);
      return defaultValue;
    }
    // On a match, the source and evaluation timestamp reported by the service are kept as they
    // are.
    options.mValueSourceData = valueInfo.mValueSourceData;
    return type.cast(valueInfo.mValue);
  }

  /**
   * Returns nothing; failures reach only handleError or handleException.
   */
  public void logExposure(String loggingId, boolean isSessionless) {
    IMobileConfigService service = mService;
    if (service == null) {
      handleError("logExposure");
      return;
    }
    try {
      service.logExposure(loggingId, isSessionless);
    } catch (RemoteException | RuntimeException e) {
      handleException(e, "logExposure");
    }
  }

  /**
   * One remote call covers all the ids, which are passed on as given.
   */
  public void logMultipleExposures(String[] prefixedLoggingIds) {
    IMobileConfigService service = mService;
    if (service == null) {
      handleError("logMultipleExposures");
      return;
    }
    try {
      service.logMultipleExposures(prefixedLoggingIds);
    } catch (RemoteException | RuntimeException e) {
      handleException(e, "logMultipleExposures");
    }
  }

  /**
   * Reads the params map from this app's assets at {@code <assetDirectory>params_map.txt}; null
   * when it is absent. The params map here is always that text asset, so the flag changes nothing.
   */
  @Nullable
  public String getParamsMapContent(String assetDirectory, boolean isTextAsset) {
    // assetDirectory is joined without a separator, so it must end in '/' or be empty for the
    // assets root.
    String path = assetDirectory + PARAMS_MAP_FILE_NAME;
    // try-with-resources closes the stream on both paths. The IOException branch covers a missing
    // file and a read error alike, and both give null after a warning.
    try (InputStream in = mContext.getAssets().open(path)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      // Copies in 8192-byte chunks until read returns -1, since the asset's length is not read up
      // front.
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      BLog.w(TAG, "No params map at %s", path);
      return null;
    }
  }

  @Nullable
  public String getParamsMapContent() {
    // The default location is deviceconfig/params_map.txt in this app's assets.
    return getParamsMapContent(DEFAULT_PARAMS_MAP_DIRECTORY, true);
  }

  /** Unbinds from the service and stops watching config changes. */
  public void shutdown() {
    // The observer lock and the lock on this are taken one after the other and never held
    // together.
    synchronized (mChangeObservers) {
      for (ContentObserver observer : mChangeObservers.values()) {
        mContext.getContentResolver().unregisterContentObserver(observer);
      }
      mChangeObservers.clear();
    }
    synchronized (this) {
      // Dropping the parked subscribe keeps it from running if a connection arrives late.
      mPendingSubscribe = null;
      if (mServiceBinder != null) {
        mServiceBinder.unlinkToDeath(mDeathRecipient, 0);
        mServiceBinder = null;
      }
      // Cleared without calling onMobileConfigServiceDied, so the callback hears nothing of
      // shutdown; a later onServiceDisconnected returns early because mService is null.
      mService = null;
      if (mBound) {
        mBound = false;
        try {
          mContext.unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
          handleException(e, "shutdown");
        }
      }
    }
  }
}
