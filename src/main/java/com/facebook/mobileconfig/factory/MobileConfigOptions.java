package com.facebook.mobileconfig.factory;

import com.facebook.infer.annotation.Nullsafe;

import javax.annotation.Nullable;

/**
 * Options of a single get from the config service. The service client fills mValueSourceData
 * with the source of the value it returns.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class MobileConfigOptions {
  @Nullable public MobileConfigValueSourceData mValueSourceData;

  /** Asks for the value source. The service client always reports it, so this only chains. */
  public MobileConfigOptions requestForValueSource() {
    return this;
  }
}
