/*
 * Public flags, each false until a caller sets it, and each picking one value field for
 * debugOnlyMemorySnapshot to include.
 */
package com.lorletix.deviceconfigclient;

import com.facebook.infer.annotation.Nullsafe;

/** Chooses what ValueInfo.debugOnlyMemorySnapshot includes. */
@Nullsafe(Nullsafe.Mode.LOCAL)
class SnapshotQuery {
  public boolean ValueToReturn;
  public boolean ValueForSerialization;
  public boolean ValueReturned;
  public boolean Source;
  public boolean Sessionless;
  public boolean LoggingId;
  public boolean ServerEvalTimestamp;
  public boolean MobileConfigValueSource;
}
