/*
 * Turns an Android Intent into a JSON description in which URI paths, query values and extra
 * values become the marker --sanitized-- unless a SanitizerConfig's regex matchers allow them to
 * be kept, and also collects the raw data and clip-data Uris. sanitizeIntent drives the walk. It
 * sends URIs through sanitizeURI and the bundle through sanitizeIntentExtras, and it expands
 * selector Intents and Intent-valued extras only one level deep. The public
 * sanitizeEncodedUriString parses a string and rebuilds it through the same URI path with the
 * default config.
 */
package com.facebook.secure.sanitizer;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.secure.sanitizer.intf.DataSanitizer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Nullsafe(Nullsafe.Mode.LOCAL)
public final class SensitiveDataSanitizer implements DataSanitizer {
  /**
   * Keeps the scheme as it is and the authority decoded or encoded according to mPreserveEncoding,
   * masks or trims the path, rebuilds the query and drops the fragment.
   */
  private static SanitizedURI sanitizeURI(Uri uri, @Nullable SanitizerConfig config) {
    // A null config means the decoded forms are used and nothing beyond the scheme and authority
    // is kept.
    boolean preserveEncoding = false;
    if (config != null && config.mPreserveEncoding) {
      preserveEncoding = true;
    }

    String path = null;

    String scheme = uri.getScheme();
    String authority;
    if (preserveEncoding) {
      authority = uri.getEncodedAuthority();
    } else {
      authority = uri.getAuthority();
    }

    // A missing or empty path stays null and is left out of the result, and a bare root path
    // carries no data, so it is kept as is.
    if (!TextUtils.isEmpty(uri.getPath())) {
      if (uri.getPath().equals("/")) {
        path = "/";
      } else {
        // Paths can be kept only when the config enables it and holds at least one matcher list;
        // otherwise every other path becomes the marker.
        if (config != null
            && config.mKeepUriPathWithConfig
            && !Collections.unmodifiableList(config.mKeepUriPathMatchers).isEmpty()) {
          String uriPath;
          // The encoded path is matched when encoding is preserved, so the path pattern then sees
          // percent escapes.
          if (config.mPreserveEncoding) {
            uriPath = uri.getEncodedPath();
          } else {
            uriPath = uri.getPath();
          }

          if (TextUtils.isEmpty(uriPath)) {
            path = null;
          } else {
            // The marker is the fallback when no matcher list below matches.
            path = "/--sanitized--";
            // Each list is read as scheme, authority and path patterns, each of which must match
            // the whole string; the first list that matches all three wins.
            for (List<Pattern> match : Collections.unmodifiableList(config.mKeepUriPathMatchers)) {
              String matchedScheme = uri.getScheme();
              // The authority is matched in decoded form here, even when mPreserveEncoding is set.
              String matchedAuthority = uri.getAuthority();
              if ((matchedScheme != null) && (matchedAuthority != null)) {
                // With capture groups, only the groups are kept, joined by semicolons.
                Matcher pathMatcher = match.get(2).matcher(uriPath);
                if (pathMatcher.matches()
                    && match.get(0).matcher(matchedScheme).matches()
                    && match.get(1).matcher(matchedAuthority).matches()) {
                  StringBuilder sanitizedUri = new StringBuilder();
                  // Example: path /u/42/x with pattern /u/(\d+)/(\w+) gives groupCount 2, so the
                  // loop appends 42; and then x, giving the path 42;x with no leading slash. With
                  // no groups the whole path is kept. A group that took no part appends the text
                  // null.
                  final int matchGroupCount = pathMatcher.groupCount();
                  if (matchGroupCount > 0) {
                    for (int i = 1; i < matchGroupCount; i++) {
                      sanitizedUri.append(pathMatcher.group(i));
                      sanitizedUri.append(';');
                    }
                    sanitizedUri.append(pathMatcher.group(matchGroupCount));
                  } else {
                    sanitizedUri.append(pathMatcher.group(0));
                  }
                  path = sanitizedUri.toString();
                  break;
                }
              }
            }
          }
        } else {
          path = "/--sanitized--";
        }
      }
    }

    // The query is masked separately and can be null.
    String query = sanitizeUriQueryParameters(uri, config);
    /* uri fragments are intentionally stripped out */
    SanitizedURI.Builder sanitizedUriBuilder = new SanitizedURI.Builder();
    sanitizedUriBuilder.setScheme(scheme);
    sanitizedUriBuilder.setAuthority(authority);
    sanitizedUriBuilder.setPath(path);
    sanitizedUriBuilder.setQuery(query);
    return sanitizedUriBuilder.build();
  }

