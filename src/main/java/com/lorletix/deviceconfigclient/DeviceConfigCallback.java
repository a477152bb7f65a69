package com.lorletix.deviceconfigclient;

import com.facebook.infer.annotation.Nullsafe;

/**
 * Callback of a subscribe to the config service. Every method does nothing by default; a changed
 * param is then applied at the next start.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class DeviceConfigCallback {

  /** What to do with a fetched value that differs from one already returned. */
  public enum ParamChangedResult {
    /** Keep returning the old value; the new one is cached for the next start. */
    UpdateAtNextStart,
    /** Return the new value from now on. */
    UpdateNow;

    /** UpdateNow outranks UpdateAtNextStart. */
    public static ParamChangedResult getHigherPriorityResult(
        ParamChangedResult first, ParamChangedResult second) {
      return first.compareTo(second) >= 0 ? first : second;
    }
  }

  protected void onSuccess() {}

  protected void onFailure(String error) {}

  protected ParamChangedResult onParamChanged(String paramName, Object oldValue, Object newValue) {
    return ParamChangedResult.UpdateAtNextStart;
  }

  protected void onParamChanged(String paramName) {}

  /** Called when the callback is removed from the client, to release what it holds. */
  protected void destroy() {}
}
