package com.facebook.mobileconfig.fileparser;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.metadata.ParamsMapEntry;
import com.facebook.mobileconfig.metadata.ParamsMapHeader;
import com.facebook.mobileconfig.metadata.ParsedContent;

import java.nio.charset.StandardCharsets;

/**
 * Parses the plain-text params map. Layout, one item per line:
 *
 * <pre>
 * DeviceConfig,params_map.txt,V2,names
 * &lt;schema hash&gt;
 * &lt;config&gt;:&lt;param&gt;,&lt;type 1-4&gt;,&lt;sessionless true|false&gt;[,&lt;default&gt;]
 * ...
 * </pre>
 *
 * <p>Types are 1 boolean, 2 long, 3 string, 4 double. The default is everything after the third
 * comma, so it may hold commas; without it the param has no default in the map. Empty lines are
 * skipped. A map whose header lacks {@code names} lists no params: its entry lines are not read.
 * The schema hash of a base map may be {@code name:hex}, that of an added map plain hex.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ParamsMapParserOld {
  private static final String TAG = "ParamsMapParserOld";

  /**
   * Parses the base map and then the added one (if not empty) into one result; entries of the
   * added map come after those of the base map. A map without a V2 header or a schema hash throws
   * IllegalArgumentException; a malformed entry line is logged and skipped.
   */
  public static ParsedContent parseAllParamsMapResourceWithDefaults(
      String baseContent, String addedContent) {
    ParsedContent result = new ParsedContent();
    parseInto(baseContent, result);
    if (!addedContent.isEmpty()) {
      parseInto(addedContent, result);
    }
    return result;
  }

  /** The second line of the map; throws IllegalArgumentException when it is missing or empty. */
  public static String parseSchemaHash(String content) {
    String[] lines = content.split("\r?\n", 3);
    if (lines.length < 2 || lines[1].trim().isEmpty()) {
      throw new IllegalArgumentException("Params map has no schema hash");
    }
    return lines[1].trim();
  }

  private static void parseInto(String content, ParsedContent result) {
    ParamsMapHeader header =
        FileParsingUtils.getHeaderInfoFromParamsMap(content.getBytes(StandardCharsets.UTF_8));
    if (header.version != 2) {
      throw new IllegalArgumentException("Params map header is not V2");
    }
    parseSchemaHash(content);
    if (!header.v2HasNames) {
      return;
    }
    String[] lines = content.split("\r?\n");
    for (int i = 2; i < lines.length; i++) {
      if (lines[i].isEmpty()) {
        continue;
      }
      String[] fields = lines[i].split(",", 4);
      int colon = fields[0].indexOf(':');
      int type = fields.length >= 3 ? parseType(fields[1]) : 0;
      if (colon <= 0
          || colon == fields[0].length() - 1
          || type == 0
          || !(fields[2].equals("true") || fields[2].equals("false"))) {
        BLog.w(TAG, "Skipping malformed params map line %d: %s", i + 1, lines[i]);
        continue;
      }
      result.mParamsList.add(new ParamsMapEntry(fields[0], type, Boolean.parseBoolean(fields[2])));
      if (fields.length == 4) {
        result.mDefaults.put(fields[0], fields[3]);
      }
    }
  }

  /** The type code, or 0 when the text is not one of 1 to 4. */
  private static int parseType(String text) {
    switch (text) {
      case "1":
      case "2":
      case "3":
      case "4":
        return Integer.parseInt(text);
      default:
        return 0;
    }
  }
}
