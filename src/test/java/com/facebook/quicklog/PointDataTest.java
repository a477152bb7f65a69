/*
 * Checks that a PointData with nothing added prints as {}.
 */
package com.facebook.quicklog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PointDataTest {
  @Test
  public void emptyPointDataPrintsAsEmptyObject() {
    assertEquals("{}", new PointData().toString());
  }
}