  private static String sanitizeURIToString(Uri uri, @Nullable SanitizerConfig config) {
    SanitizedURI sanitizedUri = sanitizeURI(uri, config);
    StringBuilder sanitizedUriStringBuilder = new StringBuilder();
    if (!TextUtils.isEmpty(sanitizedUri.mScheme)) {
      sanitizedUriStringBuilder.append(sanitizedUri.mScheme);
      sanitizedUriStringBuilder.append(':');
    }
    if (!TextUtils.isEmpty(sanitizedUri.mAuthority)) {
      sanitizedUriStringBuilder.append("//");
      sanitizedUriStringBuilder.append(sanitizedUri.mAuthority);
    }
    if (!TextUtils.isEmpty(sanitizedUri.mPath)) {
      sanitizedUriStringBuilder.append(sanitizedUri.mPath);
    }
    if (!TextUtils.isEmpty(sanitizedUri.mQuery)) {
      sanitizedUriStringBuilder.append('?');
      sanitizedUriStringBuilder.append(sanitizedUri.mQuery);
    }
    return sanitizedUriStringBuilder.toString();
  }

  /**
   * Parses the string with Uri.parse and rebuilds it through sanitizeURIToString with the given
   * config.
   */
  @SuppressLint("BadMethodUse-android.net.Uri.parse")
  private static String sanitizeEncodedUriString(
      String encodedUriString, @Nullable SanitizerConfig config) {
    try {
      new URI(encodedUriString);
    } catch (NullPointerException | URISyntaxException ignored) {
      return sanitizeURIToString(Uri.parse(encodedUriString), config);
    }
    return sanitizeURIToString(Uri.parse(encodedUriString), config);
  }

  @Override
  public final String sanitizeEncodedUriString(String unsafeEncodedUriString) {
    // Uses SanitizedURI.DEFAULT_CONFIG for every caller of this entry point.
    return sanitizeEncodedUriString(unsafeEncodedUriString, SanitizedURI.DEFAULT_CONFIG);
  }

