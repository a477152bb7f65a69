package com.facebook.mobileconfigservice.serviceconstants;

import com.facebook.infer.annotation.Nullsafe;

/**
 * Columns of DEBUG_ONLY_OVERRIDE_CONFIGS_URI, in this order (the ordinal is the column index).
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public enum MobileConfigOverriddenParamSchema {
  CONFIG_PARAM_NAME,
  OVERRIDDEN_VALUE
}
