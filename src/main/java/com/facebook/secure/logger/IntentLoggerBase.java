package com.facebook.secure.logger;

import android.content.Intent;

import com.facebook.infer.annotation.Nullsafe;

import javax.annotation.Nullable;

@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class IntentLoggerBase implements IntentLogger {
  /**
   * Drops the fifth argument; subclasses override this form to use it.
   */
  @Override
  public void logIntent(
      String eventId,
      @Nullable String eventType,
      @Nullable @Status String status,
      @Nullable Intent obj,
      @Nullable String action) {
    logIntent(eventId, eventType, status, obj);
  }
}
