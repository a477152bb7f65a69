package com.lorletix.deviceconfigclient;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.factory.MobileConfigOptions;
import com.lorletix.deviceconfigclient.shared.logging.ValueType;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Packages together all the functionality and info needed to handle a specific type of param
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class TypeInfo<T> {
  /**
   * The four ValueTypes label the process checkpoint, device checkpoint, on-the-fly and latest
   * values of this type.
   */
  private final ValueType mProcessValueType;
  private final ValueType mDeviceValueType;
  private final ValueType mOnTheFlyValueType;
  private final ValueType mLatestValueType;

  /**
   * Stored and returned unchanged.
   */
  private final int mMobileConfigParamType;

  /**
   * One default for the whole type. getDefault looks up a default for each param name.
   */
  private final T mTypeDefault;
  private final Function<String, T> mDefaultSupplier;
  /**
   * Reads the value for a param name under the given MobileConfig options.
   */
  private final BiFunction<String, MobileConfigOptions, T> mServiceValueSupplier;

  TypeInfo(
      ValueType processCheckpointValueType,
      ValueType deviceCheckpointValueType,
      ValueType onTheFlyValueType,
      ValueType latestValueType,
      int mobileConfigParamType,
      T typeDefault,
      Function<String, T> defaultSupplier,
      BiFunction<String, MobileConfigOptions, T> serviceValueSupplier) {
    mProcessValueType = processCheckpointValueType;
    mDeviceValueType = deviceCheckpointValueType;
    mOnTheFlyValueType = onTheFlyValueType;
    mLatestValueType = latestValueType;
    mMobileConfigParamType = mobileConfigParamType;
    mTypeDefault = typeDefault;
    mDefaultSupplier = defaultSupplier;
    mServiceValueSupplier = serviceValueSupplier;
  }

  ValueType getProcessValueType() {
    return mProcessValueType;
  }

  ValueType getDeviceValueType() {
    return mDeviceValueType;
  }

  ValueType getOnTheFlyValueType() {
    return mOnTheFlyValueType;
  }

  ValueType getLatestValueType() {
    return mLatestValueType;
  }

  int getMobileConfigParamType() {
    return mMobileConfigParamType;
  }

  // The default value of this param type
  T getTypeDefault() {
    return mTypeDefault;
  }

  /**
   * Returns the default value for the param.
   *
   * @param paramName the name of the param to fetch.
   * @return the default value.
   */
  T getDefault(String paramName) {
    return mDefaultSupplier.apply(paramName);
  }

  /**
   * Returns the value of the param from service.
   *
   * @param paramName the name of the param to fetch.
   * @param paramOptions the MobileConfig options for the specified param.
   * @return the service value.
   */
  T getServiceValue(String paramName, MobileConfigOptions paramOptions) {
    return mServiceValueSupplier.apply(paramName, paramOptions);
  }
}
