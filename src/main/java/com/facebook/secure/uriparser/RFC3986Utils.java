package com.facebook.secure.uriparser;

import com.facebook.infer.annotation.Nullsafe;

import java.text.BreakIterator;

/** Character classes of RFC 3986, on code points. */
@Nullsafe(Nullsafe.Mode.LOCAL)
final class RFC3986Utils {
  private RFC3986Utils() {}

  /** HEXDIG: 0-9, A-F, a-f. */
  static boolean isHexDigit(int cp) {
    return (cp >= '0' && cp <= '9') || (cp >= 'A' && cp <= 'F') || (cp >= 'a' && cp <= 'f');
  }

  /** unreserved: ALPHA, DIGIT and - . _ ~ */
  static boolean isUnreserved(int cp) {
    return (cp >= 'A' && cp <= 'Z')
        || (cp >= 'a' && cp <= 'z')
        || (cp >= '0' && cp <= '9')
        || cp == '-'
        || cp == '.'
        || cp == '_'
        || cp == '~';
  }

  /** sub-delims: ! $ & ' ( ) * + , ; = */
  static boolean isSubDelimiter(int cp) {
    return "!$&'()*+,;=".indexOf(cp) >= 0;
  }

  /**
   * Checks the two characters after a '%', starting at the iterator's current position, and leaves
   * the iterator on the second one.
   */
  static void throwIfInvalidHexPair(BreakIterator breakIterator, String s) {
    throwIfNotHexDigitAt(breakIterator.current(), s);
    throwIfNotHexDigitAt(breakIterator.next(), s);
  }

  private static void throwIfNotHexDigitAt(int index, String s) {
    if (index == BreakIterator.DONE || index >= s.length()) {
      throw new IllegalArgumentException("Percent encoding ends before two hex digits");
    }
    if (!isHexDigit(s.codePointAt(index))) {
      throw new IllegalArgumentException("Not a hex digit at string index " + index);
    }
  }
}
