/*
 * Passes every received intent, unchanged, to a fresh OsConfigBroadcastReceiver, so the user
 * check, action filtering and all handling happen there.
 */
package com.lorletix.configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class OsConfigBroadcastReceiverDCPush extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
      BLog.d("OsConfigBroadcastReceiverDCPush", "Received %s, forwarding it to OsConfigBroadcastReceiver ...", intent.getAction());

      new OsConfigBroadcastReceiver().onReceive(context, intent);
  }
}
