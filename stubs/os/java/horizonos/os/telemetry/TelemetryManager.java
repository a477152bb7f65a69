// Stand-in for horizonos.os.telemetry.TelemetryManager of the Horizon OS SDK, which hands events
// to the OS telemetry service on the device. It is not shipped with the app: it logs each event
// (tag "TelemetryManager") and keeps it in REPORTED_EVENTS so that a test or a launcher can read
// it.
package horizonos.os.telemetry;

import android.os.Parcel;
import android.os.PersistableBundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Supplier;

public final class TelemetryManager {

  private static final String TAG = "TelemetryManager";

  /** Each payload as reported: one bundle mapping the event name to its extras. */
  public static final List<PersistableBundle> REPORTED_EVENTS =
      Collections.synchronizedList(new ArrayList<>());

  private TelemetryManager() {}

  /** Unmarshals the payload, logs and keeps it. Returns 0, the status of a delivered event. */
  public static int reportPlatformEvent(int eventType, Supplier<byte[]> payload) {
    byte[] data = payload.get();
    Parcel parcel = Parcel.obtain();
    parcel.unmarshall(data, 0, data.length);
    parcel.setDataPosition(0);
    PersistableBundle events = PersistableBundle.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    for (String name : events.keySet()) {
      PersistableBundle extras = events.getPersistableBundle(name);
      Log.i(TAG, "event " + name + " (type " + eventType + "): " + describe(extras));
    }
    REPORTED_EVENTS.add(events);
    return 0;
  }

  /** The extras as {key=value, ...}, keys sorted; UnifiedTelemetryLogger logs its events so too. */
  public static String describe(PersistableBundle extras) {
    StringBuilder fields = new StringBuilder("{");
    for (String key : new TreeSet<>(extras.keySet())) {
      String value = Arrays.deepToString(new Object[] {extras.get(key)});
      fields.append(fields.length() > 1 ? ", " : "").append(key).append('=')
          .append(value, 1, value.length() - 1);
    }
    return fields.append('}').toString();
  }
}
