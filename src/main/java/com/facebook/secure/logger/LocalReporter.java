/*
 * Reports each error to the Android log at error level, with the type as the tag and the
 * throwable's stack trace.
 */
package com.facebook.secure.logger;

import android.util.Log;

import com.facebook.infer.annotation.Nullsafe;

import javax.annotation.Nullable;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class LocalReporter implements Reporter {
  @Override
  public final void report(String type, String msg, @Nullable Throwable e) {
    Log.e(type, msg, e);
  }
}
