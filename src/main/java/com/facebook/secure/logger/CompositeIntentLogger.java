/*
 * Sends every logging call on to each IntentLogger added so far, in the order they were added,
 * with the arguments unchanged. The five-argument form calls each logger's own five-argument
 * method, so each logger decides what to do with the unchecked package name. Only code in this
 * package can create an instance; IntentLoggerHelper holds the shared one.
 */
package com.facebook.secure.logger;

import android.content.Intent;

import com.facebook.infer.annotation.Nullsafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

@Nullsafe(Nullsafe.Mode.LOCAL)
public final class CompositeIntentLogger extends IntentLoggerBase {
  /**
   * The list is synchronized so that loggers can be added from any thread while others log.
   */
  private final List<IntentLogger> mIntentLoggers = Collections.synchronizedList(new ArrayList<>());

  // package private constructor
  CompositeIntentLogger() {}

  public final void addIntentLogger(IntentLogger intentLogger) {
    mIntentLoggers.add(intentLogger);
  }

  @Override
  public final void logIntent(
      String intentName,
      @Nullable String packageName,
      @Nullable @IntentLogger.Status String status,
      @Nullable Intent intent) {
    // iterate over loggers and call each one

    for (IntentLogger logger : mIntentLoggers) {
      logger.logIntent(intentName, packageName, status, intent);
    }
  }

  @Override
  public final void logIntent(
      String intentName,
      @Nullable String packageName,
      @Nullable @IntentLogger.Status String status,
      @Nullable Intent intent,
      @Nullable String packageNameUnchecked) {
    // iterate over loggers and call each one

    for (IntentLogger logger : mIntentLoggers) {
      logger.logIntent(intentName, packageName, status, intent, packageNameUnchecked);
    }
  }
}
