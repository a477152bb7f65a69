// Stand-in for com.lorletix.os.UnifiedTelemetryLogger, the telemetry client of the OS SDK that the
// device provides. It is not shipped with the app: it logs each kept event (tag
// "UnifiedTelemetryLogger") and keeps it in REPORTED_EVENTS so that a test or a launcher can read
// it.
package com.lorletix.os;

import android.content.Context;
import android.util.Log;

import horizonos.os.telemetry.TelemetryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UnifiedTelemetryLogger {

  private static final String TAG = "UnifiedTelemetryLogger";

  private static final UnifiedTelemetryLogger INSTANCE = new UnifiedTelemetryLogger();

  public static final List<AnalyticsEvent> REPORTED_EVENTS =
      Collections.synchronizedList(new ArrayList<>());

  private UnifiedTelemetryLogger() {}

  public static UnifiedTelemetryLogger getInstance(Context context) {
    return INSTANCE;
  }

  /** Events dropped by their sampling decision are not reported. */
  public void reportEvent(AnalyticsEvent event, boolean immediately) {
    if (!event.shouldLog()) {
      return;
    }
    String name = event.getName() != null ? event.getName() : event.getCategory();
    Log.i(TAG, "event " + name + (immediately ? " (immediately): " : ": ")
        + TelemetryManager.describe(event.getExtras()));
    REPORTED_EVENTS.add(event);
  }
}
