/*
 * Holds one param value as two separate ValueLoggingIdPair records: one that reads are served
 * from, whose returned flag records whether the value was handed out, and one kept for
 * serialization that is rewritten only when incoming data differs from what it holds. The
 * constructor fills both with the same fields; update overwrites the returned pair every time and
 * then delegates to updateSerializationValues, whose boolean tells the caller whether the
 * serialized copy changed. The sessionless and on-the-fly flags sit beside the pairs, and the
 * debug and size methods read across both.
 */
package com.lorletix.deviceconfigclient;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.factory.MobileConfigValueSource;
import com.lorletix.deviceconfigclient.shared.ValuePropagationMechanism;

import java.util.ArrayList;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Nullsafe(Nullsafe.Mode.LOCAL)
class ValueInfo<Type> {
  private static final String TAG = "ValueInfo";

  /**
   * Pair that getters read from; each update replaces its fields and clears its returned flag.
   */
  private ValueLoggingIdPair<Type> mPairToReturn;
  /**
   * Pair used for serialization; it keeps its last stored content until an update brings a
   * differing field.
   */
  private ValueLoggingIdPair<Type> mPairForSerialization;

  private final boolean mSessionless;

  /**
   * Set only by setAsOnTheFlyValue and never cleared here, so it stays true across later update
   * calls.
   */
  private boolean mValueFromOnTheFlyUpdate = false;

  public ValueInfo(
      Type value,
      @Nullable String loggingId,
      boolean sessionless,
      Source source,
      long serverEvalTimestamp,
      MobileConfigValueSource mobileConfigValueSource,
      ValuePropagationMechanism valuePropagationMechanism) {
    // Two distinct pair objects are built so the returned pair can change freely while the
    // serialization pair is compared independently; both use the six-argument constructor, so
    // markAccessed on them runs an empty action.
    mPairToReturn =
        new ValueLoggingIdPair<>(
            value,
            loggingId,
            serverEvalTimestamp,
            source,
            mobileConfigValueSource,
            valuePropagationMechanism);

    mPairForSerialization =
        new ValueLoggingIdPair<>(
            value,
            loggingId,
            serverEvalTimestamp,
            source,
            mobileConfigValueSource,
            valuePropagationMechanism);

    mSessionless = sessionless;
  }

  public ValueLoggingIdPair<Type> getPairToReturn() {
    return mPairToReturn;
  }

  public Type getValueOnly() {
    return mPairToReturn.getValue();
  }

  /**
   * The flag is set before reading and stays true until the next update, because setValues resets
   * it to false.
   */
  public Type getValueAndSetReturned() {
    mPairToReturn.setAsReturned();
    return mPairToReturn.getValue();
  }

  public String getSource() {
    // Returns the enum constant name, for example "SERVICE_GET", and throws NullPointerException
    // if the pair holds a null source.
    return mPairToReturn.getSource().name();
  }

  public Type getValueForSerialization() {
    return mPairForSerialization.getValue();
  }

  @Nullable
  public String getLoggingIdForSerialization() {
    return mPairForSerialization.getLoggingId();
  }

  public long getServerEvalTimestampForSerialization() {
    return mPairForSerialization.getServerEvalTimestamp();
  }

  public MobileConfigValueSource getValueSourceForSerialization() {
    return mPairForSerialization.getMobileConfigValueSource();
  }

  public ValuePropagationMechanism getValuePropagationMechanismForSerialization() {
    return mPairForSerialization.getValuePropagationMechanism();
  }

  boolean update(
      Type value,
      @Nullable String loggingId,
      long serverEvalTimestamp,
      Source source,
      MobileConfigValueSource mobileConfigValueSource,
      ValuePropagationMechanism valuePropagationMechanism) {
    // Overwritten even when nothing changed, which also clears the returned flag.
    mPairToReturn.setValues(
        value,
        loggingId,
        serverEvalTimestamp,
        source,
        mobileConfigValueSource,
        valuePropagationMechanism);
    // The result reports only whether the serialization pair changed, not the returned pair.
    return updateSerializationValues(
        value,
        loggingId,
        serverEvalTimestamp,
        source,
        mobileConfigValueSource,
        valuePropagationMechanism);
  }

  boolean updateSerializationValues(
      Type value,
      @Nullable String loggingId,
      long serverEvalTimestamp,
      Source source,
      MobileConfigValueSource mobileConfigValueSource,
      ValuePropagationMechanism valuePropagationMechanism) {
    // Value and logging id are compared with Objects.equals, the timestamp and enums with ==; for
    // example same value and id but timestamp 100 against 200 is unequal, so the pair is rewritten
    // and true is returned.
    boolean equal =
        mPairForSerialization.isEqual(
            value,
            loggingId,
            serverEvalTimestamp,
            source,
            mobileConfigValueSource,
            valuePropagationMechanism);

    if (!equal) {
      mPairForSerialization.setValues(
          value,
          loggingId,
          serverEvalTimestamp,
          source,
          mobileConfigValueSource,
          valuePropagationMechanism);
    }

    // True means the serialization data changed and the caller may need to persist it again.
    return !equal;
  }

  void setAsReturned() {
    mPairToReturn.setAsReturned();
  }

  void setAsOnTheFlyValue() {
    mValueFromOnTheFlyUpdate = true;
  }

  public boolean wasValueReturned() {
    return mPairToReturn.wasValueReturned();
  }

