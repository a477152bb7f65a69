/*
 * Holds one loaded parameter schema: entries keyed by param name, an index from config name to
 * param names, typed defaults from a base and an added source, and the raw bytes of both maps.
 * Name and type lookups read the entry map; the typed default getters go through getSchemaDefault,
 * which prefers the base default over the added one. Calling clear() drops the config index, after
 * which every config query answers as if no config exists. Calling clearSubscribeParams() drops
 * both byte arrays, after which hasAddedParamsMap() returns false.
 */
package com.lorletix.deviceconfigclient;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.metadata.ParamsMapEntry;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents the list of available parameters and their metadata.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
class ParamsMap {
  // Default values.
  static final String DEFAULT_STRING = "";
  static final Boolean DEFAULT_BOOLEAN = Boolean.FALSE;
  static final Double DEFAULT_DOUBLE = 0.0;
  static final Long DEFAULT_LONG = 0L;

  private final String mCurrentVersion;
  private final Map<String, ParamsMapEntry> mParamsMapEntries;
  /**
   * Nullable because clear() sets it to null, so every config method below checks for null before
   * using it.
   */
  @Nullable private Map<String, Set<String>> mParamNamesByConfig;

  /**
   * Default values per params extracted from Params Map current version. Has precedence over
   * mAddedParamsDefaultsObjects.
   */
  private final Map<String, Object> mBaseParamsDefaults;

  /**
   * Default values per added params extracted from ota params map. Lower precedence than
   * mBaseParamsDefaults.
   */
  private final Map<String, Object> mAddedParamsDefaultsObjects;

  /** Raw bytes of the base params map; null once cleared by clearSubscribeParams. */
  @Nullable private byte[] mBaseParamsMapV2;

  /** Raw bytes of the added params map; null when absent or cleared. */
  @Nullable private byte[] mAddedParamsMapV2;

  /** Flag that indicates whether the added params map parsed successfully. */
  private boolean mAddedParamsMapIsEmptyOrValid;

  /**
   * The entry map and the config index are wrapped as unmodifiable views, but the two default maps
   * and both byte arrays are stored as given.
   */
  ParamsMap(
      String currentVersion,
      Map<String, ParamsMapEntry> entries,
      Map<String, Set<String>> paramNamesByConfig,
      Map<String, Object> baseParamsDefaults,
      Map<String, Object> addedParamsDefaults,
      @Nullable byte[] baseParamsMapV2,
      @Nullable byte[] addedParamsMapV2,
      boolean addedParamsMapIsEmptyOrValid) {
    mCurrentVersion = currentVersion;
    mParamsMapEntries = Collections.unmodifiableMap(entries);
    mParamNamesByConfig = Collections.unmodifiableMap(paramNamesByConfig);
    mBaseParamsDefaults = baseParamsDefaults;
    mAddedParamsDefaultsObjects = addedParamsDefaults;
    mBaseParamsMapV2 = baseParamsMapV2;
    mAddedParamsMapV2 = addedParamsMapV2;
    mAddedParamsMapIsEmptyOrValid = addedParamsMapIsEmptyOrValid;
  }

  String getCurrentVersion() {
    return mCurrentVersion;
  }

  Map<String, ParamsMapEntry> getEntries() {
    return mParamsMapEntries;
  }

  Set<String> getParamNames() {
    return mParamsMapEntries.keySet();
  }

  boolean hasParamName(String paramName) {
    // A key that is present but mapped to null also counts as absent here.
    return null != mParamsMapEntries.get(paramName);
  }

  boolean isEmpty() {
    return mParamsMapEntries.isEmpty();
  }

  int size() {
    return mParamsMapEntries.size();
  }

  @Nullable
  ParamsMapEntry getEntry(String key) {
    return mParamsMapEntries.get(key);
  }

  Set<String> getConfigNames() {
    // Once clear() has run, this returns a new empty unmodifiable set instead of the index keys.
    return (null == mParamNamesByConfig)
        ? Collections.unmodifiableSet(new HashSet<>())
        : mParamNamesByConfig.keySet();
  }

  boolean hasConfig(String configName) {
    return (null == mParamNamesByConfig) ? false : mParamNamesByConfig.containsKey(configName);
  }

