/*
 * Records a named intent event with an optional package, status and Intent. By default the
 * five-argument form drops the unchecked package name and calls the four-argument form, so an
 * implementation only has to supply that one.
 */
package com.facebook.secure.logger;

import android.content.Intent;

import com.facebook.infer.annotation.Nullsafe;

import javax.annotation.Nullable;

@Nullsafe(Nullsafe.Mode.LOCAL)
public interface IntentLogger {
  @interface Status {}

  void logIntent(
      String intentName,
      @Nullable String packageName,
      @Nullable @Status String status,
      @Nullable Intent intent);

  default void logIntent(
      String intentName,
      @Nullable String packageName,
      @Nullable @Status String status,
      @Nullable Intent intent,
      @Nullable String packageNameUnchecked) {
    logIntent(intentName, packageName, status, intent);
  }
}
