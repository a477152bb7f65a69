package com.facebook.secure.sanitizer;

import com.facebook.infer.annotation.Nullsafe;

import java.util.List;
import java.util.regex.Pattern;

/**
 * What SensitiveDataSanitizer may keep. Path rules are [scheme, authority, path] patterns; field
 * rules are [name, value] for query parameters and [name], [name, valueType] or [name, valueType,
 * value] for intent extras. Every pattern must match fully.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class SanitizerConfig {
  final boolean mPreserveEncoding;
  final boolean mKeepUriPathWithConfig;
  final List<List<Pattern>> mKeepUriPathMatchers;
  final boolean mKeepAllValue;
  final boolean mKeepValueWithConfig;
  final List<List<Pattern>> mFieldMatchers;

  public SanitizerConfig(
      boolean preserveEncoding,
      boolean keepUriPathWithConfig,
      List<List<Pattern>> keepUriPathMatchers,
      boolean keepAllValue,
      boolean keepValueWithConfig,
      List<List<Pattern>> fieldMatchers) {
    mPreserveEncoding = preserveEncoding;
    mKeepUriPathWithConfig = keepUriPathWithConfig;
    mKeepUriPathMatchers = keepUriPathMatchers;
    mKeepAllValue = keepAllValue;
    mKeepValueWithConfig = keepValueWithConfig;
    mFieldMatchers = fieldMatchers;
  }
}
