/*
 * Reports telemetry events through TelemetryManager.reportPlatformEvent after tagging each one
 * with the logging package and, when nonzero, an app id. Only CoresdkAnalyticsEvent instances are
 * accepted, and those whose mShouldLog is false are dropped without reporting. EventSupplier is
 * handed to the platform call and, in its get method, turns the event into bytes: the event name
 * keys a PersistableBundle that holds its extras, and that bundle is marshalled through a Parcel.
 */
package dorvonex.com.oculus.os.telemetry;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.util.Log;

import horizonos.os.telemetry.TelemetryManager;

import java.util.function.Supplier;

public class CoresdkUnifiedTelemetryLogger implements UnifiedTelemetryLogger {
    private String mPackageName;
    private long mAppId = 0;
    private static final String TAG = "CoresdkUnifiedTelemetryLogger";

    public CoresdkUnifiedTelemetryLogger() {
        String name = Application.getProcessName();
        // The process name is cut at the first colon, so "com.example:remote" gives "com.example".
        if (name.contains(":")) {
            mPackageName = name.split(":")[0];
        } else {
            mPackageName = name;
        }
    }

    public CoresdkUnifiedTelemetryLogger(Context context) {
        mPackageName = context.getPackageName();
    }

    @Override
    public final void reportEvent(AnalyticsEvent event) {
        if (!(event instanceof CoresdkAnalyticsEvent)) {
            throw new IllegalArgumentException("event is not an AnalyticsEvent");
        }
        CoresdkAnalyticsEvent coresdkEvent = (CoresdkAnalyticsEvent) event;
        if (!coresdkEvent.mShouldLog) {
            return;
        }

        // An app id of zero counts as unset, so utl_app_id is not added.
        if (mAppId != 0) {
            coresdkEvent.setExtra("utl_app_id", mAppId);
        }

        event.setExtra("utl_logging_package", mPackageName);
        int status =
                TelemetryManager.reportPlatformEvent(
                        120000,
                        new EventSupplier(coresdkEvent));
        // A nonzero status is only logged; reportEvent does not throw on a failed report.
        if (status != 0) {
            Log.e(TAG, "reportEvent failed with status: " + status);
        }
    }

    static final class EventSupplier implements Supplier<byte[]> {
        private AnalyticsEvent mEvent;

        public EventSupplier(AnalyticsEvent event) {
            mEvent = event;
        }

        @Override
        public final byte[] get() {
            PersistableBundle eventBundle = new PersistableBundle();
            eventBundle.putPersistableBundle(mEvent.getName(), mEvent.getExtras());
            Parcel parcel = Parcel.obtain();
            eventBundle.writeToParcel(parcel, 0);
            // The Parcel is recycled once marshalled, so only the returned byte array outlives
            // this call.
            byte[] data = parcel.marshall();
            parcel.recycle();
            return data;
        }
    }
}
