/*
 * A mutable record of one value together with its logging id, server evaluation timestamp, source,
 * value source and propagation mechanism, plus a returned flag and an access-marker action.
 * setValues replaces every data field and clears the returned flag, isEqual checks a candidate set
 * of fields against the stored ones, and getApprxSize gives a rough memory estimate. markAccessed
 * runs the marker given at construction; the six-argument constructor and copy install an empty
 * one.
 */
package com.lorletix.deviceconfigclient;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.factory.MobileConfigValueSource;
import com.lorletix.deviceconfigclient.shared.ValuePropagationMechanism;

import java.util.Objects;

import javax.annotation.Nullable;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class ValueLoggingIdPair<Type> {
  @Nullable private String mLoggingId;
  private Type mValue;
  private Source mSource;
  /**
   * Set by setAsReturned and cleared by setValues; it is independent of the access marker.
   */
  private boolean mReturned = false;
  private long mServerEvalTimestamp;
  private MobileConfigValueSource mMobileConfigValueSource;
  private ValuePropagationMechanism mValuePropagationMechanism;
  /**
   * Run on each markAccessed call; nothing in this class calls markAccessed itself.
   */
  private Runnable mAccessedMarker;

  public ValueLoggingIdPair(
      Type value,
      @Nullable String loggingId,
      long serverEvalTimestamp,
      Source source,
      MobileConfigValueSource mobileConfigValueSource,
      ValuePropagationMechanism valuePropagationMechanism,
      Runnable accessedMarker) {
    mValue = value;
    mLoggingId = loggingId;
    mServerEvalTimestamp = serverEvalTimestamp;
    mSource = source;
    mMobileConfigValueSource = mobileConfigValueSource;
    mValuePropagationMechanism = valuePropagationMechanism;
    mAccessedMarker = accessedMarker;
  }

  // Access tracking is a no-op with this constructor
  public ValueLoggingIdPair(
      Type value,
      @Nullable String loggingId,
      long serverEvalTimestamp,
      Source source,
      MobileConfigValueSource mobileConfigValueSource,
      ValuePropagationMechanism valuePropagationMechanism) {
    this(
        value,
        loggingId,
        serverEvalTimestamp,
        source,
        mobileConfigValueSource,
        valuePropagationMechanism,
        () -> {});
  }

  void markAccessed() {
    mAccessedMarker.run();
  }

  public Type getValue() {
    return mValue;
  }

  @Nullable
  public String getLoggingId() {
    return mLoggingId;
  }

  public Source getSource() {
    return mSource;
  }

  public long getServerEvalTimestamp() {
    return mServerEvalTimestamp;
  }

  public MobileConfigValueSource getMobileConfigValueSource() {
    return mMobileConfigValueSource;
  }

  public ValuePropagationMechanism getValuePropagationMechanism() {
    return mValuePropagationMechanism;
  }

  public boolean wasValueReturned() {
    return mReturned;
  }

  public void setAsReturned() {
    mReturned = true;
  }

  public void setValues(
      Type value,
      @Nullable String loggingId,
      long serverEvalTimestamp,
      Source source,
      MobileConfigValueSource mobileConfigValueSource,
      ValuePropagationMechanism valuePropagationMechanism) {
    mLoggingId = loggingId;
    mValue = value;
    mServerEvalTimestamp = serverEvalTimestamp;
    mSource = source;
    mMobileConfigValueSource = mobileConfigValueSource;
    mValuePropagationMechanism = valuePropagationMechanism;
    // A new value counts as not yet returned, whatever the previous state was.
    mReturned = false;
  }

  public boolean isEqual(
      Type value,
      @Nullable String loggingId,
      long serverEvalTimestamp,
      Source source,
      MobileConfigValueSource mobileConfigValueSource,
      ValuePropagationMechanism valuePropagationMechanism) {
    // Objects.equals tolerates null on either side; the returned flag and the marker play no part
    // in the comparison.
    return Objects.equals(mValue, value)
        && Objects.equals(mLoggingId, loggingId)
        && mServerEvalTimestamp == serverEvalTimestamp
        && mSource == source
        && mMobileConfigValueSource == mobileConfigValueSource
        && mValuePropagationMechanism == valuePropagationMechanism;
  }

  public int getApprxSize() {
    int total = 0;

    // Type
    if (mValue instanceof Boolean) {
      total += 1;
    } else if (mValue instanceof Double || mValue instanceof Long) {
      total += 8;
    } else if (mValue instanceof String) {
      total += ((String) mValue).length();
    }

    // String (mLoggingId)
    if (mLoggingId != null) {
      total += mLoggingId.length();
    }

    // Enum (mSource)
    total += 4;

    // Enum (mValuePropagationMechanism)
    total += 4;

    // Long (mServerEvalTimestamp)
    total += 8;

    // Enum (mMobileConfigValueSource)
    total += 4;

    // boolean (mReturned)
    total += 1;

    return total;
  }

  // Create a copy that shares the semantic of value and loggingID but the access tracking does not
  // ref anything
  public ValueLoggingIdPair<Type> copy() {
    // The copy starts with the returned flag false and an empty marker; the value object itself is
    // shared, not cloned.
    return new ValueLoggingIdPair<>(
        mValue,
        mLoggingId,
        mServerEvalTimestamp,
        mSource,
        mMobileConfigValueSource,
        mValuePropagationMechanism);
  }
}
