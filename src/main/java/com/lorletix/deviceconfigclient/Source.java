/*
 * Lists four origins of a value: cached, service get, default, service fetch.
 */
package com.lorletix.deviceconfigclient;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
enum Source {
  CACHED,
  SERVICE_GET,
  DEFAULT_VALUE,
  SERVICE_FETCH,
}
