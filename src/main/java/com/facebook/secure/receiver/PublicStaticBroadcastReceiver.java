package com.facebook.secure.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.secure.intent.AnyIntentScope;
import com.facebook.secure.intent.LaunchEnforcement;
import com.facebook.secure.intent.plugins.IntentScope;
import com.facebook.secure.logger.FailOpenProviderHelper;
import com.facebook.secure.logger.IntentLoggerHelper;
import com.facebook.secure.logger.LocalReporter;
import com.facebook.secure.logger.Reporter;

/**
 * Base of a manifest-declared ("static") receiver that any app may send to ("public"). Each intent
 * passes the receiver's intent scope; when the scope throws or returns null, the intent goes on
 * only if fail-open is enabled. Every intent is logged with its status before doReceive runs.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class PublicStaticBroadcastReceiver extends BroadcastReceiver
    implements BroadcastReceiverLike {
  private static final String TAG = "PublicStaticBroadcastReceiver";
  static final String STATUS_ALLOWED = "allowed";
  static final String STATUS_BLOCKED = "blocked";
  static final String STATUS_FAIL_OPEN = "fail_open";

  private final Reporter mReporter = new LocalReporter();
  private final IntentScope mIntentScope;

  public PublicStaticBroadcastReceiver() {
    mIntentScope = new AnyIntentScope(new LaunchEnforcement(), mReporter);
  }

  // Lets tests put in a scope that throws or blocks.
  PublicStaticBroadcastReceiver(IntentScope intentScope) {
    mIntentScope = intentScope;
  }

  public abstract void doReceive(Context context, Intent intent, BroadcastReceiverLike receiver);

  @Override
  public final void onReceive(Context context, Intent intent) {
    String receiverName = getClass().getName();
    Intent scopedIntent = null;
    try {
      scopedIntent = mIntentScope.enforceReceiverIntent(intent);
    } catch (RuntimeException e) {
      mReporter.report(TAG, "Intent scope failed in " + receiverName, e);
    }
    boolean blocked = false;
    String status = STATUS_ALLOWED;
    if (scopedIntent == null) {
      blocked = !FailOpenProviderHelper.isFailOpenEnabled();
      status = blocked ? STATUS_BLOCKED : STATUS_FAIL_OPEN;
      scopedIntent = intent;
    }
    IntentLoggerHelper.logger.logIntent(
        receiverName, context.getPackageName(), status, scopedIntent);
    if (!blocked) {
      doReceive(context, scopedIntent, this);
    }
  }
}
