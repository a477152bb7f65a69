/*
 * Checked exception carrying a ValidatingUri alongside its message and optional cause, so a
 * handler receives the ValidatingUri given at construction.
 */
package com.facebook.secure.uriparser;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public final class ValidatingUriException extends Exception {
  final ValidatingUri mParsedUri;

  public ValidatingUriException(String message, Throwable cause, ValidatingUri parsedUri) {
    super(message, cause);
    this.mParsedUri = parsedUri;
  }

  public ValidatingUriException(String message, ValidatingUri parsedUri) {
    super(message);
    this.mParsedUri = parsedUri;
  }
}
