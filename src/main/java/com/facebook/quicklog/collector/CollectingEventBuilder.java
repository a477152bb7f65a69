/*
 * Records each EventBuilder call as an Operation in mOperations instead of applying it, keeping
 * the order of the calls. report() then passes the whole builder to QplCollectorImpl.apply
 * together with fixed arguments. mOperations is never cleared, so a second report() hands over the
 * same list again. Instance-wide settings, namely level and action id, are stored under
 * INSTANCE_LEVEL_KEY because they have no key of their own.
 */
package com.facebook.quicklog.collector;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.quicklog.EventBuilder;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * An {@link EventBuilder} that collects operations to be later applied with {@link
 * #report()}.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
final class CollectingEventBuilder implements EventBuilder {
  /**
   * Lets lint check that Operation.type only receives one of the constants below.
   */
  @IntDef({ANNOTATE_LEVEL, ANNOTATE_ACTION_ID, ANNOTATE_STRING, ANNOTATE_INT, ANNOTATE_LONG, ANNOTATE_DOUBLE, ANNOTATE_BOOL, ANNOTATE_STRING_ARRAY, ANNOTATE_INT_ARRAY, ANNOTATE_LONG_ARRAY, ANNOTATE_DOUBLE_ARRAY, ANNOTATE_BOOL_ARRAY})
  @interface OperationType {}

  /**
   * Codes 0 to 11 give one code to each annotate overload, plus one each for level and action id.
   */
  static final int ANNOTATE_LEVEL = 0;
  static final int ANNOTATE_ACTION_ID = 1;
  static final int ANNOTATE_STRING = 2;
  static final int ANNOTATE_INT = 3;
  static final int ANNOTATE_LONG = 4;
  static final int ANNOTATE_DOUBLE = 5;
  static final int ANNOTATE_BOOL = 6;
  static final int ANNOTATE_STRING_ARRAY = 7;
  static final int ANNOTATE_INT_ARRAY = 8;
  static final int ANNOTATE_LONG_ARRAY = 9;
  static final int ANNOTATE_DOUBLE_ARRAY = 10;
  static final int ANNOTATE_BOOL_ARRAY = 11;

  // Dummy key used to operate on instance
  static final String INSTANCE_LEVEL_KEY = "";

  final int mInstanceKey;
  final int mMarkerId;
  /**
   * Appended in call order by every setter and read by the collector after report().
   */
  final ArrayList<Operation> mOperations = new ArrayList<>();
  final String mType;

  private final QplCollectorImpl mCollector;

  public CollectingEventBuilder(
      QplCollectorImpl collector, int markerId, int instanceKey, String type) {
    mCollector = collector;
    mMarkerId = markerId;
    mInstanceKey = instanceKey;
    mType = type;
  }

  final static class Operation {
    @OperationType
    public final int type;
    public final String name;
    /**
     * Nullable because annotate(String, String) accepts a null string, and primitives arrive boxed
     * here.
     */
    @Nullable public final Object value;

    public Operation(@OperationType int type, String name, @Nullable Object value) {
      this.type = type;
      this.name = name;
      this.value = value;
    }
  }

  @Override
  public final EventBuilder setLevel(int level) {
    // The int level is autoboxed to an Integer.
    mOperations.add(new Operation(ANNOTATE_LEVEL, INSTANCE_LEVEL_KEY, level));
    return this;
  }

  @Override
  public final EventBuilder annotate(String key, @Nullable String value) {
    mOperations.add(new Operation(ANNOTATE_STRING, key, value));
    return this;
  }

  @Override
  public final EventBuilder annotate(String key, int value) {
    mOperations.add(new Operation(ANNOTATE_INT, key, value));
    return this;
  }

  @Override
  public final EventBuilder annotate(String key, long value) {
    mOperations.add(new Operation(ANNOTATE_LONG, key, value));
    return this;
  }

  @Override
  public final EventBuilder annotate(String key, double value) {
    mOperations.add(new Operation(ANNOTATE_DOUBLE, key, value));
    return this;
  }

  @Override
  public final EventBuilder annotate(String key, boolean value) {
    mOperations.add(new Operation(ANNOTATE_BOOL, key, value));
    return this;
  }

  @Override
  public final EventBuilder annotate(String key, String[] value) {
    // The array reference itself is stored, so changing the array after this call changes what is
    // later reported.
    mOperations.add(new Operation(ANNOTATE_STRING_ARRAY, key, value));
    return this;
  }

  @Override
  public final EventBuilder annotate(String key, int[] value) {
    mOperations.add(new Operation(ANNOTATE_INT_ARRAY, key, value));
    return this;
  }

  @Override
  public final EventBuilder annotate(String key, long[] value) {
    mOperations.add(new Operation(ANNOTATE_LONG_ARRAY, key, value));
    return this;
  }

  @Override
  public final EventBuilder annotate(String key, double[] value) {
    mOperations.add(new Operation(ANNOTATE_DOUBLE_ARRAY, key, value));
    return this;
  }

  @Override
  public final EventBuilder annotate(String key, boolean[] value) {
    mOperations.add(new Operation(ANNOTATE_BOOL_ARRAY, key, value));
    return this;
  }

  @Override
  public final EventBuilder setActionId(short actionId) {
    // Autoboxed to a Short, not an Integer, which matters to any code that casts value.
    mOperations.add(new Operation(ANNOTATE_ACTION_ID, INSTANCE_LEVEL_KEY, actionId));
    return this;
  }

  @Override
  public final void report() {
    // Passes this builder so the recorded operations reach the collector, and the other arguments
    // are constants.
    mCollector.apply(
        14,
        0,
        0,
        0L,
        TimeUnit.MILLISECONDS,
        "",
        this);
  }
}