  /**
   * Returns true after clear(), even for an empty array; with the index present, an empty array
   * gives false. Example: for {"a","b"} with only "a" indexed, the loop returns true at "b".
   */
  boolean missingAnyConfigsIn(String[] configNames) {
    if (null == mParamNamesByConfig) {
      return true;
    }

    for (String name : configNames) {
      if (!mParamNamesByConfig.containsKey(name)) {
        return true;
      }
    }

    return false;
  }

  Set<String> getParamNamesFromConfig(String configName) {
    if (null == mParamNamesByConfig) {
      return Collections.unmodifiableSet(new HashSet<>());
    }

    Set<String> names = mParamNamesByConfig.get(configName);
    return null == names ? Collections.unmodifiableSet(new HashSet<>()) : names;
  }

  /**
   * A default of the wrong type also falls back. Example: if the stored default is Long 5, this
   * returns FALSE.
   */
  Boolean getBooleanDefault(String paramName, Context context) {
    Object value = getSchemaDefault(paramName, context);
    return (value instanceof Boolean) ? (Boolean) value : DEFAULT_BOOLEAN;
  }

  Double getDoubleDefault(String paramName, Context context) {
    Object value = getSchemaDefault(paramName, context);
    return (value instanceof Double) ? (Double) value : DEFAULT_DOUBLE;
  }

  Long getLongDefault(String paramName, Context context) {
    Object value = getSchemaDefault(paramName, context);
    return (value instanceof Long) ? (Long) value : DEFAULT_LONG;
  }

  String getStringDefault(String paramName, Context context) {
    Object value = getSchemaDefault(paramName, context);
    return (value instanceof String) ? (String) value : DEFAULT_STRING;
  }

  @Nullable
  Object getSchemaDefault(String paramName, Context context) {
    // Both sources are checked so that an overlap can be logged. Example: base true and added
    // false logs the pair and returns true; if both are missing, the result is null.
    Object base = mBaseParamsDefaults.get(paramName);
    Object added = mAddedParamsDefaultsObjects.get(paramName);
    if (null != base && null != added) {
      DeviceConfigTelemetryLogger.logOverlappingDefaultParameters(
          context, paramName, base, added);
    }

    return (null != base) ? base : added;
  }

  @Nullable
  byte[] getBaseParamsMapV2() {
    return mBaseParamsMapV2;
  }

  @Nullable
  byte[] getAddedParamsMapV2() {
    return mAddedParamsMapV2;
  }

  boolean isAddedParamsMapEmptyOrValid() {
    return mAddedParamsMapIsEmptyOrValid;
  }

  /**
   * Only the raw bytes are released here; entries, defaults and the config index stay usable.
   */
  void clearSubscribeParams() {
    mBaseParamsMapV2 = null;
    mAddedParamsMapV2 = null;
  }

  void clear() {
    mParamNamesByConfig = null;
  }

  boolean hasAddedParamsMap() {
    return (null != mAddedParamsMapV2);
  }

  @VisibleForTesting
  Map<String, Object> getAddedParamsDefaultsForTesting() {
    return mAddedParamsDefaultsObjects;
  }

  /**
   * Returns the param type for the requested param name. If the param is not known, the UNKNOWN
   * param type value is returned. The returned type is one of {@link
   * com.lorletix.deviceconfigclient.DeviceConfigClient.ParamType}.
   *
   * @param paramName name of the param to retrieve
   * @return the param's type
   */
  public DeviceConfigClient.ParamType getParamType(String paramName) {
    // Type codes 1 to 4 map to BOOLEAN, LONG, STRING and DOUBLE, the same codes ParamsMapLoader
    // uses to parse defaults. Any other code, or a missing entry, gives UNKNOWN.
    ParamsMapEntry entry = getEntry(paramName);
    if (null != entry) {
      switch (entry.paramType) {
        case 1:
          return DeviceConfigClient.ParamType.BOOLEAN;
        case 2:
          return DeviceConfigClient.ParamType.LONG;
        case 3:
          return DeviceConfigClient.ParamType.STRING;
        case 4:
          return DeviceConfigClient.ParamType.DOUBLE;
      }
    }
    return DeviceConfigClient.ParamType.UNKNOWN;
  }
}
