/*
 * Names the service debug commands. get matches a string against each constant's name exactly and
 * case-sensitively, and returns NO_OP when nothing matches, including for null input.
 */
package com.facebook.mobileconfigservice.serviceconstants;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public enum MobileConfigDebugCommands {
  NO_OP,
  FORCE_MC_FETCH;

  public static MobileConfigDebugCommands get(String serviceDebugCommand) {
    MobileConfigDebugCommands checkedDebugCommand = NO_OP;
    for (MobileConfigDebugCommands debugCommand : MobileConfigDebugCommands.values()) {
      if (debugCommand.toString().equals(serviceDebugCommand)) {
        checkedDebugCommand = debugCommand;
        break;
      }
    }
    return checkedDebugCommand;
  }
}
