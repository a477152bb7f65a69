/*
 * Holds the client's values in four maps, one per type, that Builder fills and the state then
 * keeps for its whole life; clear() empties them in place. For each type, the supplier and the
 * updater get the same map and the same lock object, so reads through one and writes through the
 * other of that type exclude each other, while the four types never block one another. Code that
 * reads across types, such as findValueInfo, allValueInfos and clear, takes one type's lock at a
 * time, so what it sees across the four maps is not taken at a single moment. The main callback
 * and the debug flag are pushed to all four updaters after build().
 */
package com.lorletix.deviceconfigclient;

import android.content.Context;
import android.util.Pair;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.metadata.ParamsMapEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import org.json.JSONArray;

/**
 * The client's in-memory values, one map per type, keyed by full param name. Each map has its own
 * lock, shared by its supplier (reads) and updater (writes).
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
class ConfigMemoryState {

  /** Where the values the state started with came from. */
  enum SourceVersion {
    /**
     * The Builder's default when setSourceVersion is never called.
     */
    NONE,
    CACHE_V1,
    CACHE_V2,
  }

  private final Map<String, ValueInfo<Boolean>> mBooleanValues;
  private final Map<String, ValueInfo<Long>> mLongValues;
  private final Map<String, ValueInfo<Double>> mDoubleValues;
  private final Map<String, ValueInfo<String>> mStringValues;
  /**
   * One lock per type: a write of long values does not hold up a read of boolean values.
   */
  private final Object mBooleanLock = new Object();
  private final Object mLongLock = new Object();
  private final Object mDoubleLock = new Object();
  private final Object mStringLock = new Object();

  private final MemoryStateValueSupplier<Boolean> mBooleanSupplier;
  private final MemoryStateValueSupplier<Long> mLongSupplier;
  private final MemoryStateValueSupplier<Double> mDoubleSupplier;
  private final MemoryStateValueSupplier<String> mStringSupplier;
  private final MemoryStateValueUpdater<Boolean> mBooleanUpdater;
  private final MemoryStateValueUpdater<Long> mLongUpdater;
  private final MemoryStateValueUpdater<Double> mDoubleUpdater;
  private final MemoryStateValueUpdater<String> mStringUpdater;

  /**
   * Stored as the builder set it; the state never changes it.
   */
  private final SourceVersion mSourceVersion;
  /** The params map version written with the state to the disk cache. */
  @Nullable private final String mParamsMapVersion;

  /**
   * The state keeps the builder's map objects themselves, not copies, so puts made on the builder
   * after build() also show up in this state.
   */
  private ConfigMemoryState(Builder builder) {
    mBooleanValues = builder.mBooleanValues;
    mLongValues = builder.mLongValues;
    mDoubleValues = builder.mDoubleValues;
    mStringValues = builder.mStringValues;
    mSourceVersion = builder.mSourceVersion;
    mParamsMapVersion = builder.mParamsMapVersion;
    Context context = builder.mContext;
    Map<String, ParamsMapEntry> entries = builder.mParamsMapEntries;
    // Supplier and updater of a type are built on the same map and lock; that shared lock is what
    // serializes their reads and writes.
    mBooleanSupplier = new MemoryStateValueSupplier<>(mBooleanValues, mBooleanLock);
    mLongSupplier = new MemoryStateValueSupplier<>(mLongValues, mLongLock);
    mDoubleSupplier = new MemoryStateValueSupplier<>(mDoubleValues, mDoubleLock);
    mStringSupplier = new MemoryStateValueSupplier<>(mStringValues, mStringLock);
    // All four updaters get the same context and params map entries.
    mBooleanUpdater = new MemoryStateValueUpdater<>(context, entries, mBooleanValues, mBooleanLock);
    mLongUpdater = new MemoryStateValueUpdater<>(context, entries, mLongValues, mLongLock);
    mDoubleUpdater = new MemoryStateValueUpdater<>(context, entries, mDoubleValues, mDoubleLock);
    mStringUpdater = new MemoryStateValueUpdater<>(context, entries, mStringValues, mStringLock);
  }

  MemoryStateValueSupplier<Boolean> getBooleanValueSupplier() {
    return mBooleanSupplier;
  }

  MemoryStateValueSupplier<Long> getLongValueSupplier() {
    return mLongSupplier;
  }

  MemoryStateValueSupplier<Double> getDoubleValueSupplier() {
    return mDoubleSupplier;
  }

  MemoryStateValueSupplier<String> getStringValueSupplier() {
    return mStringSupplier;
  }

  MemoryStateValueUpdater<Boolean> getBooleanValueUpdater() {
    return mBooleanUpdater;
  }

  MemoryStateValueUpdater<Long> getLongValueUpdater() {
    return mLongUpdater;
  }

  MemoryStateValueUpdater<Double> getDoubleValueUpdater() {
    return mDoubleUpdater;
  }

  MemoryStateValueUpdater<String> getStringValueUpdater() {
    return mStringUpdater;
  }

  <R> List<R> getBooleanValues(BiFunction<String, ValueInfo<Boolean>, R> function) {
    // Returns a new list built while the boolean lock is held; the caller may use it freely after
    // release.
    return mapValues(mBooleanValues, mBooleanLock, function);
  }

  <R> List<R> getLongValues(BiFunction<String, ValueInfo<Long>, R> function) {
    return mapValues(mLongValues, mLongLock, function);
  }

  <R> List<R> getDoubleValues(BiFunction<String, ValueInfo<Double>, R> function) {
    return mapValues(mDoubleValues, mDoubleLock, function);
  }

  <R> List<R> getStringValues(BiFunction<String, ValueInfo<String>, R> function) {
    return mapValues(mStringValues, mStringLock, function);
  }

  /**
   * The same callback reaches all four updaters, so a change of any type goes to one place.
   */
  void setMainDeviceConfigCallback(SubscribeState.MainDeviceConfigCallback callback) {
    mBooleanUpdater.setMainDeviceConfigCallback(callback);
    mLongUpdater.setMainDeviceConfigCallback(callback);
    mDoubleUpdater.setMainDeviceConfigCallback(callback);
    mStringUpdater.setMainDeviceConfigCallback(callback);
  }

  void setIsDebugEnvironment(boolean isDebugEnvironment) {
    mBooleanUpdater.setIsDebugEnvironment(isDebugEnvironment);
    mLongUpdater.setIsDebugEnvironment(isDebugEnvironment);
    mDoubleUpdater.setIsDebugEnvironment(isDebugEnvironment);
    mStringUpdater.setIsDebugEnvironment(isDebugEnvironment);
  }

  SourceVersion getMemoryStateSourceVersion() {
    return mSourceVersion;
  }

  @Nullable
  String getParamsMapVersion() {
    return mParamsMapVersion;
  }

  /**
   * Each map is cleared under its own lock, one after another, so a concurrent reader may find
   * booleans already gone while strings are still present.
   */
  void clear() {
    synchronized (mBooleanLock) {
      mBooleanValues.clear();
    }
    synchronized (mLongLock) {
      mLongValues.clear();
    }
    synchronized (mDoubleLock) {
      mDoubleValues.clear();
    }
    synchronized (mStringLock) {
      mStringValues.clear();
    }
  }

  /** Only for debugging! Every field ValueInfo can report, or a note that the param is absent. */
  String debugOnlyGetMemorySnapshot(String paramName) {
    // Searched by type in the order boolean, long, double, string; the first map holding the name
    // wins.
    ValueInfo<?> valueInfo = findValueInfo(paramName);
    if (valueInfo == null) {
      return "Param " + paramName + " is not in the memory state";
    }
    // All flags are on so the snapshot reports every field ValueInfo offers.
    SnapshotQuery query = new SnapshotQuery();
    query.ValueToReturn = true;
    query.ValueForSerialization = true;
    query.ValueReturned = true;
    query.Source = true;
    query.Sessionless = true;
    query.LoggingId = true;
    query.ServerEvalTimestamp = true;
    query.MobileConfigValueSource = true;
    return valueInfo.debugOnlyMemorySnapshot(query);
  }

  /** Only for debugging! Null when the param is not in the memory state. */
  @Nullable
  String debugOnlyGetFullMemorySnapshot(String paramName) {
    ValueInfo<?> valueInfo = findValueInfo(paramName);
    return valueInfo == null ? null : valueInfo.debugOnlyFullMemorySnapshot();
  }

  /** Only for debugging! Each param's value to return. */
  Map<String, Object> debugOnlyGetValues() {
    Map<String, Object> values = new HashMap<>();
    // The pairs are collected under each type's lock, but getValueOnly runs after the locks are
    // released.
    for (Pair<String, ValueInfo<?>> entry : allValueInfos()) {
      values.put(entry.first, entry.second.getValueOnly());
    }
    return values;
  }

  /** Only for debugging! The values already returned to callers. */
  Map<String, Object> debugOnlyGetAllQueriedParamValues() {
    Map<String, Object> values = new HashMap<>();
    for (Pair<String, ValueInfo<?>> entry : allValueInfos()) {
      // Leaves out params that no caller has read yet.
      if (entry.second.wasValueReturned()) {
        values.put(entry.first, entry.second.getValueOnly());
      }
    }
    return values;
  }

  /** Only for debugging! The values already returned to callers, as a JSON array. */
  String debugOnlyGetAllQueriedParamsJsonString() {
    JSONArray params = new JSONArray();
    for (Pair<String, ValueInfo<?>> entry : allValueInfos()) {
      if (entry.second.wasValueReturned()) {
        // Each ValueInfo appends its own entry to the shared array under the param's name.
        entry.second.debugOnlyDumpToJson(params, entry.first);
      }
    }
    return params.toString();
  }

  /**
   * Only for debugging! The value the next get returns and the one a restart would return, or
   * null when the param is not in the memory state.
   */
  @Nullable
  Pair<Object, Object> debugOnlyGetValueToReturnAndValueForSerializationString(String paramName) {
    ValueInfo<?> valueInfo = findValueInfo(paramName);
    // Both values are read one after the other with no lock held, so a concurrent update can fall
    // between them.
    return valueInfo == null
        ? null
        : Pair.create(valueInfo.getValueOnly(), valueInfo.getValueForSerialization());
  }

  @Nullable
  private ValueInfo<?> findValueInfo(String paramName) {
    // If one name were put in two maps, the earlier type hides the later: a name in both the
    // boolean and the string map gives the boolean ValueInfo.
    ValueInfo<?> valueInfo = mBooleanSupplier.getValueInfo(paramName);
    if (valueInfo == null) {
      valueInfo = mLongSupplier.getValueInfo(paramName);
    }
    if (valueInfo == null) {
      valueInfo = mDoubleSupplier.getValueInfo(paramName);
    }
    if (valueInfo == null) {
      valueInfo = mStringSupplier.getValueInfo(paramName);
    }
    return valueInfo;
  }

  private List<Pair<String, ValueInfo<?>>> allValueInfos() {
    // One wildcard-typed Pair::create is adapted with pair::apply for each typed call, because a
    // BiFunction over ValueInfo<?> cannot be passed where ValueInfo<Boolean> is expected.
    BiFunction<String, ValueInfo<?>, Pair<String, ValueInfo<?>>> pair = Pair::create;
    List<Pair<String, ValueInfo<?>>> all = new ArrayList<>();
    all.addAll(getBooleanValues(pair::apply));
    all.addAll(getLongValues(pair::apply));
    all.addAll(getDoubleValues(pair::apply));
    all.addAll(getStringValues(pair::apply));
    return all;
  }

  private static <T, R> List<R> mapValues(
      Map<String, ValueInfo<T>> values,
      Object lock,
      BiFunction<String, ValueInfo<T>, R> function) {
    // The function runs while the lock is held, so a slow function stalls that type's supplier and
    // updater; the list itself is returned after release.
    List<R> result = new ArrayList<>();
    synchronized (lock) {
      for (Map.Entry<String, ValueInfo<T>> entry : values.entrySet()) {
        result.add(function.apply(entry.getKey(), entry.getValue()));
      }
    }
    return result;
  }

  /** Builds a state holding the values put in it, with no callback and debug logging off. */
  static class Builder {
    private final Context mContext;
    private final Map<String, ParamsMapEntry> mParamsMapEntries;
    private final Map<String, ValueInfo<Boolean>> mBooleanValues = new HashMap<>();
    private final Map<String, ValueInfo<Long>> mLongValues = new HashMap<>();
    private final Map<String, ValueInfo<Double>> mDoubleValues = new HashMap<>();
    private final Map<String, ValueInfo<String>> mStringValues = new HashMap<>();
    /**
     * NONE and a null params map version stay unless set.
     */
    private SourceVersion mSourceVersion = SourceVersion.NONE;
    @Nullable private String mParamsMapVersion;

    /**
     * The context and entries are handed to every updater at build time.
     */
    Builder(Context context, Map<String, ParamsMapEntry> paramsMapEntries) {
      mContext = context;
      mParamsMapEntries = paramsMapEntries;
    }

    Builder setSourceVersion(SourceVersion sourceVersion) {
      mSourceVersion = sourceVersion;
      return this;
    }

    Builder setParamsMapVersion(@Nullable String paramsMapVersion) {
      mParamsMapVersion = paramsMapVersion;
      return this;
    }

    Builder putBooleanValue(String paramName, ValueInfo<Boolean> valueInfo) {
      // A second put with the same name replaces the first.
      mBooleanValues.put(paramName, valueInfo);
      return this;
    }

    Builder putLongValue(String paramName, ValueInfo<Long> valueInfo) {
      mLongValues.put(paramName, valueInfo);
      return this;
    }

    Builder putDoubleValue(String paramName, ValueInfo<Double> valueInfo) {
      mDoubleValues.put(paramName, valueInfo);
      return this;
    }

    Builder putStringValue(String paramName, ValueInfo<String> valueInfo) {
      mStringValues.put(paramName, valueInfo);
      return this;
    }

    /**
     * Each call makes a new state, but every state built by one builder shares the builder's maps.
     */
    ConfigMemoryState build() {
      return new ConfigMemoryState(this);
    }
  }
}
