package dorvonex.com.oculus.os.telemetry;

import android.os.PersistableBundle;

import androidx.annotation.Nullable;

/**
 * Event for CoresdkUnifiedTelemetryLogger, which reads mShouldLog directly and sends the extras
 * keyed by getName().
 */
public final class CoresdkAnalyticsEvent implements AnalyticsEvent {
    // No sampling rate is passed, so every event is kept.
    final boolean mShouldLog = true;

    @Nullable private final String mName;
    private final String mCategory;
    private final PersistableBundle mExtras;

    /** Extensions are not part of the core-SDK payload, which carries only the extras. */
    public CoresdkAnalyticsEvent(
            @Nullable String name,
            String category,
            @Nullable PersistableBundle extras,
            @Nullable PersistableBundle extensions) {
        mName = name;
        mCategory = category;
        mExtras = extras != null ? extras : new PersistableBundle();
    }

    /** An event built without a name is reported under its category. */
    @Override
    public final String getName() {
        return mName != null ? mName : mCategory;
    }

    @Override
    public final PersistableBundle getExtras() {
        return mExtras;
    }

    /** Values of other types are stored as their string form. */
    @Override
    public final <T> AnalyticsEvent setExtra(String extra, T value) {
        if (value instanceof Integer) {
            mExtras.putInt(extra, (Integer) value);
        } else if (value instanceof Long) {
            mExtras.putLong(extra, (Long) value);
        } else if (value instanceof String[]) {
            mExtras.putStringArray(extra, (String[]) value);
        } else {
            mExtras.putString(extra, String.valueOf(value));
        }
        return this;
    }
}
