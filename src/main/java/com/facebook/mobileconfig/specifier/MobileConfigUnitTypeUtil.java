/*
 * Reports whether an integer unit type is 2 or less, negatives included; for example, 3 yields
 * false.
 */
package com.facebook.mobileconfig.specifier;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public final class MobileConfigUnitTypeUtil {
  public static boolean ifUnitTypeMatch(int unitType) {
    if (unitType <= 2) {
      return true;
    }
    return unitType == 0;
  }
}
