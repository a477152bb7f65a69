package com.lorletix.deviceconfigclient.shared;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.factory.MobileConfigValueSource;

/** Decides which values from the config service may enter the client's memory state and cache. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class StorageValidationUtil {

  /**
   * False for the DEFAULT__* sources that carry no usable value, which a service push drops too
   * (DeviceConfigClientReceiver). The DEFAULT__SERVER_RETURNED_NULL pair means "use the schema default", which is what a
   * fetch then returns, so it passes like SERVER, MCS_CLIENT_OVERRIDE and UNKNOWN.
   */
  public static boolean shouldUpdateDeviceConfigCache(MobileConfigValueSource valueSource) {
    switch (valueSource) {
      case DEFAULT__ACCESSED_BEFORE_MC_INIT:
      case DEFAULT__NO_DATA_ON_DISK:
      case DEFAULT__ACCESSED_AFTER_MC_DISPOSE:
      case DEFAULT__MISSING_SERVER_VALUE:
      case DEFAULT__INVALID_CONFIG_PARAM_NAME:
      case DEFAULT__SERVICE_NOT_FOUND:
      case DEFAULT__MISMATCH_UNIT_TYPE:
      case DEFAULT__MISMATCH_PARAM_TYPE:
      case DEFAULT__MISMATCH_UNIVERSE_TYPE:
      case DEFAULT__MISMATCH_STABLE_ID:
        return false;
      default:
        return true;
    }
  }
}
