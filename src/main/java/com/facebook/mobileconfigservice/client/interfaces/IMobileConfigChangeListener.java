package com.facebook.mobileconfigservice.client.interfaces;

import com.facebook.infer.annotation.Nullsafe;

/**
 * Told when the service reports that the values of one config may have changed.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public interface IMobileConfigChangeListener {
  void onConfigChanged(String configName);
}
