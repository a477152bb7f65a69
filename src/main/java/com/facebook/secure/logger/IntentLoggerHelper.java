/*
 * Exposes one shared CompositeIntentLogger; callers add loggers to it and send events through it.
 */
package com.facebook.secure.logger;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public final class IntentLoggerHelper {
  public static final CompositeIntentLogger logger = new CompositeIntentLogger();
}
