package com.lorletix.deviceconfigclient;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.proguard.annotations.DoNotStripAny;

import javax.annotation.Nullable;

/**
 * This is used to define how the GET request from client should be handled.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
@DoNotStripAny
public class MDCGetPolicy {

  /** The mode to get the value with. */
  public enum Mode {
    ANY_VALUE_OK,
    ANY_SERVER_VALUE_OK
  };

  /** This is the mode to get values with */
  private Mode mMode;

  /** This is the timeout to use when get from server is attempted */
  @Nullable private Integer mTimeoutInMs;

  /** Constructor */
  private MDCGetPolicy(Mode mode, @Nullable Integer timeoutInMs) {
    // The constructor is private, so instances come only from withTimeout and withNoTimeout.
    mMode = mode;
    mTimeoutInMs = timeoutInMs;
  }

  /**
   * Construct policy with a timeout for any mode.
   *
   * @param mode One of the modes. See {@link Mode}.
   * @param timeoutInMs Timeout for the call in ms.
   * @return A {@link MDCGetPolicy} with all the provided values.
   */
  public static MDCGetPolicy withTimeout(Mode mode, Integer timeoutInMs) {
    return new MDCGetPolicy(mode, timeoutInMs);
  }

  /**
   * Construct policy without a timeout for any mode.
   *
   * @param mode One of the modes. See {@link Mode}.
   * @return A {@link MDCGetPolicy} with all the provided values.
   */
  public static MDCGetPolicy withNoTimeout(Mode mode) {
    // A null timeout marks a policy with no timeout, and getTimeoutInMs hands that null back
    // unchanged.
    return new MDCGetPolicy(mode, null);
  }

  Mode getMode() {
    return mMode;
  }

  /**
   * Null when the policy came from withNoTimeout, so callers must check before unboxing.
   */
  @Nullable
  Integer getTimeoutInMs() {
    return mTimeoutInMs;
  }
}
