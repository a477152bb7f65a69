package com.lorletix.deviceconfigclient;

import com.facebook.infer.annotation.Nullsafe;

/**
 * Internal holder of the type information for the primitive type-classes (Boolean, Double, Long,
 * and String).
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class MDCTypes {
  /** Type information for Boolean type-class. */
  private final TypeInfo<Boolean> mBooleanInfo;

  /** Type information for Double type-class. */
  private final TypeInfo<Double> mDoubleInfo;

  /** Type information for Long type-class. */
  private final TypeInfo<Long> mLongInfo;

  /** Type information for String type-class. */
  private final TypeInfo<String> mStringInfo;

  /**
   * There is one TypeInfo per supported type-class: Boolean, Double, Long and String. The fields
   * are final, so the set is fixed once the object is built.
   */
  MDCTypes(
      TypeInfo<Boolean> booleanInfo,
      TypeInfo<Double> doubleInfo,
      TypeInfo<Long> longInfo,
      TypeInfo<String> stringInfo) {
    mBooleanInfo = booleanInfo;
    mDoubleInfo = doubleInfo;
    mLongInfo = longInfo;
    mStringInfo = stringInfo;
  }

  /**
   * Each getter returns the exact instance passed to the constructor.
   */
  TypeInfo<Boolean> getBooleanInfo() {
    return mBooleanInfo;
  }

  TypeInfo<Double> getDoubleInfo() {
    return mDoubleInfo;
  }

  TypeInfo<Long> getLongInfo() {
    return mLongInfo;
  }

  TypeInfo<String> getStringInfo() {
    return mStringInfo;
  }
}
