/*
 * Named event carrying a PersistableBundle of extras; setExtra returns an event so calls can
 * chain.
 */
package dorvonex.com.oculus.os.telemetry;

import android.os.PersistableBundle;

public interface AnalyticsEvent {

    PersistableBundle getExtras();

    String getName();

    <T> AnalyticsEvent setExtra(String extra, T value);
}
