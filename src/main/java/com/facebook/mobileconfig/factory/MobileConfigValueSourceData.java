package com.facebook.mobileconfig.factory;

import com.facebook.infer.annotation.Nullsafe;

/** The source of a service value and the server's evaluation timestamp (-1 when none). */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class MobileConfigValueSourceData {
  public final MobileConfigValueSource mValueSource;
  public final long mServerEvaluationTimestamp;

  public MobileConfigValueSourceData(
      MobileConfigValueSource valueSource, long serverEvaluationTimestamp) {
    mValueSource = valueSource;
    mServerEvaluationTimestamp = serverEvaluationTimestamp;
  }
}
