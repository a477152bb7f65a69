// Stand-in for horizonos.os.Build of the Horizon OS SDK, which the device provides. It is not
// shipped with the app; the main code compiles against it as it would against the OS.
package horizonos.os;

public final class Build {

  private Build() {}

  public static final class HorizonOsSdk {

    /** System property that sets the OS SDK version this stand-in reports. */
    public static final String VERSION_PROPERTY = "horizonos.sdk.version";

    private static final int DEFAULT_VERSION = 78;

    private HorizonOsSdk() {}

    /**
     * Read on every call, so a run or a test can pick the core-SDK telemetry path (78 or newer)
     * or the older one, e.g. -Dhorizonos.sdk.version=77.
     */
    public static int getVersion() {
      return Integer.getInteger(VERSION_PROPERTY, DEFAULT_VERSION);
    }
  }
}
