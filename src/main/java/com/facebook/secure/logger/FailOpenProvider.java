/*
 * Supplies one boolean, which FailOpenProviderHelper.isFailOpenEnabled reads.
 */
package com.facebook.secure.logger;

public interface FailOpenProvider {
  boolean isFailOpenEnabled();
}
