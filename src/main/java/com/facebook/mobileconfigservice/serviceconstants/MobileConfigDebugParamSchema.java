package com.facebook.mobileconfigservice.serviceconstants;

import com.facebook.infer.annotation.Nullsafe;

/**
 * Columns of DEBUG_ONLY_GET_ALL_CONFIGS_URI, in this order (the ordinal is the column index).
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public enum MobileConfigDebugParamSchema {
  CONFIG_PARAM_NAME,
  TYPE,
  CACHED_VALUE,
  VALUE,
  OVERRIDDEN_VALUE,
  LOGGING_ID,
  IS_SESSIONLESS,
  MC_VALUE_SOURCE,
  UNIVERSE_TYPE,
  SERVER_EVAL_TIMESTAMP
}
