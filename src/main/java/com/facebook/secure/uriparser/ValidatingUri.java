package com.facebook.secure.uriparser;

import com.facebook.infer.annotation.Nullsafe;

/**
 * A URI checked against RFC 3986, as handed over by ValidatingUriException. No member of it is used
 * yet.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class ValidatingUri {}