  /**
   * Returns null for an empty query and the raw query when mKeepAllValue is set. Otherwise it
   * returns the parameter names joined by &, each with a value that is the marker unless a field
   * matcher keeps it.
   */
  @Nullable
  private static String sanitizeUriQueryParameters(
      Uri uri, @Nullable SanitizerConfig sanitizerConfig) {
    String originalQuery = uri.getQuery();
    if (TextUtils.isEmpty(originalQuery)) {
      return null;
    }
    if (sanitizerConfig != null && sanitizerConfig.mKeepAllValue) {
      return originalQuery;
    }
    Set<String> queryParameterNames = null;
    // Opaque URIs throw here; the names then stay null and the method returns null, which drops
    // the query.
    try {
      queryParameterNames = uri.getQueryParameterNames();
    } catch (UnsupportedOperationException e) {

    }
    if (queryParameterNames != null && !queryParameterNames.isEmpty()) {
      StringBuilder sanitizedQuery = new StringBuilder();
      boolean keepAllowedParams = false;
      if (sanitizerConfig != null
          && sanitizerConfig.mKeepValueWithConfig
          && !Collections.unmodifiableList(sanitizerConfig.mFieldMatchers).isEmpty()) {
        keepAllowedParams = true;
      }

      // Each list is read as a name pattern and then a value pattern.
      final List<List<Pattern>> keepExtras =
          sanitizerConfig != null
              ? Collections.unmodifiableList(sanitizerConfig.mFieldMatchers)
              : Collections.emptyList();
      // Names come from a set, so a repeated parameter appears once, and its value check below
      // sees only the first value that getQueryParameter returns.
      for (final String queryParameterName : queryParameterNames) {
        if (sanitizedQuery.length() > 0) {
          sanitizedQuery.append('&');
        }
        sanitizedQuery.append(queryParameterName);

        // Without keep matchers every value is replaced, so a=1&b=2 becomes
        // a=--sanitized--&b=--sanitized--.
        if (keepAllowedParams == false) {
          sanitizedQuery.append("=--sanitized--");
          continue;
        }

        boolean sanitizeDefault = true;

        sanitized:
        for (int i = 0; i < keepExtras.size(); i++) {
          List<Pattern> keep = keepExtras.get(i);
          /* Pass the parameter name to see if we should keep it, fall through to the default
           * case (sanitized) otherwise. Stop at the first match. */
          Pattern paramNameMatches = keep.get(0);
          if (paramNameMatches.matcher(queryParameterName).matches()) {
            String paramValue = uri.getQueryParameter(queryParameterName);
            // A matching name with a null value moves on to the next list instead of keeping
            // anything.
            if (paramValue == null) {
              continue;
            }

            Pattern paramValueMatches = keep.get(1);
            Matcher matcher = paramValueMatches.matcher(paramValue);
            if (matcher.matches()) {
              sanitizedQuery.append('=');
              // Example: value id123 with pattern id(\d+) appends =123; two groups would be joined
              // with a semicolon.
              int groupCount = matcher.groupCount();

              if (groupCount > 0) {
                for (int j = 1; j < groupCount; j++) {
                  sanitizedQuery.append(matcher.group(j));
                  sanitizedQuery.append(';');
                }
                // last capturing group
                sanitizedQuery.append(matcher.group(groupCount));
              } else {
                sanitizedQuery.append(matcher.group(0));
              }
              sanitizeDefault = false;
              break sanitized;
            }
          }
        }
        // Reached when no list kept the value, so the marker is appended.
        if (sanitizeDefault) {
          sanitizedQuery.append("=--sanitized--");
        }
      }
      return sanitizedQuery.toString();
    }

    // A query with no parameter names gives null, and the query is left out.
    return null;
  }

