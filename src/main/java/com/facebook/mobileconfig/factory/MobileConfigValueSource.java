package com.facebook.mobileconfig.factory;

import com.facebook.infer.annotation.Nullsafe;

/**
 * Where a value from the config service comes from. SERVER and MCS_CLIENT_OVERRIDE are real
 * values; every DEFAULT__* source means the service answered with the default. The int code is
 * stored in the disk cache and sent by the service, so codes must never change.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public enum MobileConfigValueSource {
  UNKNOWN(0),
  SERVER(1),
  MCS_CLIENT_OVERRIDE(2),
  DEFAULT__SERVER_RETURNED_NULL(3),
  DEFAULT__SERVER_RETURNED_NULL_EMPTY_UNIT_ID(4),
  DEFAULT__ACCESSED_BEFORE_MC_INIT(5),
  DEFAULT__NO_DATA_ON_DISK(6),
  DEFAULT__ACCESSED_AFTER_MC_DISPOSE(7),
  DEFAULT__MISSING_SERVER_VALUE(8),
  DEFAULT__INVALID_CONFIG_PARAM_NAME(9),
  DEFAULT__SERVICE_NOT_FOUND(10),
  DEFAULT__MISMATCH_UNIT_TYPE(11),
  DEFAULT__MISMATCH_PARAM_TYPE(12),
  DEFAULT__MISMATCH_UNIVERSE_TYPE(13),
  DEFAULT__MISMATCH_STABLE_ID(14);

  private final int mSource;

  MobileConfigValueSource(int source) {
    mSource = source;
  }

  public int getSource() {
    return mSource;
  }

  /** Inverse of getSource; unmapped codes give UNKNOWN. */
  public static MobileConfigValueSource fromInt(int source) {
    for (MobileConfigValueSource valueSource : values()) {
      if (valueSource.mSource == source) {
        return valueSource;
      }
    }
    return UNKNOWN;
  }
}
