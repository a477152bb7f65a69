/*
 * Holds one config value with its type code, sessionless flag, optional logging id, query string
 * and source data, all fixed once the object is built.
 */
package com.facebook.mobileconfigservice.client.base;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.factory.MobileConfigValueSourceData;

import javax.annotation.Nullable;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class MobileConfigValueInfo {
  public final boolean mIsSessionless;
  @Nullable
  public final String mLoggingId;
  public final String mQueryString;
  /**
   * Held as a plain Object with no check against mType, and may be null.
   */
  @Nullable
  public final Object mValue;
  public final MobileConfigValueSourceData mValueSourceData;
  public final int mType;

  /**
   * Stores each argument as given, without validating it.
   */
  public MobileConfigValueInfo(int type, boolean isSessionless, @Nullable Object value, @Nullable String loggingId, String queryString, MobileConfigValueSourceData valueSourceData) {
    mType = type;
    mIsSessionless = isSessionless;
    mValue = value;
    mLoggingId = loggingId;
    mQueryString = queryString;
    mValueSourceData = valueSourceData;
  }
}
