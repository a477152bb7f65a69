package com.lorletix.deviceconfigclient.shared;

import com.facebook.infer.annotation.Nullsafe;

/** Names logged with the usage of the client's debug tools. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class Constants {

  /** Where a debug tool was used from. */
  public enum DebugToolSource {
    COMMAND_LINE,
  }

  /** Which debug command was used. */
  public enum DebugCommand {
    FETCH_ALL_PARAMS,
    FORCE_MC_FETCH,
    CLIENT_ACCESS_LOG,
  }
}
