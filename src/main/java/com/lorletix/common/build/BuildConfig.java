package com.lorletix.common.build;

/**
 * Project-specific build constants.
 */
public final class BuildConfig {
    public static final int EXOPACKAGE_FLAGS = 0;
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final boolean IS_EXOPACKAGE = Boolean.parseBoolean(null);
    public static final String PACKAGE_NAME_HORIZON = "com.lorletix.horizon";
    public static final String PROVIDER_SUFFIX = "";

    // Should not be instantiated.
    private BuildConfig() {}
}
