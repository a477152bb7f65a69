/*
 * Provides the common state for intent scopes: the reporter, the chooser config and the launch
 * enforcement. enforceReceiverIntent is final and forwards to the subclass hook
 * enforceReceiverIntentOther, returning whatever that hook gives back, null included.
 */
package com.facebook.secure.intent;

import android.content.Intent;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.secure.intent.plugins.IntentScope;
import com.facebook.secure.logger.Reporter;

import javax.annotation.Nullable;

/**
 * There is one method that needs to be implemented by child - {@link
 * #enforceReceiverIntentOther}.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class BaseIntentScope implements IntentScope {
  protected final Reporter reporter;
  protected final ChooserConfig mChooserConfig;

  private final LaunchEnforcement mLaunchEnforcement;

  public enum ChooserConfig {
    SAME_APP_FIRST,
    OTHER_APP_FIRST,
    SHOW_CHOOSER
  }

  public BaseIntentScope(LaunchEnforcement launchEnforcement, Reporter reporter) {
    // The only public way in, so every subclass built through it gets OTHER_APP_FIRST.
    this(launchEnforcement, reporter, ChooserConfig.OTHER_APP_FIRST);
  }

  private BaseIntentScope(
      LaunchEnforcement launchEnforcement, Reporter reporter, ChooserConfig chooserConfig) {
    mLaunchEnforcement = launchEnforcement;
    this.reporter = reporter;
    mChooserConfig = chooserConfig;
  }

  @Override
  @Nullable
  public final Intent enforceReceiverIntent(Intent intent) {
    // The result is returned unchanged, so a null from the subclass reaches the caller.
    return enforceReceiverIntentOther(intent);
  }

}
