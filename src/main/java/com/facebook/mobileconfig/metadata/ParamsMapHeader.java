package com.facebook.mobileconfig.metadata;

import com.facebook.infer.annotation.Nullsafe;

/**
 * The first line of a params map: its format version and whether it lists its params by name.
 * Version 0 means the header could not be read.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ParamsMapHeader {
  public final int version;
  public final boolean v2HasNames;

  public ParamsMapHeader(int version, boolean v2HasNames) {
    this.version = version;
    this.v2HasNames = v2HasNames;
  }
}
