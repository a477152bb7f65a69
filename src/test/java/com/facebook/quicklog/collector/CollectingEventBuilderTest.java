/*
 * Drives CollectingEventBuilder against a real QplCollectorImpl to check that a marker, keyed by
 * the two numbers passed, appears only on report and then carries the level, action id and each
 * annotation type unchanged.
 */
package com.facebook.quicklog.collector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CollectingEventBuilderTest {
  @Test
  public void reportAppliesEveryKindOfAnnotationToTheCollector() {
    QplCollectorImpl collector = new QplCollectorImpl();
    CollectingEventBuilder builder = new CollectingEventBuilder(collector, 7, 3, "point");
    builder
        .setLevel(2)
        .annotate("s", "v")
        .annotate("i", 1)
        .annotate("l", 2L)
        .annotate("d", 1.5)
        .annotate("b", true)
        .annotate("sa", new String[] {"x"})
        .annotate("ia", new int[] {1})
        .annotate("la", new long[] {2L})
        .annotate("da", new double[] {1.5})
        .annotate("ba", new boolean[] {true})
        .setActionId((short) 5);
    // Building and annotating alone leaves the collector without this marker.
    assertNull(collector.getMarker(7, 3));

    builder.report();

    QplCollectorImpl.Marker marker = collector.getMarker(7, 3);
    assertEquals(2, marker.mLevel);
    assertEquals(5, marker.mActionId);
    Map<String, Object> annotations = marker.mAnnotations;
    // Keys come back in the order they were annotated.
    assertEquals(
        List.of("s", "i", "l", "d", "b", "sa", "ia", "la", "da", "ba"),
        List.copyOf(annotations.keySet()));
    assertEquals("v", annotations.get("s"));
    assertEquals(1, annotations.get("i"));
    assertEquals(2L, annotations.get("l"));
    assertEquals(1.5, annotations.get("d"));
    assertEquals(true, annotations.get("b"));
    assertArrayEquals(new String[] {"x"}, (String[]) annotations.get("sa"));
    assertArrayEquals(new int[] {1}, (int[]) annotations.get("ia"));
    assertArrayEquals(new long[] {2L}, (long[]) annotations.get("la"));
    // A delta of 0 makes the double comparison exact.
    assertArrayEquals(new double[] {1.5}, (double[]) annotations.get("da"), 0);
    assertArrayEquals(new boolean[] {true}, (boolean[]) annotations.get("ba"));

    // A later report on the same marker replaces values; another instance key is kept apart.
    new CollectingEventBuilder(collector, 7, 3, "point").annotate("s", "w").setLevel(4).report();
    new CollectingEventBuilder(collector, 7, 4, "point").annotate("s", "z").report();
    assertEquals("w", collector.getMarker(7, 3).mAnnotations.get("s"));
    assertEquals(4, collector.getMarker(7, 3).mLevel);
    // The second builder never set an action id, so 5 from the first report remains: a report
    // updates the marker's fields rather than replacing the marker.
    assertEquals(5, collector.getMarker(7, 3).mActionId);
    // Marker 7,4 holds only its own annotation.
    assertEquals(Map.of("s", "z"), collector.getMarker(7, 4).mAnnotations);
  }
}
