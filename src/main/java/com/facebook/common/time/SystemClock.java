/*
 * A singleton Clock that reads the system wall clock, so its readings can jump when the device
 * time is changed.
 */
package com.facebook.common.time;

import com.facebook.infer.annotation.Nullsafe;

/** Wall-clock time, as System.currentTimeMillis() gives it. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class SystemClock implements Clock {

  public static final SystemClock INSTANCE = new SystemClock();

  private SystemClock() {}

  @Override
  public long now() {
    return System.currentTimeMillis();
  }
}