  /**
   * First check if the extra is a URL. If so and a uri config is given, sanitize it. Otherwise,
   * check if the extra config should keep its value and attempt to keep it if so. Then if the bool
   * recursive is set and the current extra holds an Intent, recursively call, with the recursive
   * bool value set to false to avoid infinite recursion.
   */
  @SuppressLint("BadMethodUse-android.net.Uri.parse")
  private JSONArray sanitizeIntentExtras(
      Bundle bundle,
      @Nullable SanitizerConfig extrasConfig,
      @Nullable SanitizerConfig uriConfig,
      boolean recursive)
      throws JSONException {

    // Holds one JSON object per bundle key, each with name and value_type, plus a value only when
    // the config keeps it.
    JSONArray intentExtras = new JSONArray();

    final boolean keepAll = extrasConfig != null && extrasConfig.mKeepAllValue;

    final boolean keepExtras = extrasConfig != null && extrasConfig.mKeepValueWithConfig;

    // The size is 0 when there is no config, so the matcher loop is skipped.
    final int size =
        extrasConfig != null ? Collections.unmodifiableList(extrasConfig.mFieldMatchers).size() : 0;

    final List<List<Pattern>> keepExtra =
        extrasConfig != null
            ? Collections.unmodifiableList(extrasConfig.mFieldMatchers)
            : Collections.emptyList();

    for (String name : bundle.keySet()) {
      Object value = null;
      JSONObject extras = new JSONObject();

      // A value that fails to unparcel stays null, so the entry is still recorded with an empty
      // value_type.
      try {
        if (name != null) {
          value = bundle.get(name);
        }
      } catch (BadParcelableException ase) {
        // Ignore bad parcelable
      }

      // getCanonicalName gives null for anonymous or local classes; org.json then leaves
      // value_type out, and the type check below skips such values.
      String valueType = value == null ? "" : value.getClass().getCanonicalName();

      extras.put("name", name);
      extras.put("value_type", valueType);

      String sValue = value == null ? "" : value.toString();

      // If uri config is given, check for URLs
      if ((value != null) && URLUtil.isValidUrl(sValue) && uriConfig != null) {
        // A value that looks like a URL is rewritten with uriConfig, so even under keepAll its
        // path and query are masked.
        Uri uri = Uri.parse(sValue);
        sValue = sanitizeURIToString(uri, uriConfig);
      }

      // keepAll stores sValue, which may be the URL-masked form.
      if (keepAll) {
        // keep the value from here on
        extras.put("value", sValue);
      } else if (keepExtras && (extrasConfig != null) && (size > 0)) {
        // Each list holds up to three patterns, for the name, value_type and value. A list with
        // fewer than three can never keep a value, and the first list whose three patterns all
        // match stops the search.
        sanitized:
        for (int i = 0; i < size; i++) {

          List<Pattern> keep = keepExtra.get(i);
          int token = 0;
          // 0 or [name, value_type, value] entries
          // see SanitizerConfig to understand the order of matchers
          int keepTypesSize = keep.size();
          if (keepTypesSize == 0) {
            continue;
          }
          Pattern pattern = keep.get(token++);
          // A null pattern or null name makes this list fail, and the next list is tried.
          if (pattern == null || name == null || !pattern.matcher(name).matches()) {
            continue;
          }

          if (keepTypesSize == 1) {
            continue;
          }

          pattern = keep.get(token++);
          if (pattern == null || valueType == null || !pattern.matcher(valueType).matches()) {
            continue;
          }

          if (keepTypesSize == 2) {
            continue;
          }

          pattern = keep.get(token);
          if (pattern == null) {
            continue;
          } else {
            // The value pattern is matched against the raw value string, not the URL-masked
            // sValue.
            String valueString = value == null ? "" : value.toString();
            Matcher valueMatcher = pattern.matcher(valueString);
            if (valueMatcher.matches()) {
              // Example: value 12:34 with pattern (\d+):(\d+) stores 12;34, and a pattern with no
              // groups stores the whole value.
              int groupCount = valueMatcher.groupCount();
              if (groupCount > 0) {
                StringBuilder valueStringBuilder = new StringBuilder();
                for (int j = 1; j < groupCount; j++) {
                  valueStringBuilder.append(valueMatcher.group(j));
                  valueStringBuilder.append(';');
                }
                // last capturing group
                valueStringBuilder.append(valueMatcher.group(groupCount));
                extras.put("value", valueStringBuilder.toString());
              } else {
                extras.put("value", valueMatcher.group(0));
              }
              break sanitized;
            }
          }
        }
      }

      // if bool is set to true recursively call and add nested intent if allowed by config
      if (value instanceof Intent && recursive) {
        // Passing false limits the expansion to one level, so an Intent inside a nested Intent is
        // described but not expanded.
        JSONObject nestedIntent = sanitizeIntent((Intent) value, uriConfig, extrasConfig, false)
            .mIntentContent;
        if (nestedIntent != null) {
          extras.put("nested_intent", nestedIntent);
        }
      }

      // Every key is added, even when its value was not kept.
      intentExtras.put(extras);
    }
    return intentExtras;
  }

