/*
 * Checks how PublicStaticBroadcastReceiver routes an intent through its scope before doReceive and
 * what it logs. With the default scope the intent passes and is logged as allowed; a scope that
 * blocks or throws stops delivery and logs blocked, unless FailOpenProviderHelper.provider returns
 * true, in which case the intent is delivered and logged as fail_open. Log lines are built from
 * the receiver class name, package name, status and action.
 */
package com.facebook.secure.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.facebook.secure.intent.BaseIntentScope;
import com.facebook.secure.intent.LaunchEnforcement;
import com.facebook.secure.logger.FailOpenProviderHelper;
import com.facebook.secure.logger.IntentLoggerHelper;
import com.facebook.secure.logger.LocalReporter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PublicStaticBroadcastReceiverTest {
  private final Context mContext = RuntimeEnvironment.getApplication();
  private final List<String> mLogged = new ArrayList<>();
  /**
   * Static so the once-registered logger lambda can reach the list of whichever test instance is
   * running; addLogger points it at the current one.
   */
  private static List<String> sLogged;
  private static boolean sLoggerAdded;

  static final class RecordingReceiver extends PublicStaticBroadcastReceiver {
    Intent mReceived;

    RecordingReceiver() {}

    RecordingReceiver(BaseIntentScope scope) {
      super(scope);
    }

    @Override
    public void doReceive(Context context, Intent intent, BroadcastReceiverLike receiver) {
      // The receiver handed to doReceive must be the receiver itself.
      assertSame(this, receiver);
      mReceived = intent;
    }
  }

  /** A scope that blocks (returns null) or, given an exception, throws it. */
  private static BaseIntentScope failingScope(RuntimeException toThrow) {
    return new BaseIntentScope(new LaunchEnforcement(), new LocalReporter()) {
      @Override
      public Intent enforceReceiverIntentOther(Intent intent) {
        if (toThrow != null) {
          throw toThrow;
        }
        return null;
      }
    };
  }

  @Before
  public void addLogger() {
    sLogged = mLogged;
    if (!sLoggerAdded) {
      // The shared composite keeps its loggers, so one is added for all the tests.
      IntentLoggerHelper.logger.addIntentLogger(
          (name, packageName, status, intent) ->
              sLogged.add(name + " " + packageName + " " + status + " " + intent.getAction()));
      sLoggerAdded = true;
    }
  }

  @After
  public void reset() {
    // Clears the provider so a fail-open setting does not carry into the next test.
    FailOpenProviderHelper.provider = null;
  }

  @Test
  public void defaultScopePassesTheIntentToDoReceiveAndLogsIt() {
    RecordingReceiver receiver = new RecordingReceiver();
    Intent intent = new Intent("some.ACTION");

    receiver.onReceive(mContext, intent);

    assertSame(intent, receiver.mReceived);
    assertEquals(
        List.of(RecordingReceiver.class.getName() + " " + mContext.getPackageName() + " allowed some.ACTION"),
        mLogged);
  }

  @Test
  public void failOpenDecidesWhenTheScopeThrowsOrBlocks() {
    // Runs once with a scope that throws and once with one that returns null; both must behave the
    // same.
    for (RuntimeException thrown : new RuntimeException[] {new SecurityException("no"), null}) {
      // Each pass starts with an empty log, so the two entries checked below come from this pass.
      mLogged.clear();
      FailOpenProviderHelper.provider = null;
      RecordingReceiver closed = new RecordingReceiver(failingScope(thrown));
      closed.onReceive(mContext, new Intent("some.ACTION"));
      assertNull(closed.mReceived);

      // A provider answering true turns the same refusal into delivery.
      FailOpenProviderHelper.provider = () -> true;
      RecordingReceiver open = new RecordingReceiver(failingScope(thrown));
      Intent intent = new Intent("some.ACTION");
      open.onReceive(mContext, intent);
      assertSame(intent, open.mReceived);

      assertEquals(2, mLogged.size());
      assertTrue(mLogged.get(0).endsWith(" blocked some.ACTION"));
      assertTrue(mLogged.get(1).endsWith(" fail_open some.ACTION"));
    }
  }
}
