package com.facebook.secure.sanitizer.intf;

/** Turns data that may hold personal or secret values into a form that is safe to log. */
public interface DataSanitizer {
  String sanitizeEncodedUriString(String unsafeEncodedUriString);
}
