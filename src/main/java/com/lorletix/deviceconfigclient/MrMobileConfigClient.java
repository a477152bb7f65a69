/*
 * Sends failures reported by the base MobileConfig client to device-config telemetry: exceptions
 * are logged with the operation name, and plain errors with the operation name only.
 */
package com.lorletix.deviceconfigclient;

import android.content.Context;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfigservice.client.base.MobileConfigBaseClient;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class MrMobileConfigClient extends MobileConfigBaseClient {

  public MrMobileConfigClient(String appId, Context context) {
    super(appId, context);
  }

  @Override
  public void handleException(Exception e, String operation) {
    DeviceConfigTelemetryLogger.logMobileConfigClientError(mContext, e, operation);
  }

  @Override
  public void handleError(String operation) {
    // No exception object exists here, so only the operation is logged.
    DeviceConfigTelemetryLogger.logMobileConfigClientError(mContext, operation);
  }
}
