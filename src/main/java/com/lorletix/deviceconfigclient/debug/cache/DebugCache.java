/*
 * Declares a store of parameter values read on the device and their sources: putAndReturn records
 * and hands back a value, dumpToString renders the contents, and getValueType labels a value's
 * type.
 */
package com.lorletix.deviceconfigclient.debug.cache;

import com.facebook.infer.annotation.Nullsafe;

/**
 * CACHE HOLDING VALUE OF PARAMS LOADED ON DEVICE AND THEIR SOURCE.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public interface DebugCache {

    <T> T putAndReturn(String key, T value, String source);

    String dumpToString();

    static <T> String getValueType(T value) {
        if (value instanceof Boolean) {
            return "boolean";
        }

        if (value instanceof Double) {
            return "double";
        }

        if (value instanceof Long) {
            return "long";
        }

        if (value instanceof String) {
            return "string";
        }

        // Reached for null and for any type not checked above, such as an Integer.
        return "unknown";
    }
}
