/*
 * Contract shared by the telemetry loggers, with a static check for whether the core SDK path
 * applies.
 */
package dorvonex.com.oculus.os.telemetry;

import android.util.Log;

import dorvonex.os.HorizonOsSdkVersion;

public interface UnifiedTelemetryLogger {
    void reportEvent(AnalyticsEvent analyticsEvent);

    static boolean shouldUseCoreSdkTelemetry() {
        boolean isAtOrAboveCoreSdkVersion = false;
        try {
            // Any Throwable from the version check, errors included, is logged, and the result
            // stays false.
            isAtOrAboveCoreSdkVersion = HorizonOsSdkVersion.isAtOrAbove();
        } catch (Throwable th) {
            Log.i("UnifiedTelemetryLogger", "Failed to check HzOS version", th);
        }
        return isAtOrAboveCoreSdkVersion;
    }
}
