/*
 * Chooses which MobileConfigBaseClient service API version and callback features to use, based on
 * the installed version name of a service package. The version of mServicePackage is read from
 * PackageManager once, at construction. Other component identifiers are looked up again on each
 * pickServiceAPI call. Version names are parsed into integer components with trailing zeros
 * dropped, and compared component by component. The injected callable is consulted only for
 * service versions that pass every threshold test before it, and any failure there counts as
 * false.
 */
package com.lorletix.deviceconfigclient;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.facebook.common.preconditions.Preconditions;
import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfigservice.client.base.MobileConfigBaseClient;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * A class that picks which API method version for mobile config service to use.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
class APIPicker implements MobileConfigBaseClient.MobileConfigServiceAPIPicker {
    private static final String TAG = "APIPicker";

    /**
     * Major-version thresholds. Trailing zeros are dropped, so "24" is the same as "24.0.0".
     */
    private static final Version VERSION_24 = new Version("24");
    private static final Version VERSION_30 = new Version("30");
    private static final Version VERSION_62 = new Version("62");
    private static final Version VERSION_69 = new Version("69");

    /**
     * Feature thresholds. A feature is enabled when the service version is at or above its value.
     */
    private static final Version VERSION_LOG_MULTIPLE_EXPOSURES = new Version("66.0.0.0.178");
    private static final Version VERSION_USE_AIDL_SUBSCRIBE_CALLBACK =
            new Version("68.0.0.0.457");
    private static final Version VERSION_USE_AIDL_CHANGE_CALLBACK =
            new Version("76.0.0.0.347");

    /**
     * Below the picked version, or in the range from 69 up to the regular version, the
     * no-params-map subscribe API is never used.
     */
    private static final Version PICKED_VERSION_NO_PARAMS_MAP_SUBSCRIBE =
            new Version("68.0.0.201.486");
    private static final Version REGULAR_VERSION_NO_PARAMS_MAP_SUBSCRIBE =
            new Version("69.0.0.0.122");

    private final Context mContext;
    private final String mServicePackage;
    /**
     * Null when the package is missing, its version cannot be parsed, or the lookup fails.
     */
    @Nullable private final Version mServicePackageVersion;

    private final Callable<Boolean> mShouldUseNoParamsMapSubscribeCallable;

    public APIPicker(
            Context context,
            String servicePackage,
            Callable<Boolean> shouldUseNoParamsMapSubscribeCallable) {
        mContext = context;
        mShouldUseNoParamsMapSubscribeCallable = shouldUseNoParamsMapSubscribeCallable;
        mServicePackage = servicePackage;
        // Looked up once, so a later update of the service package is not reflected in this field.
        mServicePackageVersion = getServicePackageVersion(mContext, servicePackage);
    }

    @Override
    public MobileConfigBaseClient.ServiceAPIVersion pickServiceAPI(String componentIdentifier) {
        Version servicePackageVersion;
        // Reuses the cached version for the main package and queries PackageManager for any other
        // identifier.
        if (mServicePackage.equals(componentIdentifier)) {
            servicePackageVersion = mServicePackageVersion;
        } else {
            servicePackageVersion = getServicePackageVersion(mContext, componentIdentifier);
        }

        // Example: "61.2" gives WITH_SESSION_INFO, "68.0.0.201.400" gives
        // WITH_ADDED_PARAMS_AND_SESSION_INFO, and "69.0.0.0.100" also gives
        // WITH_ADDED_PARAMS_AND_SESSION_INFO because it lies in [69, 69.0.0.0.122).
        if (servicePackageVersion == null) {
            return MobileConfigBaseClient.ServiceAPIVersion.UNKNOWN;
        } else if (servicePackageVersion.lessThan(VERSION_24)) {
            return MobileConfigBaseClient.ServiceAPIVersion.PARAMS_MAP_ONLY;
        } else if (servicePackageVersion.lessThan(VERSION_30)) {
            return MobileConfigBaseClient.ServiceAPIVersion.WITH_PROCESS_NAME_AND_PID;
        } else if (servicePackageVersion.lessThan(VERSION_62)) {
            return MobileConfigBaseClient.ServiceAPIVersion.WITH_SESSION_INFO;
        } else if (servicePackageVersion.lessThan(PICKED_VERSION_NO_PARAMS_MAP_SUBSCRIBE)
                || (servicePackageVersion.greaterThanOrEqualTo(VERSION_69)
                        && servicePackageVersion.lessThan(REGULAR_VERSION_NO_PARAMS_MAP_SUBSCRIBE))
                || !shouldUseNoParamsMapSubscribe()) {
            // Because of short-circuit evaluation, the callable runs only when both version checks
            // above are false, e.g. for "68.5" or "70".
            return MobileConfigBaseClient.ServiceAPIVersion.WITH_ADDED_PARAMS_AND_SESSION_INFO;
        } else {
            return MobileConfigBaseClient.ServiceAPIVersion.NO_BASE_PARAMS_MAP;
        }
    }

