/*
 * Holds one param's debug data in public final fields, filled only through the nested Builder.
 * createDebugOnlyValueInfo gives an empty builder, each setter stores one value and returns the
 * same builder for chaining, and build copies all nine builder fields into a new instance. Fields
 * never set stay null, false or 0.
 */
package com.lorletix.deviceconfigclient;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.factory.MobileConfigValueSourceData;
import com.facebook.mobileconfig.specifier.UniverseType;

import javax.annotation.Nullable;

/**
 * Only for debugging! One param as the config service's debug provider lists it, or an override
 * to send to it (only the name and the overridden value are used then; a null value clears it).
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class DebugOnlyValueInfo {
  @Nullable public final String mConfigParamName;
  @Nullable public final Object mDeviceWideCachedValue;
  @Nullable public final Object mMobileConfigServiceValue;
  @Nullable public final Object mOverriddenValue;
  @Nullable public final String mLoggingId;
  public final boolean mIsSessionless;
  @Nullable public final UniverseType mUniverseType;
  /**
   * Stays 0 when setValueType is never called, and 0 matches none of the type codes listed at
   * setValueType.
   */
  public final int mValueType;
  @Nullable public final MobileConfigValueSourceData mValueSourceData;

  /**
   * Private, so build is the only way to make one. The builder's fields are read once here, so
   * later setter calls on the same builder do not change an instance already built, though both
   * still point at the same value objects.
   */
  private DebugOnlyValueInfo(Builder builder) {
    mConfigParamName = builder.mConfigParamName;
    mDeviceWideCachedValue = builder.mDeviceWideCachedValue;
    mMobileConfigServiceValue = builder.mMobileConfigServiceValue;
    mOverriddenValue = builder.mOverriddenValue;
    mLoggingId = builder.mLoggingId;
    mIsSessionless = builder.mIsSessionless;
    mUniverseType = builder.mUniverseType;
    mValueType = builder.mValueType;
    mValueSourceData = builder.mValueSourceData;
  }

  /**
   * The only accessor; every other field is read directly.
   */
  @Nullable
  public Object getOverriddenValue() {
    return mOverriddenValue;
  }

  public static class Builder {
    @Nullable private String mConfigParamName;
    @Nullable private Object mDeviceWideCachedValue;
    @Nullable private Object mMobileConfigServiceValue;
    @Nullable private Object mOverriddenValue;
    @Nullable private String mLoggingId;
    private boolean mIsSessionless;
    @Nullable private UniverseType mUniverseType;
    private int mValueType;
    @Nullable private MobileConfigValueSourceData mValueSourceData;

    /**
     * Private so that createDebugOnlyValueInfo is the only way to get a builder.
     */
    private Builder() {}

    public static Builder createDebugOnlyValueInfo() {
      return new Builder();
    }

    public Builder setConfigParamName(String configParamName) {
      mConfigParamName = configParamName;
      return this;
    }

    public Builder setDeviceWideCachedValue(@Nullable Object deviceWideCachedValue) {
      mDeviceWideCachedValue = deviceWideCachedValue;
      return this;
    }

    public Builder setMobileConfigServiceValue(@Nullable Object mobileConfigServiceValue) {
      mMobileConfigServiceValue = mobileConfigServiceValue;
      return this;
    }

    public Builder setOverriddenValue(@Nullable Object overriddenValue) {
      mOverriddenValue = overriddenValue;
      return this;
    }

    public Builder setLoggingId(String loggingId) {
      mLoggingId = loggingId;
      return this;
    }

    public Builder setIsSessionless(boolean isSessionless) {
      mIsSessionless = isSessionless;
      return this;
    }

    public Builder setUniverseType(@Nullable UniverseType universeType) {
      mUniverseType = universeType;
      return this;
    }

    /** 1 boolean, 2 long, 3 string, 4 double. */
    public Builder setValueType(int valueType) {
      mValueType = valueType;
      return this;
    }

    public Builder setValueSourceData(MobileConfigValueSourceData valueSourceData) {
      mValueSourceData = valueSourceData;
      return this;
    }

    /**
     * Can be called more than once; each call makes a separate instance from the builder's values
     * at that moment.
     */
    public DebugOnlyValueInfo build() {
      return new DebugOnlyValueInfo(this);
    }
  }
}
