package com.facebook.mobileconfigservice.serviceconstants;

import android.net.Uri;

import com.facebook.infer.annotation.Nullsafe;

/**
 * Names shared by the config service and its clients: the action of the bound service, and the
 * URIs of the service's content provider.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class MobileConfigServiceConstants {
  /** The bound service is found by this action within the service package. */
  public static final String SERVICE_ACTION = "com.facebook.mobileconfigservice.action.BIND";

  public static final String AUTHORITY = "com.lorletix.horizon.mobileconfigservice";

  /** Rows in the column order of MobileConfigDebugParamSchema. */
  public static final Uri DEBUG_ONLY_GET_ALL_CONFIGS_URI =
      Uri.parse("content://" + AUTHORITY + "/debug_only_get_all_configs");

  /**
   * The projection holds "config:param:value" to override or "config:param" to clear; rows in the
   * column order of MobileConfigOverriddenParamSchema.
   */
  public static final Uri DEBUG_ONLY_OVERRIDE_CONFIGS_URI =
      Uri.parse("content://" + AUTHORITY + "/debug_only_override_configs");

  /** The projection holds [command, parameter]; one row in MobileConfigDebugCommandSchema. */
  public static final Uri DEBUG_ONLY_SERVICE_COMMAND_URI =
      Uri.parse("content://" + AUTHORITY + "/debug_only_service_command");

  /** The service notifies CONFIG_CHANGED_URI/<config name> when the values of a config change. */
  public static final Uri CONFIG_CHANGED_URI = Uri.parse("content://" + AUTHORITY + "/config_changed");

  private MobileConfigServiceConstants() {}
}
