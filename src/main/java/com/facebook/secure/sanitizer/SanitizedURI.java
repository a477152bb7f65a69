package com.facebook.secure.sanitizer;

import com.facebook.infer.annotation.Nullsafe;

import java.util.Collections;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/** The parts of a URI that are left after sanitizing; a part that is absent is null. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class SanitizedURI {
  /** Keeps nothing: paths get the marker and query values are masked. */
  static final SanitizerConfig DEFAULT_CONFIG =
      new SanitizerConfig(
          false, false, Collections.emptyList(), false, false, Collections.emptyList());

  @Nullable final String mScheme;
  @Nullable final String mAuthority;
  @Nullable final String mPath;
  @Nullable final String mQuery;

  private SanitizedURI(Builder builder) {
    mScheme = builder.mScheme;
    mAuthority = builder.mAuthority;
    mPath = builder.mPath;
    mQuery = builder.mQuery;
  }

  /** The non-null parts under the keys scheme, authority, path and query. */
  public JSONObject getURIJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("scheme", mScheme);
    json.put("authority", mAuthority);
    json.put("path", mPath);
    json.put("query", mQuery);
    return json;
  }

  static class Builder {
    @Nullable private String mScheme;
    @Nullable private String mAuthority;
    @Nullable private String mPath;
    @Nullable private String mQuery;

    Builder setScheme(@Nullable String scheme) {
      mScheme = scheme;
      return this;
    }

    Builder setAuthority(@Nullable String authority) {
      mAuthority = authority;
      return this;
    }

    Builder setPath(@Nullable String path) {
      mPath = path;
      return this;
    }

    Builder setQuery(@Nullable String query) {
      mQuery = query;
      return this;
    }

    SanitizedURI build() {
      return new SanitizedURI(this);
    }
  }
}
