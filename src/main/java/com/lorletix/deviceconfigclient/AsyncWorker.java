/*
 * A Runnable base class that runs a subclass's doWork and passes any Throwable, Errors included,
 * to the telemetry logger instead of letting it escape the running thread.
 */
package com.lorletix.deviceconfigclient;

import android.content.Context;

import com.facebook.infer.annotation.Nullsafe;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;

@Nullsafe(Nullsafe.Mode.LOCAL)
abstract class AsyncWorker implements Runnable {
  protected final Context mContext;

  public AsyncWorker(final Context context) {
    mContext = context;
  }

  @Override
  public void run() {
    try {
      doWork();
    } catch (Throwable exception) {
      DeviceConfigTelemetryLogger.logInternalError(mContext, exception);
    }
  }

  abstract void doWork();
}
