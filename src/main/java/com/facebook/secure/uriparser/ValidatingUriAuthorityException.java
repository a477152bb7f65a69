/*
 * Checked exception thrown by ValidatingUriAuthority.parse; each instance carries the partly
 * filled authority at the point of failure, with the helper's IllegalArgumentException as cause
 * when one triggered it.
 */
package com.facebook.secure.uriparser;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public final class ValidatingUriAuthorityException extends Exception {
  final ValidatingUriAuthority mAuthority;

  public ValidatingUriAuthorityException(
      String message, Throwable cause, ValidatingUriAuthority authority) {
    super(message, cause);
    this.mAuthority = authority;
  }

  public ValidatingUriAuthorityException(String message, ValidatingUriAuthority authority) {
    super(message);
    this.mAuthority = authority;
  }
}
