package com.facebook.mobileconfig.fileparser;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.metadata.ParamsMapEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** Indexes parsed params map entries by their full "config:param" name. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ParamsMapParser {

  /**
   * Puts each entry under its full name into {@code into}, or into a new map when it is null. A
   * later entry replaces an earlier one of the same name.
   */
  public static Map<String, ParamsMapEntry> getMapToMapFromArray(
      List<ParamsMapEntry> entries, @Nullable Map<String, ParamsMapEntry> into) {
    Map<String, ParamsMapEntry> map = into != null ? into : new HashMap<>();
    for (ParamsMapEntry entry : entries) {
      map.put(entry.name, entry);
    }
    return map;
  }
}
