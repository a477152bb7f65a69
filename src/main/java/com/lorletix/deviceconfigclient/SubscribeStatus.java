package com.lorletix.deviceconfigclient;

import com.facebook.infer.annotation.Nullsafe;

/** Where a client's subscription to the config service stands. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public enum SubscribeStatus {
  UNSUBSCRIBED,
  SUBSCRIBING,
  SUCCEEDED,
}
