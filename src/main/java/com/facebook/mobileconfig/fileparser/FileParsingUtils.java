package com.facebook.mobileconfig.fileparser;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.metadata.ParamsMapHeader;

import java.nio.charset.StandardCharsets;

/**
 * Reads the header, the first line of a params map: {@code DeviceConfig,params_map.txt,V2} followed
 * by {@code ,names} when the map lists its params by name.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class FileParsingUtils {
  static final String HEADER_PREFIX = "DeviceConfig,params_map.txt,V";
  static final String NAMES_FLAG = "names";

  /** An unreadable header gives version 0 and no names; this never throws. */
  public static ParamsMapHeader getHeaderInfoFromParamsMap(byte[] content) {
    String header = new String(content, StandardCharsets.UTF_8).split("\r?\n", 2)[0];
    if (!header.startsWith(HEADER_PREFIX)) {
      return new ParamsMapHeader(0, false);
    }
    String[] fields = header.substring(HEADER_PREFIX.length()).split(",");
    try {
      int version = Integer.parseInt(fields[0]);
      boolean hasNames = fields.length == 2 && NAMES_FLAG.equals(fields[1]);
      return new ParamsMapHeader(fields.length <= 2 ? version : 0, hasNames);
    } catch (NumberFormatException e) {
      return new ParamsMapHeader(0, false);
    }
  }
}
