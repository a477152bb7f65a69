/*
 * Schedules a one-off estimate of how much memory the shared config state holds and reports it to
 * telemetry. scheduleMeasurement builds an observer around the given state and hands it to the
 * async work manager with a delay. When doWork later runs, it asks the state for each of the four
 * typed value collections, maps every entry to a size, adds them all up and logs the total.
 */
package com.lorletix.deviceconfigclient;

import android.content.Context;

import com.facebook.infer.annotation.Nullsafe;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;

import java.util.List;

/** Measures the approximate size of the memory state and logs it to telemetry. */
@Nullsafe(Nullsafe.Mode.LOCAL)
class MemoryObserver extends AsyncWorker {
  /** Delay in ms before the measurement. */
  private static final int MEASUREMENT_DELAY_MS = 30_000;

  /** The memory state to observe. */
  private final ConfigMemoryState mMemoryState;

  /** Schedule a measurement. */
  static void scheduleMeasurement(
      Context context,
      DeviceConfigClient.AsyncWorkManager asyncWorkManager,
      ConfigMemoryState configMemoryState) {
    final MemoryObserver memoryObserver = new MemoryObserver(context, configMemoryState);
    // The measurement waits MEASUREMENT_DELAY_MS (30,000 ms) instead of running at once, and the
    // same delay is sent with the result.
    asyncWorkManager.schedule(memoryObserver, MEASUREMENT_DELAY_MS);
  }

  /** Constructor */
  private MemoryObserver(Context context, ConfigMemoryState configMemoryState) {
    super(context);

    mMemoryState = configMemoryState;
  }

  /** Performs the memory measurement and logs it to telemetry. */
  @Override
  void doWork() {
    // Each entry counts as its name length plus the value's approximate size, e.g. a 12-character
    // name with size 8 adds 20.
    final List<Integer> boolSize =
        mMemoryState.getBooleanValues(
            (paramName, valueInfo) -> paramName.length() + valueInfo.getApprxSize());
    final List<Integer> doubleSize =
        mMemoryState.getDoubleValues(
            (paramName, valueInfo) -> paramName.length() + valueInfo.getApprxSize());
    final List<Integer> longSize =
        mMemoryState.getLongValues(
            (paramName, valueInfo) -> paramName.length() + valueInfo.getApprxSize());
    final List<Integer> stringSize =
        mMemoryState.getStringValues(
            (paramName, valueInfo) -> paramName.length() + valueInfo.getApprxSize());

    // The four per-type lists are summed into a single int, so only the combined size is reported.
    int totalSize = 0;

    for (int size : boolSize) {
      totalSize += size;
    }
    for (int size : doubleSize) {
      totalSize += size;
    }
    for (int size : longSize) {
      totalSize += size;
    }
    for (int size : stringSize) {
      totalSize += size;
    }

    // mContext comes from AsyncWorker, set through the super(context) call in the constructor.
    DeviceConfigTelemetryLogger.logCacheSize(mContext, totalSize, MEASUREMENT_DELAY_MS);
  }
}
