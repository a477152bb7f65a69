package com.lorletix.deviceconfigclient;

import android.content.Context;

import com.facebook.debug.log.BLog;
import com.lorletix.deviceconfigclient.debug.cache.DebugCache;
import com.lorletix.deviceconfigclient.ota.DeviceConfigNoopOtaHelper;
import com.lorletix.deviceconfigclient.ota.IDeviceConfigOtaHelper;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;

import javax.annotation.Nullable;

/**
 * Holds one DeviceConfigClient per process. Every accessor is synchronized on the class.
 */
public final class DeviceConfigHolder {
  private static final String TAG = "DeviceConfigHolder";

  @Nullable private static DeviceConfigClient sDeviceConfigClient = null;
  @Nullable private static DebugCache sDebugCache = null;
  private static IDeviceConfigOtaHelper sOtaHelper = DeviceConfigNoopOtaHelper.INSTANCE;

  // Use this to get a client that is managed by DCHolder. If this is called before a client is
  // initialized, the new DeviceConfigClient will be created and subscribed. Otherwise, the existing
  // instance will be returned.
  //
  // The client stays alive until DCHolder.releaseInstance is called.
  public static synchronized DeviceConfigClient getInstance(Context context) {
    return getInstanceWithDefaultSubscribe(context);
  }

  /**
   * Only the first call creates and subscribes the client, using that call's context. Later calls
   * return the same instance and do not subscribe again.
   */
  public static synchronized DeviceConfigClient getInstanceWithDefaultSubscribe(Context context) {
    if (sDeviceConfigClient == null) {
      sDeviceConfigClient =
          StaticUtilWrapper.getNewDeviceConfigClient(
              context,
              sOtaHelper,
              () -> {
                return new DeviceConfigClient(context, sOtaHelper);
              });
      // A debug cache enabled before the client existed is attached here.
      if (sDebugCache != null) {
        sDeviceConfigClient.setDebugCache(sDebugCache);
      }
      sDeviceConfigClient.subscribe();
    }

    return sDeviceConfigClient;
  }

  // The returned client is always subscribed with the given callback.
  public static synchronized DeviceConfigClient getInstance(
      Context context, DeviceConfigCallback callback) {
    return getInstanceWithCustomSubscribe(context, callback);
  }

  public static synchronized DeviceConfigClient getInstanceWithCustomSubscribe(
      Context context, DeviceConfigCallback callback) {
    if (sDeviceConfigClient == null) {
      sDeviceConfigClient =
          StaticUtilWrapper.getNewDeviceConfigClient(
              context,
              sOtaHelper,
              () -> {
                return new DeviceConfigClient(context, sOtaHelper);
              });
      if (sDebugCache != null) {
        sDeviceConfigClient.setDebugCache(sDebugCache);
      }
    }

    // Subscribes with the callback on every call, including when the instance already existed.
    sDeviceConfigClient.subscribe(callback);

    return sDeviceConfigClient;
  }

  // Returns the managed client without subscribing it. Calls to this should be paired with
  // calls to releaseInstance.
  public static synchronized DeviceConfigClient getInstanceWithoutAutoSubscribe(Context context) {
    if (sDeviceConfigClient == null) {
      sDeviceConfigClient =
          StaticUtilWrapper.getNewDeviceConfigClient(
              context,
              sOtaHelper,
              () -> {
                return new DeviceConfigClient(context, sOtaHelper);
              });
      if (sDebugCache != null) {
        sDeviceConfigClient.setDebugCache(sDebugCache);
      }
    }

    return sDeviceConfigClient;
  }

  public static synchronized void releaseInstance() {
    if (sDeviceConfigClient == null) {
      BLog.w(TAG, "No instance acquired or already released");
      return;
    }

    // Release also resets the OTA helper to noop and drops the debug cache. Both must be set again
    // before the next client is created.
    sDeviceConfigClient.shutdown();
    sDeviceConfigClient = null;
    sOtaHelper = DeviceConfigNoopOtaHelper.INSTANCE;
    sDebugCache = null;
  }

  /**
   * A change after creation only logs an error for a noop/impl switch. The running client keeps
   * the helper it was built with, and the new helper applies to the next client.
   */
  public static synchronized void setOtaHelper(Context context, IDeviceConfigOtaHelper otaHelper) {
    if (sDeviceConfigClient != null) {
      if (otaHelper.isNoop() && !sOtaHelper.isNoop()) {
        DeviceConfigTelemetryLogger.logInternalError(
            context,
            "Trying to change otaHelper to noop after DeviceConfigClient was initialized with impl"
                + " OTA");
      } else if (!otaHelper.isNoop() && sOtaHelper.isNoop()) {
        DeviceConfigTelemetryLogger.logInternalError(
            context,
            "Trying to change otaHelper to impl after DeviceConfigClient was initialized with noop"
                + " OTA");
      }
    }
    sOtaHelper = otaHelper;
  }

  /**
   * Only the first cache is kept, and later ones are ignored until releaseInstance.
   */
  public static synchronized void enableDebugCache(DebugCache debugCache) {
    if (sDebugCache != null) {
      BLog.w(TAG, "Debug cache already enabled");
      return;
    }
    sDebugCache = debugCache;
    if (sDeviceConfigClient == null) {
      return;
    }

    sDeviceConfigClient.setDebugCache(debugCache);
  }

  public static synchronized String getDebugCacheDumpString() {
    if (sDeviceConfigClient != null) {
      return sDeviceConfigClient.getDebugCacheDumpString();
    }
    return "DeviceConfigClient not yet initialized";
  }
}
