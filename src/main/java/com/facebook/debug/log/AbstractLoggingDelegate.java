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
   * Defaults to 0, so every level counts as loggable until a minimum is set.
   */
  private int mMinimumLoggingLevel;

  @Override
  public final void setMinimumLoggingLevel(int level) {
    mMinimumLoggingLevel = level;
  }

  @Override
  public final boolean isLoggable(int level) {
    // Inclusive: with a minimum of Log.WARN (5), levels 5 and 6 pass and Log.DEBUG (3) does not.
    return mMinimumLoggingLevel <= level;
  }

  @Override
  public final void v(String s1, String s2) {
    // Forwarding never consults the minimum level; filtering is left to callers through
    // isLoggable.
    Log.v(s1, s2);
  }

  @Override
  public final void d(String s1, String s2) {
    Log.d(s1, s2);
  }

  @Override
  public final void d(String s1, String s2, Throwable t) {
    Log.d(s1, s2, t);
  }

  @Override
  public final void i(String s1, String s2) {
    Log.i(s1, s2);
  }

  @Override
  public final void w(String s1, String s2) {
    Log.w(s1, s2);
  }

  @Override
  public final void w(String s1, String s2, Throwable t) {
    Log.w(s1, s2, t);
  }

  @Override
  public final void e(String s1, String s2) {
    Log.e(s1, s2);
  }

  @Override
  public final void e(String s1, String s2, Throwable t) {
    Log.e(s1, s2, t);
  }
}
