/*
 * Feeds hand-written params map text to the old parser and checks which entry lines it keeps,
 * which defaults it collects and what the header reports. Parsed entries are keyed by name through
 * ParamsMapParser.getMapToMapFromArray before the checks.
 */
package com.facebook.mobileconfig.fileparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.mobileconfig.metadata.ParamsMapEntry;
import com.facebook.mobileconfig.metadata.ParamsMapHeader;
import com.facebook.mobileconfig.metadata.ParsedContent;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParamsMapParserOldTest {
  /**
   * The header comes first and the schema hash second; three good entries are mixed with lines the
   * test expects dropped: type 9, a name without a colon, sessionless given as yes, only two
   * fields, and a blank line.
   */
  private static final String MAP =
      "DeviceConfig,params_map.txt,V2,names\n"
          + "test:0123456789abcdef0123456789abcdef\n"
          + "ns_sessionless:flag,1,true\n"
          + "ns:count,2,false,7\n"
          + "ns:bad_type,9,false\n"
          + "no_config_name,3,false\n"
          + "ns:bad_sessionless,3,yes\n"
          + "ns:too_few_fields,2\n"
          + "\n"
          + "ns:text,3,false,a,b=c\n";

  @Test
  public void malformedEntryLinesAreSkipped() {
    ParsedContent parsed = ParamsMapParserOld.parseAllParamsMapResourceWithDefaults(MAP, "");
    Map<String, ParamsMapEntry> entries =
        ParamsMapParser.getMapToMapFromArray(parsed.mParamsList, null);

    assertEquals(Set.of("ns_sessionless:flag", "ns:count", "ns:text"), entries.keySet());
    assertTrue(entries.get("ns_sessionless:flag").isSessionless());
    assertEquals("ns", entries.get("ns:count").configName);
    assertEquals(2, entries.get("ns:count").paramType);
    // Only entries with a fourth field get a default, and everything after the third comma is
    // kept, so ns:text maps to a,b=c.
    assertEquals(Map.of("ns:count", "7", "ns:text", "a,b=c"), parsed.mDefaults);
    assertEquals("test:0123456789abcdef0123456789abcdef", ParamsMapParserOld.parseSchemaHash(MAP));
  }

  @Test(expected = IllegalArgumentException.class)
  public void mapWithoutHeaderThrows() {
    // Text whose first line is not a header must throw.
    ParamsMapParserOld.parseAllParamsMapResourceWithDefaults("abcd\nns:count,2,false\n", "");
  }

  @Test
  public void headerGivesVersionAndNamesFlag() {
    ParamsMapHeader withNames = header(MAP);
    ParamsMapHeader withoutNames = header("DeviceConfig,params_map.txt,V2\nabcd\n");

    assertEquals(2, withNames.version);
    assertTrue(withNames.v2HasNames);
    assertEquals(2, withoutNames.version);
    assertFalse(withoutNames.v2HasNames);
    // Text without a header line reports version 0.
    assertEquals(0, header("ns:count,2,false\n").version);
    // Under a V2 header lacking names, the same entry line that parses elsewhere yields no
    // entries.
    assertTrue(
        ParamsMapParserOld.parseAllParamsMapResourceWithDefaults(
                "DeviceConfig,params_map.txt,V2\nabcd\nns:count,2,false\n", "")
            .mParamsList
            .isEmpty());
  }

  private static ParamsMapHeader header(String content) {
    return FileParsingUtils.getHeaderInfoFromParamsMap(content.getBytes(StandardCharsets.UTF_8));
  }
}
