/*
 * Keeps a Context and sends one exposure event per call to the DeviceConfigClient that
 * DeviceConfigHolder returns for that context. Callers pass the name already joined as
 * namespace:name.
 */
package com.lorletix.configuration;

import android.content.Context;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.lorletix.deviceconfigclient.DeviceConfigClient;
import com.lorletix.deviceconfigclient.DeviceConfigHolder;

@Nullsafe(Nullsafe.Mode.LOCAL)
final public class OsConfigExposureReporter {

  final Context mContext;

  public OsConfigExposureReporter(Context context) {
    mContext = context;
  }

  /**
   * The client is looked up on every call rather than stored in a field, and the async log call
   * gives no result back.
   */
  public void reportExposure(final String fullyQualifiedName, final String loggingId) {
    final DeviceConfigClient client = DeviceConfigHolder.getInstance(mContext);

    BLog.d("OsConfigExposureReporter", "Reporting exposure for %s (logging id: %s)", fullyQualifiedName, loggingId);

    client.logExposureAsync(
        fullyQualifiedName,
        loggingId
    );
  }
}