  /**
   * Parses an Intent and returns Intent Json object and Uri list encapsulated inside
   * SanitizedIntent class.
   *
   * <p>Elements to iterate over include - URIs (data, clip data) - category set, component, source
   * bounds - flags, selector, and extras.
   *
   * @param intent The Intent Object that needs to be sanitized
   * @throws JSONException if there is a failure building the intent content JSON.
   */
  public final SanitizedIntent sanitizeIntent(
      Intent intent,
      @Nullable SanitizerConfig uriConfig,
      @Nullable SanitizerConfig extrasConfig,
      boolean recursive)
      throws JSONException {
    // uris collects the Uris exactly as they are, while the JSON gets only their sanitized forms.
    JSONObject intentContent = new JSONObject();
    List<Uri> uris = new ArrayList<>();

    // org.json drops a key whose value is null, so a missing action, package or type does not
    // appear.
    intentContent.put("action", intent.getAction());
    intentContent.put("package", intent.getPackage());
    intentContent.put("type", intent.getType());

    Uri data = intent.getData();
    if (null != data) {
      uris.add(data);
      JSONObject uriJSO = sanitizeURI(data, uriConfig).getURIJson();
      intentContent.put("data", uriJSO);
    }
    ClipData clipData = intent.getClipData();
    if (clipData != null) {
      // sanitize Uri in clipdata
      JSONArray clipDataArray = new JSONArray();
      // Items that carry no Uri are skipped, so clip_data can be an empty array.
      for (int i = 0; i < clipData.getItemCount(); ++i) {
        ClipData.Item item = clipData.getItemAt(i);
        if (null != item) {
          data = item.getUri();
          if (null != data) {
            uris.add(data);
            JSONObject uriJSO = sanitizeURI(data, uriConfig).getURIJson();
            clipDataArray.put(uriJSO);
          }
        }
      }
      intentContent.put("clip_data", clipDataArray);
    }
    Set<String> categories = intent.getCategories();
    if (null != categories && !categories.isEmpty()) {
      JSONArray jsonArray = new JSONArray();
      for (String category : categories) {
        jsonArray.put(category);
      }
      intentContent.put("categories", jsonArray);
    }

    ComponentName componentName = intent.getComponent();
    if (null != componentName) {
      // The component name is stored as it is, without sanitizing.
      intentContent.put("component_name", componentName.toString());
    }

    Rect rect = intent.getSourceBounds();
    if (null != rect) {
      intentContent.put("source_bounds", rect.toString());
    }

    // Unparceling can throw here or inside sanitizeIntentExtras; extra_names is then left out and
    // the rest of the JSON is still built.
    try {
      Bundle extras = intent.getExtras();
      // An empty bundle adds no extra_names key.
      if (extras != null && extras.size() > 0) {
        intentContent.put(
            "extra_names", sanitizeIntentExtras(extras, extrasConfig, uriConfig, recursive));
      }
    } catch (BadParcelableException bpe) {
      // Ignore bad parcelable
    } catch (IllegalArgumentException IAE) {
      // Ignore bad parcelable
    }

    // The selector is expanded without recursion into its own extras' Intents.
    Intent selector = intent.getSelector();
    if (selector != null) {
      // pass false to not deep dive unknown intent.
      JSONObject selectedIntent = sanitizeIntent(selector, uriConfig, extrasConfig, false)
          .mIntentContent;
      if (selectedIntent != null) {
        intentContent.put("selector", selectedIntent);
      }
    }

    int flags = intent.getFlags();
    // Only a positive flags value is recorded, so zero and any value with the sign bit set are
    // left out.
    if (flags > 0) {
      intentContent.put("flags", flags);
    }

    return new SanitizedIntent(intentContent, uris);
  }

  /** Object and list of Uris created after parsing are encapsulated in this class */
  public static final class SanitizedIntent {
    /**
     * Both fields are set once by the constructor; sanitizeIntent always passes non-null values.
     */
    @Nullable public final JSONObject mIntentContent;
    @Nullable public final List<Uri> mUris;

    public SanitizedIntent(@Nullable JSONObject intentContent, @Nullable List<Uri> uris) {
      mIntentContent = intentContent;
      mUris = uris;
    }
  }
}
