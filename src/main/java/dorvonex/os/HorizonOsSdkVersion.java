package dorvonex.os;

import horizonos.os.Build;

public final class HorizonOsSdkVersion {

    /**
     * Returns false when the SDK version is below 78 or its classes are missing.
     */
    public static boolean isAtOrAbove() {
        boolean atOrAbove = false;
        try {
            if (Build.HorizonOsSdk.getVersion() >= 78) {
                atOrAbove = true;
            }
        } catch (NoClassDefFoundError e) {
            // Horizon OS SDK classes are not present on this device
        }
        return atOrAbove;
    }
}
