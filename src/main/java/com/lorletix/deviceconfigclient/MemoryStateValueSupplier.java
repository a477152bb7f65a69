package com.lorletix.deviceconfigclient;

import androidx.annotation.Nullable;

import com.facebook.infer.annotation.Nullsafe;

import java.util.Map;

/**
 * Read access to the in-memory map. Because the map and its lock are passed in, every holder of
 * this map must use the same lock object.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class MemoryStateValueSupplier<T> {
  /** Map used to store values for MDC. This is the in-memory map. */
  private final Map<String, ValueInfo<T>> mValues;

  /** Lock to synchronize access to mValues. */
  private final Object mValuesLock;

  // CONSTRUCTOR //////////////////////////////////////////////////////////////

  MemoryStateValueSupplier(Map<String, ValueInfo<T>> values, Object valuesLock) {
    mValues = values;
    mValuesLock = valuesLock;
  }

  // METHODS //////////////////////////////////////////////////////////////////

  /**
   * This method returns the value if present in memory state for a param. It does not freeze or
   * log the value returned.
   *
   * @param paramName Param name to get from memory state.
   * @param defaultValue The default value to return if the param is not found in memory state.
   * @return value if found else default value.
   */
  T getValueWithoutFreezing(String paramName, T defaultValue) {
    // A missing entry yields defaultValue. A present entry yields its stored value, even if that
    // equals the default.
    final ValueInfo<T> valueInfo = getValueInfo(paramName);
    if (valueInfo == null) {
      return defaultValue;
    }

    return valueInfo.getValueOnly();
  }

  @Nullable
  ValueInfo<T> getValueInfo(String paramName) {
    // Only the lookup is guarded. The returned ValueInfo is used outside the lock.
    synchronized (mValuesLock) {
      return mValues.get(paramName);
    }
  }
}
