package com.facebook.quicklog.collector;

import com.facebook.infer.annotation.Nullsafe;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Holds, for each marker id and instance key, what the reported builders set: the last level and
 * action id, and the annotations by key, a later value replacing an earlier one.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
final class QplCollectorImpl {
  static final class Marker {
    int mLevel;
    short mActionId;
    final Map<String, Object> mAnnotations = new LinkedHashMap<>();
  }

  private final Map<Long, Marker> mMarkers = new HashMap<>();

  @Nullable
  Marker getMarker(int markerId, int instanceKey) {
    return mMarkers.get(key(markerId, instanceKey));
  }

  /** Applies the builder's operations in order. Only the builder is read from the arguments. */
  void apply(
      int code,
      int arg1,
      int arg2,
      long time,
      TimeUnit timeUnit,
      String label,
      CollectingEventBuilder builder) {
    Marker marker =
        mMarkers.computeIfAbsent(key(builder.mMarkerId, builder.mInstanceKey), k -> new Marker());
    for (CollectingEventBuilder.Operation operation : builder.mOperations) {
      switch (operation.type) {
        case CollectingEventBuilder.ANNOTATE_LEVEL:
          marker.mLevel = (Integer) operation.value;
          break;
        case CollectingEventBuilder.ANNOTATE_ACTION_ID:
          marker.mActionId = (Short) operation.value;
          break;
        default:
          marker.mAnnotations.put(operation.name, operation.value);
      }
    }
  }

  private static long key(int markerId, int instanceKey) {
    return ((long) markerId << 32) | (instanceKey & 0xFFFFFFFFL);
  }
}
