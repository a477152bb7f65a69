// Stand-in for the bound config service of the config service app (package com.lorletix.horizon):
// answers IMobileConfigService from the installed ConfigServiceStandIn.
package standin.device;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.facebook.mobileconfigservice.service.IMobileConfigService;
import com.facebook.mobileconfigservice.service.IMobileConfigSubscribeCallback;
import com.facebook.mobileconfigservice.service.ParamsMapWrapper;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Each binder call fetches ConfigServiceStandIn.get() again and forwards to it; logExposure
 * prefixes the id with "sl:" or "sv:", while logMultipleExposures passes the ids on unchanged.
 */
public class MobileConfigServiceStandIn extends Service {

  private final IMobileConfigService.Stub mBinder = new IMobileConfigService.Stub() {
    @Override
    public boolean subscribe(
        @Nullable ParamsMapWrapper baseParamsMap,
        @Nullable ParamsMapWrapper addedParamsMap,
        @Nullable Map<String, String> sessionInfo,
        @Nullable String processName,
        int pid,
        @Nullable IMobileConfigSubscribeCallback callback) throws RemoteException {
      return ConfigServiceStandIn.get()
          .subscribe(baseParamsMap, addedParamsMap, sessionInfo, processName, pid, callback);
    }

    @Override
    public Bundle getMultiple(String[] queries, @Nullable Map<String, String> sessionInfo) {
      return ConfigServiceStandIn.get().getMultiple(queries);
    }

    @Override
    public void logExposure(String loggingId, boolean isSessionless) {
      ConfigServiceStandIn.get().logExposure((isSessionless ? "sl:" : "sv:") + loggingId);
    }

    @Override
    public void logMultipleExposures(String[] prefixedLoggingIds) {
      for (String prefixedLoggingId : prefixedLoggingIds) {
        ConfigServiceStandIn.get().logExposure(prefixedLoggingId);
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }
}
