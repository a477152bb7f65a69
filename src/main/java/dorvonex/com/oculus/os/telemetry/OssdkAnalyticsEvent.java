/*
 * Adapts a com.lorletix.os.AnalyticsEvent to the AnalyticsEvent interface, passing name, extras
 * and setExtra straight to the wrapped object. The wrapped event is built once in the constructor
 * with a fixed 1.0f argument and kept package-visible so OssdkUnifiedTelemetryLogger can hand it
 * on.
 */
package dorvonex.com.oculus.os.telemetry;

import android.os.PersistableBundle;

import androidx.annotation.Nullable;

public final class OssdkAnalyticsEvent implements AnalyticsEvent {
    final com.lorletix.os.AnalyticsEvent mAnalyticsEvent;

    public OssdkAnalyticsEvent(
            @Nullable String name,
            String category,
            @Nullable PersistableBundle extras,
            @Nullable PersistableBundle extensions) {
        mAnalyticsEvent =
                new com.lorletix.os.AnalyticsEvent(name, category, extras, extensions, 1.0f);
    }

    @Override
    public final String getName() {
        return mAnalyticsEvent.getName();
    }

    @Override
    public final PersistableBundle getExtras() {
        return mAnalyticsEvent.getExtras();
    }

    @Override
    public final <T> AnalyticsEvent setExtra(String extra, T value) {
        mAnalyticsEvent.setExtra(extra, value);
        // Returns this wrapper rather than the inner event, so chained calls stay on the interface
        // type.
        return this;
    }
}
