package com.facebook.mobileconfig.metadata;

import com.facebook.infer.annotation.Nullsafe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The result of parsing params maps: their entries in file order, the defaults they carry (full
 * param name to default text) and the schema hash. A new instance is empty.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ParsedContent {
  public final List<ParamsMapEntry> mParamsList = new ArrayList<>();
  public final Map<String, String> mDefaults = new HashMap<>();
  @Nullable public String mSchemaHash;
}
