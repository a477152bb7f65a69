package com.facebook.debug.log;

import android.util.Log;

import com.facebook.infer.annotation.Nullsafe;

/** Default Android logging delegate; wtf messages are logged at error level. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class DefaultLoggingDelegate extends AbstractLoggingDelegate {

  public static final DefaultLoggingDelegate sInstance = new DefaultLoggingDelegate();

  protected DefaultLoggingDelegate() {}

  @Override
  public final void wtf(String s1, String s2) {
    // Sent to Log.e instead of Log.wtf, so wtf messages never reach the platform's wtf handling.
    Log.e(s1, s2);
  }

  @Override
  public final void wtf(String s1, String s2, Throwable t) {
    Log.e(s1, s2, t);
  }
}
