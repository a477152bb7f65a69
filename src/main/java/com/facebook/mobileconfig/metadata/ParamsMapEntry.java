package com.facebook.mobileconfig.metadata;

import com.facebook.infer.annotation.Nullsafe;

/**
 * One param of a params map. The name is the full "config:param" name; the config name is the
 * part before the first colon. Types: 1 boolean, 2 long, 3 string, 4 double.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ParamsMapEntry {
  public final String name;
  public final String configName;
  public final int paramType;
  private final boolean mSessionless;

  public ParamsMapEntry(String name, int paramType, boolean sessionless) {
    this.name = name;
    this.configName = name.substring(0, name.indexOf(':'));
    this.paramType = paramType;
    mSessionless = sessionless;
  }

  public boolean isSessionless() {
    return mSessionless;
  }
}
