/*
 * Lists how config overrides reached the device, each with a fixed integer code and a name;
 * fromInt maps a logged code back to its constant and falls back to UNKNOWN.
 */
package com.lorletix.deviceconfigclient.shared;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.proguard.annotations.DoNotStripAny;

import java.util.HashMap;
import java.util.Map;

/**
 * Logged to describe how the config overrides were propagated to the device.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
@DoNotStripAny
public enum ValuePropagationMechanism {
  UNKNOWN(0, "UNKNOWN"),
  NONE(1, "NONE"),
  FETCH(2, "FETCH"),
  GET_DEVICE(3, "GET_DEVICE"),
  SERVICE_PUSH(4, "SERVICE_PUSH"),
  EMERGENCY_PUSH(5, "EMERGENCY_PUSH");

  private final int mCode;
  private final String mName;

  /**
   * Filled by the static block below rather than by the constructor, because enum constants are
   * built before this field is initialized.
   */
  private static final Map<Integer, ValuePropagationMechanism> sCodeToMechanism = new HashMap<>();

  ValuePropagationMechanism(final int code, final String name) {
    this.mCode = code;
    this.mName = name;
  }

  static {
    for (ValuePropagationMechanism mechanism : values()) {
      sCodeToMechanism.put(mechanism.mCode, mechanism);
    }
  }

  /**
   * Example: fromInt(4) gives SERVICE_PUSH, while fromInt(9) or fromInt(-1) finds no entry and
   * gives UNKNOWN.
   */
  public static ValuePropagationMechanism fromInt(final int code) {
    ValuePropagationMechanism mechanism = sCodeToMechanism.get(code);
    if (mechanism == null) {
      return UNKNOWN;
    }
    return mechanism;
  }

  public final int getCode() {
    return mCode;
  }

  public final String getName() {
    return mName;
  }
}
