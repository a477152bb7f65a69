package com.facebook.mobileconfigservice.serviceconstants;

import com.facebook.infer.annotation.Nullsafe;

/**
 * Columns of DEBUG_ONLY_SERVICE_COMMAND_URI (the ordinal is the column index).
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public enum MobileConfigDebugCommandSchema {
  COMMAND_RESULT
}
