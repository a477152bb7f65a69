package com.lorletix.common.build;

import com.facebook.infer.annotation.Nullsafe;

/**
 * Constants describing the current build.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class BuildConstants {

    public static final boolean DEBUG = BuildConfig.DEBUG;

    /** The package name of Horizon */
    public static final String PACKAGE_NAME_HORIZON = BuildConfig.PACKAGE_NAME_HORIZON;

    /** Whether this is an Exopackage build */
    public static final boolean IS_EXOPACKAGE = BuildConfig.IS_EXOPACKAGE;

    /** Some flags describing the Exopackage */
    public static final int EXOPACKAGE_FLAGS = BuildConfig.EXOPACKAGE_FLAGS;

    /** Suffix for the provider name */
    public static final String PROVIDER_SUFFIX = BuildConfig.PROVIDER_SUFFIX;

}
