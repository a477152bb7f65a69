/*
 * Lists the possible param value types: plain, DEVICE_, ONTHEFLY_ and LATEST_ forms of boolean,
 * double, long and string.
 */
package com.lorletix.deviceconfigclient.shared.logging;

import com.facebook.infer.annotation.Nullsafe;

/** The possible param value types. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public enum ValueType {
    BOOLEAN,
    DOUBLE,
    LONG,
    STRING,
    DEVICE_BOOLEAN,
    DEVICE_DOUBLE,
    DEVICE_LONG,
    DEVICE_STRING,
    ONTHEFLY_BOOLEAN,
    ONTHEFLY_DOUBLE,
    ONTHEFLY_LONG,
    ONTHEFLY_STRING,
    LATEST_BOOLEAN,
    LATEST_DOUBLE,
    LATEST_LONG,
    LATEST_STRING;

    /**
     * True only for the four DEVICE_ constants; every other constant returns false.
     */
    public final boolean isDeviceValueType(){
        return (this == DEVICE_BOOLEAN || this == DEVICE_DOUBLE || this == DEVICE_LONG || this == DEVICE_STRING);
    }
}
