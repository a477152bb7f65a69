package com.facebook.mobileconfigservice.client.interfaces;

import com.facebook.infer.annotation.Nullsafe;

import java.util.List;

import javax.annotation.Nullable;

/**
 * What MobileConfigBaseClient reports about a subscribe: the connection to the service, the
 * subscribe result, the service's death, and the configs the service says have changed.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public interface MobileConfigServiceSubscribeCallback {
  void onMobileConfigSubscribeSuccess();

  void onMobileConfigSubscribeFailure(@Nullable String errorMessage);

  void onMobileConfigServiceDied();

  void onConfigsChanged(List<String> changedConfigNames);

  void onMobileConfigServiceConnected();
}
