/*
 * Accepts every receiver intent unchanged, and it keeps the OTHER_APP_FIRST chooser config that
 * the base constructor supplies.
 */
package com.facebook.secure.intent;

import android.content.Intent;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.secure.logger.Reporter;

import javax.annotation.Nullable;

/**
 * Launch target - All
 *
 * <p>Chooser config - OTHER_APP_FIRST
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class AnyIntentScope extends BaseIntentScope {
  public AnyIntentScope(LaunchEnforcement launchEnforcement, Reporter reporter) {
    super(launchEnforcement, reporter);
  }

  @Nullable
  @Override
  public final Intent enforceReceiverIntentOther(Intent intent) {
    // No checks are made, so the caller always gets back the same intent instance.
    return intent;
  }
}
