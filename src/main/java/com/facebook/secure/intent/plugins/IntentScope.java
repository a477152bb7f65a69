/*
 * Declares two checks that each take an Intent aimed at a receiver and return either an Intent or
 * null.
 */
package com.facebook.secure.intent.plugins;

import android.content.Intent;

import com.facebook.infer.annotation.Nullsafe;

import javax.annotation.Nullable;

@Nullsafe(Nullsafe.Mode.LOCAL)
public interface IntentScope {
  @Nullable Intent enforceReceiverIntent(Intent intent);

  @Nullable Intent enforceReceiverIntentOther(Intent intent);
}
