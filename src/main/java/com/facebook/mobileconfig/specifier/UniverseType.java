package com.facebook.mobileconfig.specifier;

import com.facebook.infer.annotation.Nullsafe;

/** Whose value a param holds, as the config service reports it in its debug listing. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public enum UniverseType {
  UNKNOWN(0),
  DEVICE(1),
  USER(2);

  private final int mCode;

  UniverseType(int code) {
    mCode = code;
  }

  /** Unmapped codes give UNKNOWN. */
  public static UniverseType fromInt(int code) {
    for (UniverseType type : values()) {
      if (type.mCode == code) {
        return type;
      }
    }
    return UNKNOWN;
  }
}
