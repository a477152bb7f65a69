package com.facebook.common.preconditions;

import com.facebook.infer.annotation.Nullsafe;

import javax.annotation.Nullable;

/**
 * Simple static methods to be called at the start of your own methods to verify correct arguments
 * and state.
 */
@Nullsafe(Nullsafe.Mode.RUNTIME)
public final class Preconditions {

  @Nullable private static final String NO_ERROR_MESSAGE = null;
  @Nullable private static final Object[] NO_ERROR_FMT_ARGS = null;

  private Preconditions() {}

  /**
   * Ensures that an object reference passed as a parameter to the calling method is not null.
   *
   * @param reference an object reference
   * @return the non-null reference that was validated
   * @throws NullPointerException if {@code reference} is null
   */
  public static <T> T checkNotNull(@Nullable T reference) {
    if (reference == null) {
      // Thrown without a message, so callers see only the stack trace.
      throw new NullPointerException();
    }
    // Returned unchanged so callers can check and assign in one expression, e.g. mFoo =
    // checkNotNull(foo).
    return reference;
  }
}
