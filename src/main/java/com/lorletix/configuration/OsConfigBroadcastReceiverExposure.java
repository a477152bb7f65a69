/*
 * Accepts intents through the doReceive hook of the PublicStaticBroadcastReceiver base class and
 * hands exposure-start intents to a new OsConfigBroadcastReceiver, whose exposure case reads the
 * namespace, name and logging id extras.
 */
package com.lorletix.configuration;

import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.secure.receiver.BroadcastReceiverLike;
import com.facebook.secure.receiver.PublicStaticBroadcastReceiver;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class OsConfigBroadcastReceiverExposure extends PublicStaticBroadcastReceiver {

  @Override
  public void doReceive(Context context, Intent intent, BroadcastReceiverLike container) {
    // Any other action is logged and dropped, so only exposure intents reach the shared handler.
    if (!"vros.provider.deviceconfig.action.EXPOSURE_START".equals(intent.getAction())) {
      BLog.i("OsConfigBroadcastReceiverExposure", "Couldn't handle action \"%s\"", intent.getAction());
      return;
    }

    BLog.d("OsConfigBroadcastReceiverExposure", "Received %s, forwarding it to OsConfigBroadcastReceiver ...", intent.getAction());

    new OsConfigBroadcastReceiver().onReceive(context, intent);
  }
}
