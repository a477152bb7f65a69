/*
 * Forwards each logging call straight to the matching android.util.Log method, and keeps a minimum
 * level that only isLoggable reads; DefaultLoggingDelegate adds the wtf methods.
 */
package com.facebook.debug.log;

import android.util.Log;

import com.facebook.common.logging.LoggingDelegate;
import com.facebook.infer.annotation.Nullsafe;

/**
 * Implements {@link LoggingDelegate} methods by forwarding them to the static {@link Log}
 * methods.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class AbstractLoggingDelegate implements LoggingDelegate {
  /**
   * Starts at 0, so until setMinimumLoggingLevel is called every level of 0 or more counts as
   * loggable.
   */
  private int mMinimumLoggingLevel;

  @Override
  public final void setMinimumLoggingLevel(int level) {
    mMinimumLoggingLevel = level;
  }

  @Override
  public final boolean isLoggable(int level) {
    // The threshold is inclusive: with a minimum of 4, levels 4 and 5 pass and level 3 fails.
    return mMinimumLoggingLevel <= level;
  }

  @Override
  public final void v(String tag, String msg) {
    // None of the output methods check mMinimumLoggingLevel, so filtering depends on callers
    // asking isLoggable first.
    Log.v(tag, msg);
  }

  @Override
  public final void d(String tag, String msg) {
    Log.d(tag, msg);
  }

  @Override
  public final void d(String tag, String msg, Throwable t) {
    Log.d(tag, msg, t);
  }

  @Override
  public final void i(String tag, String msg) {
    Log.i(tag, msg);
  }

  @Override
  public final void w(String tag, String msg) {
    Log.w(tag, msg);
  }

  @Override
  public final void w(String tag, String msg, Throwable t) {
    Log.w(tag, msg, t);
  }

  @Override
  public final void e(String tag, String msg) {
    Log.e(tag, msg);
  }

  @Override
  public final void e(String tag, String msg, Throwable t) {
    Log.e(tag, msg, t);
  }
}
