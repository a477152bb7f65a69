package com.facebook.secure.intentparser;

import android.net.Uri;

import com.facebook.infer.annotation.Nullsafe;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

@Nullsafe(Nullsafe.Mode.LOCAL)
public final class IntentParser {
  /** Object and list of Uris created after parsing are encapsulated in this class */
  public static final class ParsedIntent {
    /**
     * Both fields are public, mutable and nullable; the constructor stores the given references
     * directly.
     */
    public ParsedIntent(@Nullable JSONObject intentContent, @Nullable List<Uri> uris) {
      mIntentContent = intentContent;
      mUris = uris;
    }

    @Nullable public JSONObject mIntentContent;
    @Nullable public List<Uri> mUris;
  }
}
