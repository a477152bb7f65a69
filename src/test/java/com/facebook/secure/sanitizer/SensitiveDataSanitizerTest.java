/*
 * Checks that SensitiveDataSanitizer masks URIs and intents in three cases: a raw URI string, an
 * intent whose data URI and string extra are turned into JSON, and a per-key rule that lets chosen
 * query values through. The expected strings show the shape of the masking. Scheme and authority
 * stay, the whole path becomes one "--sanitized--" segment, each query key stays with its value
 * masked, and the fragment is dropped.
 */
package com.facebook.secure.sanitizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensitiveDataSanitizerTest {
  private final SensitiveDataSanitizer mSanitizer = new SensitiveDataSanitizer();

  @Test
  public void encodedUriStringKeepsSchemeAndAuthorityAndMasksTheRest() {
    // The two path segments collapse into a single masked segment, and "#section" does not appear
    // in the output.
    assertEquals(
        "https://example.com/--sanitized--?token=--sanitized--&lang=--sanitized--",
        mSanitizer.sanitizeEncodedUriString(
            "https://example.com/users/42?token=s3cr3t&lang=en#section"));
    // With only "/" as the path, nothing is masked, and the "#x" fragment is still removed.
    assertEquals(
        "https://example.com/", mSanitizer.sanitizeEncodedUriString("https://example.com/#x"));
  }

  @Test
  public void intentJsonHoldsTheSanitizedDataUriAndExtras() throws Exception {
    Intent intent =
        new Intent("some.ACTION", Uri.parse("content://com.example.provider/items/7?key=abc#f"));
    intent.putExtra("link", "https://example.com/a?b=c");
    // The fourth constructor argument is the one true flag. With this config an extra's value is
    // written into the JSON; with a null config it is not.
    SanitizerConfig keepAll =
        new SanitizerConfig(
            false, false, Collections.emptyList(), true, false, Collections.emptyList());

    JSONObject content =
        mSanitizer.sanitizeIntent(intent, SanitizedURI.DEFAULT_CONFIG, keepAll, true).mIntentContent;

    assertEquals("some.ACTION", content.getString("action"));
    JSONObject data = content.getJSONObject("data");
    assertEquals("content", data.getString("scheme"));
    assertEquals("com.example.provider", data.getString("authority"));
    assertEquals("/--sanitized--", data.getString("path"));
    assertEquals("key=--sanitized--", data.getString("query"));
    // There are exactly four keys (scheme, authority, path and query), so the "#f" fragment gets
    // no entry.
    assertEquals(4, data.length());
    JSONObject link = content.getJSONArray("extra_names").getJSONObject(0);
    assertEquals("java.lang.String", link.getString("value_type"));
    // The string extra is sanitized as a URI too, with the same shape as the data URI.
    assertEquals("https://example.com/--sanitized--?b=--sanitized--", link.getString("value"));

    // Without a keep-all config the extra's value is left out.
    JSONArray masked = mSanitizer.sanitizeIntent(intent, null, null, true).mIntentContent
        .getJSONArray("extra_names");
    assertFalse(masked.getJSONObject(0).has("value"));
  }

  @Test
  public void queryRuleKeepsOnlyMatchingValues() throws Exception {
    // One rule is a pair of patterns: the first is matched against the query key and the second
    // against its value.
    List<List<Pattern>> fieldRules =
        List.of(List.of(Pattern.compile("lang"), Pattern.compile("(en|fr)")));
    SanitizerConfig uriConfig =
        new SanitizerConfig(false, false, Collections.emptyList(), false, true, fieldRules);
    Intent intent = new Intent("some.ACTION", Uri.parse("https://example.com?token=en&lang=en"));

    JSONObject data =
        mSanitizer.sanitizeIntent(intent, uriConfig, null, false).mIntentContent.getJSONObject("data");

    // token=en is masked because its key fails the first pattern, even though its value matches
    // the second; lang=en passes both and stays.
    assertEquals("token=--sanitized--&lang=en", data.getString("query"));
    // The URI has no path, so the data JSON gets no path key rather than an empty one.
    assertFalse(data.has("path"));
  }
}