    private boolean shouldUseNoParamsMapSubscribe() {
        Boolean shouldUse;
        try {
            // A thrown exception or a null result both make the answer false.
            shouldUse = mShouldUseNoParamsMapSubscribeCallable.call();
        } catch (Exception e) {
            BLog.e(TAG, "mShouldUseNoParamsMapSubscribeCallable.call() failed", e);
            shouldUse = false;
        }
        return shouldUse == null ? false : shouldUse;
    }

    @Override
    public boolean useAIDLSubscribeCallback(String componentIdentifier) {
        // The answer comes from the version read at construction for mServicePackage. An unknown
        // version disables the feature.
        if (mServicePackageVersion == null) {
            return false;
        }

        return !mServicePackageVersion.lessThan(VERSION_USE_AIDL_SUBSCRIBE_CALLBACK);
    }

    public boolean serviceSupportsAIDLChangeCallback() {
        if (mServicePackageVersion == null) {
            return false;
        }

        // True from "76.0.0.0.347" on; for example, "76.1" counts as newer.
        return !mServicePackageVersion.lessThan(VERSION_USE_AIDL_CHANGE_CALLBACK);
    }

    public boolean canLogMultipleExposures() {
        if (mServicePackageVersion == null) {
            return false;
        }

        // True from "66.0.0.0.178" on; "66" alone is older because it has fewer components.
        return !mServicePackageVersion.lessThan(VERSION_LOG_MULTIPLE_EXPOSURES);
    }

    @Nullable
    @VisibleForTesting
    static Version getServicePackageVersion(Context context, String servicePackage) {
        Version servicePackageVersion = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            // Without a PackageManager the method returns null without logging a warning.
            if (packageManager != null) {
                // A null versionName fails the null check and ends in the generic catch, so the
                // method returns null.
                servicePackageVersion =
                        new Version(
                                Preconditions.checkNotNull(
                                        packageManager.getPackageInfo(servicePackage, 0).versionName));
            }
        } catch (PackageManager.NameNotFoundException exception) {
            BLog.w(TAG, exception, "Cannot find mobile config service app version");
        } catch (NumberFormatException exception) {
            BLog.w(TAG, exception, "Cannot parse mobile config service app version");
        } catch (Exception exception) {
            // Any other failure is also logged and turned into null, so callers only need to
            // handle null.
            BLog.w(TAG, exception, "Cannot get mobile config service app version");
        }
        BLog.d(TAG, "service package version: %s", servicePackageVersion);
        return servicePackageVersion;
    }

    /** A dotted numeric version, compared component by component. */
    @VisibleForTesting
    static class Version implements Comparable<Version> {
        private final int[] mComponents;

        Version(String input) {
            // Example: "1.0.0" splits into [1,0,0]. The trailing-zero loop moves count from 3 down
            // to 0, so the result is [1]. A part that is not a decimal integer, including an empty
            // one, throws NumberFormatException.
            String[] strings = input.split("\\.");
            int[] integers = new int[strings.length];
            int count = 0;

            for (String string : strings) {
                integers[count++] = Integer.parseInt(string);
            }

            // Drop trailing zero components so that e.g. "1.0" equals "1".
            while (--count >= 0 && integers[count] == 0) {}

            // Only an all-zero input such as "0.0" drives count below zero, and it is stored as
            // [0].
            if (count < 0) {
                mComponents = new int[] {0}; // Make sure the version is always at least 1 component.
            } else {
                mComponents = Arrays.copyOfRange(integers, 0, count + 1);
            }
        }

        @Override
        public String toString() {
            return Arrays.toString(mComponents);
        }

        @Override
        @SuppressWarnings("method.invocation")
        public int compareTo(Version other) {
            // Compares the shared prefix first. If that is equal, the shorter version is smaller,
            // e.g. [69] < [69,0,0,0,122]. This ordering is correct only because trailing zeros
            // have already been removed.
            for (int i = 0; i < Math.min(mComponents.length, other.mComponents.length); i += 1) {
                int compareResult = Integer.compare(mComponents[i], other.mComponents[i]);
                if (compareResult != 0) {
                    return compareResult;
                }
            }
            return Integer.compare(mComponents.length, other.mComponents.length);
        }

        @Override
        @SuppressWarnings("argument")
        public boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            Version version = (Version) other;
            // Agrees with compareTo, because normalization gives equal versions identical arrays.
            return Arrays.equals(mComponents, version.mComponents);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(mComponents);
        }

        @SuppressWarnings("method.invocation")
        public boolean lessThan(Version other) {
            return compareTo(other) < 0;
        }

        @SuppressWarnings("method.invocation")
        public boolean greaterThanOrEqualTo(Version other) {
            return compareTo(other) >= 0;
        }
    }
}
