// Stand-in for com.lorletix.os.AnalyticsEvent, the event type of the OS telemetry SDK that the
// device provides. It is not shipped with the app; UnifiedTelemetryLogger (stand-in) logs it.
package com.lorletix.os;

import android.os.PersistableBundle;

import javax.annotation.Nullable;

public class AnalyticsEvent {

  @Nullable private final String mName;
  @Nullable private final String mCategory;
  private final PersistableBundle mExtras;
  private final boolean mShouldLog;

  public AnalyticsEvent(String name, float samplingRate) {
    this(name, null, null, null, samplingRate);
  }

  /**
   * The sampling decision is made here: a rate of 1 keeps every event and 0 drops every one.
   * Extensions are not logged by this stand-in.
   */
  public AnalyticsEvent(
      @Nullable String name,
      @Nullable String category,
      @Nullable PersistableBundle extras,
      @Nullable PersistableBundle extensions,
      float samplingRate) {
    mName = name;
    mCategory = category;
    mExtras = extras != null ? extras : new PersistableBundle();
    mShouldLog = Math.random() < samplingRate;
  }

  @Nullable
  public String getName() {
    return mName;
  }

  @Nullable
  public String getCategory() {
    return mCategory;
  }

  public PersistableBundle getExtras() {
    return mExtras;
  }

  public boolean shouldLog() {
    return mShouldLog;
  }

  /** Values of other types are stored as their string form. */
  public <T> AnalyticsEvent setExtra(String key, T value) {
    if (value instanceof Integer) {
      mExtras.putInt(key, (Integer) value);
    } else if (value instanceof Long) {
      mExtras.putLong(key, (Long) value);
    } else if (value instanceof Boolean) {
      mExtras.putBoolean(key, (Boolean) value);
    } else if (value instanceof String[]) {
      mExtras.putStringArray(key, (String[]) value);
    } else {
      mExtras.putString(key, String.valueOf(value));
    }
    return this;
  }
}
