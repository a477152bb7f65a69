/*
 * An abstract IntentLogger whose five-argument logIntent drops the unchecked package name and
 * calls the four-argument form, which each concrete subclass must supply.
 */
package com.facebook.secure.logger;

import android.content.Intent;

import com.facebook.infer.annotation.Nullsafe;

import javax.annotation.Nullable;

@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class IntentLoggerBase implements IntentLogger {
  @Override
  public void logIntent(
      String intentName,
      @Nullable String packageName,
      @Nullable @Status String status,
      @Nullable Intent intent,
      @Nullable String packageNameUnchecked) {
    logIntent(intentName, packageName, status, intent);
  }
}
