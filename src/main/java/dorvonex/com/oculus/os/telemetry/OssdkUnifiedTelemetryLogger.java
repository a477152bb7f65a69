/*
 * Forwards OssdkAnalyticsEvent instances to a wrapped com.lorletix.os.UnifiedTelemetryLogger by
 * unwrapping their inner event; any other event type raises IllegalArgumentException.
 */
package dorvonex.com.oculus.os.telemetry;

import android.util.Log;

public final class OssdkUnifiedTelemetryLogger implements UnifiedTelemetryLogger {
    private final com.lorletix.os.UnifiedTelemetryLogger mLogger;

    public OssdkUnifiedTelemetryLogger(com.lorletix.os.UnifiedTelemetryLogger logger) {
        mLogger = logger;
    }

    @Override
    public final void reportEvent(AnalyticsEvent event) {
        if (event instanceof OssdkAnalyticsEvent) {
            com.lorletix.os.AnalyticsEvent analyticsEvent =
                    ((OssdkAnalyticsEvent) event).mAnalyticsEvent;
            try {
                // A NullPointerException from the wrapped logger is logged and swallowed, so it
                // never reaches the caller.
                mLogger.reportEvent(analyticsEvent, false);
                return;
            } catch (NullPointerException e) {
                Log.e("OssdkUnifiedTelemetryLogger", "NullPointerException in reportEvent", e);
                return;
            }
        }
        throw new IllegalArgumentException("Unsupported event type");
    }
}
