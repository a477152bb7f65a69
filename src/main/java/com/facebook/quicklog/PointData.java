/*
 * Keeps annotations as string key/value pairs, with pair i at slots 2i and 2i+1 of mKeyVals and
 * its type code at mTypes[i]. mIndex counts the pairs in use. equals, hashCode and toString all
 * read only the first mIndex pairs, so slots beyond that never affect the result.
 */
package com.facebook.quicklog;

import com.facebook.infer.annotation.Nullsafe;

import javax.annotation.Nullable;

/**
 * Holds annotations of keys and values, and their types.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class PointData {
  /**
   * Holds two strings per pair, so its ten slots match the five slots of mTypes.
   */
  private String[] mKeyVals = new String[10];
  private int[] mTypes = new int[5];
  private int mIndex = 0;

  @Override
  public boolean equals(@Nullable Object other) {
    if (!(other instanceof PointData)) {
      return false;
    }
    final PointData o = (PointData) other;

    if (mIndex != o.mIndex) {
      return false;
    }
    // Only the 2*mIndex live slots are compared, so leftover values past them don't break
    // equality.
    int keyValsCount = 2 * mIndex;
    for (int i = 0; i < keyValsCount; i++) {
      // A null slot equals only another null slot; this avoids calling equals on null.
      if (mKeyVals[i] == null) {
        if (o.mKeyVals[i] != null) {
          return false;
        }
      } else if (!mKeyVals[i].equals(o.mKeyVals[i])) {
        return false;
      }
    }
    for (int i = 0; i < mIndex; i++) {
      if (mTypes[i] != o.mTypes[i]) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    int keyValsCount = 2 * mIndex;
    int hash = 31;
    for (int i = 0; i < keyValsCount; i++) {
      // Null slots are skipped, which stays consistent with equals because equal objects have
      // nulls in the same slots.
      if (mKeyVals[i] == null) {
        continue;
      }
      hash = hash * 31 + mKeyVals[i].hashCode();
    }
    for (int i = 0; i < mIndex; i++) {
      hash = hash * 31 + mTypes[i];
    }
    return hash;
  }

  @Override
  public String toString() {
    // A single string annotation under "__key" is printed as its bare value
    if (mIndex == 1 && mTypes[0] == 1
        && "__key".equals(mKeyVals[0])) {
      return mKeyVals[1];
    }

    StringBuilder builder = new StringBuilder();
    builder.append('{');
    int keyValIndex = 0;
    // Example: one pair ("a","b") with a type other than 1 builds {"a":"b", and the trailing comma
    // is then replaced with }.
    for (int index = 0; index < mIndex; index++) {
      builder.append('"');
      builder.append(mKeyVals[keyValIndex]);
      builder.append("\":\"");
      builder.append(mKeyVals[keyValIndex + 1]);
      builder.append("\",");
      keyValIndex += 2;
    }
    // Replace the last "," with "}", or append "}" when there are no entries
    builder.replace(builder.length() - (mIndex > 0 ? 1 : 0), builder.length(), "}");
    return builder.toString();
  }
}
