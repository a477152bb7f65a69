/*
 * Immutable record of one cached param: the constructor stores six fields, each getter returns one
 * as stored, and isSessionless works out its answer from the name alone. Being Serializable,
 * instances can be written inside a StorageInternalRepresentation's Params list.
 */
package com.lorletix.deviceconfigclient.shared;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.factory.MobileConfigValueSource;

import java.io.Serializable;

import javax.annotation.Nullable;

/** One cached param: full "config:param" name, value as text and where the value came from. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class StorageParam implements Serializable {
  /**
   * Fixed at 1L, so Java serialization uses this id instead of one computed from the class shape,
   * and it stays the same when fields change.
   */
  private static final long serialVersionUID = 1L;

  private final String mName;
  private final String mValue;
  @Nullable private final String mLoggingId;
  private final long mServerEvalTimestamp;
  private final MobileConfigValueSource mMobileConfigValueSource;
  private final ValuePropagationMechanism mValuePropagationMechanism;

  public StorageParam(
      String name,
      String value,
      @Nullable String loggingId,
      long serverEvalTimestamp,
      MobileConfigValueSource mobileConfigValueSource,
      ValuePropagationMechanism valuePropagationMechanism) {
    mName = name;
    mValue = value;
    mLoggingId = loggingId;
    mServerEvalTimestamp = serverEvalTimestamp;
    mMobileConfigValueSource = mobileConfigValueSource;
    mValuePropagationMechanism = valuePropagationMechanism;
  }

  public String getName() {
    return mName;
  }

  public String getValue() {
    return mValue;
  }

  @Nullable
  public String getLoggingId() {
    return mLoggingId;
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

  /** Nothing in the cache says so; like the config names, it is read from "sessionless" in them. */
  public boolean isSessionless() {
    // Only the config part before the first colon is searched. "my_sessionless_cfg:flag" gives
    // true, "cfg:sessionless_flag" gives false, and a name with no colon is searched whole.
    int colon = mName.indexOf(':');
    return (colon < 0 ? mName : mName.substring(0, colon)).contains("sessionless");
  }
}
