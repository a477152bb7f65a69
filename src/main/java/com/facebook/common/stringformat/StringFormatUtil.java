package com.facebook.common.stringformat;

import com.facebook.infer.annotation.Nullsafe;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/** String formatting that gives the same digits whatever the device's locale. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class StringFormatUtil {

  private StringFormatUtil() {}

  public static String formatStrLocaleSafe(String format, Object... args) {
    try {
      return String.format(Locale.US, format, args);
    } catch (IllegalFormatException e) {
      return format + " " + Arrays.toString(args);
    }
  }
}
