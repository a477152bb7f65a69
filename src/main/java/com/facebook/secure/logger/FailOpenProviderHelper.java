/*
 * Reports the flag of a provider that can be set globally, and gives false when none is set or the
 * provider throws.
 */
package com.facebook.secure.logger;

import com.facebook.infer.annotation.Nullsafe;

import javax.annotation.Nullable;

@Nullsafe(Nullsafe.Mode.LOCAL)
public final class FailOpenProviderHelper {
  @Nullable public static volatile FailOpenProvider provider;

  private FailOpenProviderHelper() {}

  public static boolean isFailOpenEnabled() {
    try {
      // Reading the volatile field once keeps the null check and the call on the same provider.
      FailOpenProvider failOpenProvider = provider;
      return failOpenProvider != null && failOpenProvider.isFailOpenEnabled();
    } catch (Exception e) {
      return false;
    }
  }
}
