/*
 * Shared delegate reached through sInstance that reports wtf calls with Log.e rather than Log.wtf,
 * so they appear at error level.
 */
package com.facebook.debug.log;

import android.util.Log;

import com.facebook.infer.annotation.Nullsafe;

/** Default Android logging delegate; wtf messages are logged at error level. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class DefaultLoggingDelegate extends AbstractLoggingDelegate {

  public static final DefaultLoggingDelegate sInstance = new DefaultLoggingDelegate();

  /**
   * Being protected on a final class, this constructor can only be called from this package.
   */
  protected DefaultLoggingDelegate() {}

  @Override
  public final void wtf(String tag, String msg) {
    Log.e(tag, msg);
  }

  @Override
  public final void wtf(String tag, String msg, Throwable t) {
    Log.e(tag, msg, t);
  }
}