  /**
   * True only when the returned pair's source is SERVICE_GET; a source of DEFAULT_VALUE makes
   * isDefaultValue true instead.
   */
  public boolean hasValueSetFromService() {
    return mPairToReturn.getSource() == Source.SERVICE_GET;
  }

  public boolean isDefaultValue() {
    return mPairToReturn.getSource() == Source.DEFAULT_VALUE;
  }

  /**
   * Indicates whether this value is sessionless (as opposed to session-based).
   *
   * @return whether this value is sessionless.
   */
  public boolean isSessionless() {
    return mSessionless;
  }

  /**
   * @return the server-provided logging id if available.
   */
  @Nullable
  public String getLoggingId() {
    return mPairToReturn.getLoggingId();
  }

  /**
   * @return the server evaluation timestamp if available.
   */
  public long getServerEvalTimestamp() {
    return mPairToReturn.getServerEvalTimestamp();
  }

  public MobileConfigValueSource getValueSource() {
    return mPairToReturn.getMobileConfigValueSource();
  }

  public boolean isValueFromOnTheFlyUpdate() {
    return mValueFromOnTheFlyUpdate;
  }

  public ValuePropagationMechanism getValuePropagationMechanism() {
    return mPairToReturn.getValuePropagationMechanism();
  }

  /**
   * Only for debugging!
   *
   * <p>Returns info including (optionally):
   *
   * <ul>
   *   <li>value to return
   *   <li>value for serialization
   *   <li>has been queried
   *   <li>source
   *   <li>session-less
   *   <li>logging id
   *   <li>server evaluation timestamp
   *   <li>MobileConfig value source
   * </ul>
   *
   * @param query tells the function what to include in returned string with true/false.
   * @return logged info
   */
  public String debugOnlyMemorySnapshot(SnapshotQuery query) {
    // Only flagged items are collected, joined with " - ": ValueToReturn and Source set gives
    // "ValueToReturn: 5 - Source: SERVICE_GET", and a query with no flags set gives an empty
    // string.
    ArrayList<String> components = new ArrayList<>();

    // This info is with the mPairToReturn (the value and related info returned to client)
    if (query.ValueToReturn) {
      components.add("ValueToReturn: " + mPairToReturn.getValue());
    }

    if (query.ValueForSerialization) {
      components.add("ValueForSerialization: " + mPairForSerialization.getValue());
    }

    if (query.ValueReturned) {
      components.add("ValueReturned: " + mPairToReturn.wasValueReturned());
    }

    if (query.Source) {
      components.add("Source: " + mPairToReturn.getSource());
    }

    if (query.Sessionless) {
      components.add("Sessionless: " + mSessionless);
    }

    if (query.LoggingId) {
      components.add("LoggingId: " + mPairToReturn.getLoggingId());
    }

    if (query.ServerEvalTimestamp) {
      components.add("ServerEvalTimestamp: " + mPairToReturn.getServerEvalTimestamp());
    }

    if (query.MobileConfigValueSource) {
      components.add("MobileConfigValueSource: " + mPairToReturn.getMobileConfigValueSource());
    }

    return String.join(" - ", components);
  }

  /**
   * Only for debugging!
   *
   * <p>Returns all supported info about value (& type etc.) that is stored in memory.
   */
  public String debugOnlyFullMemorySnapshot() {
    StringBuilder result = new StringBuilder();

    result.append("ValueToReturn: ").append(mPairToReturn.getValue()).append("\n");

    result.append("ValueForSerialization: ").append(mPairForSerialization.getValue()).append("\n");

    if (mPairToReturn.wasValueReturned()) {
      result.append("Value was accessed: yes\n");
    } else {
      result.append("Value was accessed: no\n");
    }

    result.append("Source: ").append(mPairToReturn.getSource()).append("\n");

    if (mValueFromOnTheFlyUpdate) {
      result.append("Updated on the fly: yes\n");
    } else {
      result.append("Updated on the fly: no\n");
    }

    if (mSessionless) {
      result.append("ParamType: session-less\n");
    } else {
      result.append("ParamType: session-based\n");
    }

    result.append("LoggingId: ").append(mPairToReturn.getLoggingId()).append("\n");

    result.append("ServerEvalTimestamp: ").append(mPairToReturn.getServerEvalTimestamp()).append("\n");

    result.append("MobileConfigValueSource: ").append(mPairToReturn.getMobileConfigValueSource()).append("\n");

    result.append("PropagationMechanism: ").append(mPairToReturn.getValuePropagationMechanism());

    return result.toString();
  }

  /**
   * Adds the built object to configArray as a side effect and also returns it; if a put throws
   * JSONException the error is logged, the array is left without this entry, and the partly filled
   * object is still returned.
   */
  public JSONObject debugOnlyDumpToJson(JSONArray configArray, String name) {
    JSONObject paramObject = new JSONObject();
    try {
      // Key
      paramObject.put("name", name);
      // ValueInfo
      paramObject.put("value", getValueOnly());
      paramObject.put("valueSource", getValueSource());
      paramObject.put("source", getSource());

      configArray.put(paramObject);
    } catch (JSONException e) {
      BLog.e(TAG, "dumpToString: exception while constructing json", e);
    }
    return paramObject;
  }

  /** Use this for rough approximation purposes. */
  int getApprxSize() {
    // Sum of both pairs' estimates plus one unit for each of the two boolean fields.
    int total = 0;
    total += mPairToReturn.getApprxSize();
    total += mPairForSerialization.getApprxSize();

    // boolean (mSessionless)
    total += 1;

    // boolean (mValueFromOnTheFlyUpdate)
    total += 1;

    return total;
  }
}
