/*
 * Filters exposure requests before handing them to ExposureLogger. It drops blank logging ids, ids
 * already sent in this process and params missing from the ParamsMap, then queues the rest with
 * the param's sessionless flag. The mExposedLoggingIds set and the synchronized method together
 * keep a logging id from being queued twice while the handler lives.
 */
package com.lorletix.deviceconfigclient;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.metadata.ParamsMapEntry;
import com.facebook.mobileconfigservice.client.base.MobileConfigBaseClient;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;
import com.lorletix.deviceconfigclient.shared.logging.ValueType;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class ExposureHandler {
  private final Context mContext;
  private final ParamsMap mParamsMap;
  private final ExposureLogger mExposureLogger;
  /**
   * Logging ids already accepted by the logger; an id is added only after logExposureAsync returns
   * true.
   */
  private final Set<String> mExposedLoggingIds;

  public ExposureHandler(
      Context context,
      MobileConfigBaseClient mobileConfigFacebookServiceBaseClient,
      DeviceConfigClient.AsyncWorkManager asyncWorkManager,
      ParamsMap paramsMap,
      boolean canLogMultipleExposures) {
    mExposedLoggingIds = ConcurrentHashMap.newKeySet();
    mContext = context;
    mParamsMap = paramsMap;

    mExposureLogger =
        new ExposureLogger(
            context,
            mobileConfigFacebookServiceBaseClient,
            asyncWorkManager,
            canLogMultipleExposures);
  }

  public synchronized <Type> void sendExposureToService(
      String paramName,
      @Nullable String loggingId,
      @Nullable Type value,
      @Nullable ValueType valueType) {
    // Null or empty ids carry nothing to log and are dropped silently.
    if (loggingId == null || TextUtils.isEmpty(loggingId)) {
      return;
    }

    // This prevents logging the same loggingId twice in one process.
    if (mExposedLoggingIds.contains(loggingId)) {
      return;
    }

    ParamsMapEntry paramInfo = mParamsMap.getEntry(paramName);
    if (paramInfo == null) {
      DeviceConfigTelemetryLogger.logInternalError(
          mContext,
          "[ExposureHandler::sendExposureToService] "
              + paramName
              + " does not exist in our in-memory params map");
      return;
    }

    boolean isSessionless = paramInfo.isSessionless();
    // A false result means the id is already pending in the logger, so it is neither recorded here
    // nor reported to telemetry again.
    if (!mExposureLogger.logExposureAsync(loggingId, isSessionless)) {
      return;
    }

    mExposedLoggingIds.add(loggingId);
    DeviceConfigTelemetryLogger.logSendExposure(
        mContext, paramName, String.valueOf(value), loggingId, isSessionless);

    // Exposures are not expected from the getDeviceValue flow
    if (valueType != null && valueType.isDeviceValueType()) {
      DeviceConfigTelemetryLogger.logInternalError(
          mContext,
          "[ExposureHandler::sendExposureToService] unexpected exposure logged from getDeviceValue"
              + " flow for param '"
              + paramName
              + "' of value type '"
              + valueType.name()
              + "'");
    }
  }
}
