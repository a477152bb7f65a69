package com.facebook.common.identifiers;

import android.os.StrictMode;

import com.facebook.infer.annotation.Nullsafe;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

/**
 * Produces random UUIDs, preferring a configured {@link UuidProvider} and falling back to
 * {@link UUID#randomUUID()}.
 */
@Nullsafe(Nullsafe.Mode.RUNTIME)
public final class SafeUUIDGenerator {

  public static interface UuidProvider {
    // Returning null `UUID` from `get()` implies fallback to normal behavior.
    @Nullable
    UUID get();
  }

  private static final AtomicReference<UuidProvider> sUuidProvider = new AtomicReference();

  public static UUID randomUUID() {
    @Nullable
    UUID uuid;
    // Read once so the null check and the call use the same provider.
    UuidProvider uuidProvider = sUuidProvider.get();
    if (uuidProvider == null) {
      uuid = null;
    } else {
      uuid = uuidProvider.get();
    }
    if (uuid != null) {
      return uuid;
    }

    // Permit disk reads so StrictMode does not flag UUID.randomUUID(); the old policy is restored.
    StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
    try {
      return UUID.randomUUID();
    } finally {
      // Restored in finally so the relaxed policy never outlives this call, even if randomUUID
      // throws.
      StrictMode.setThreadPolicy(oldPolicy);
    }
  }
}
