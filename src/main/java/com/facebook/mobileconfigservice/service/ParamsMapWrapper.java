/*
 * Carries serialized parameter data across a Parcel in a V2 form, a V4 form, or both. A V4 form
 * counts only when both its map and its names arrays are present. forNullableV2AndV4 is the only
 * public way to build one, and it keeps only the complete forms. writeToParcel and CREATOR write
 * and read the three arrays in one fixed order.
 */
package com.facebook.mobileconfigservice.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.common.preconditions.Preconditions;
import com.facebook.infer.annotation.Nullsafe;

import javax.annotation.Nullable;

@Nullsafe(Nullsafe.Mode.LOCAL)
public final class ParamsMapWrapper implements Parcelable {
  @Nullable
  private byte[] paramsMapV2;
  @Nullable
  private byte[] paramsMapV4;
  @Nullable
  private byte[] paramsNamesV4;

  private ParamsMapWrapper(@Nullable byte[] paramsMapV2, @Nullable byte[] paramsMapV4, @Nullable byte[] paramsNamesV4) {
    this.paramsMapV2 = paramsMapV2;
    this.paramsMapV4 = paramsMapV4;
    this.paramsNamesV4 = paramsNamesV4;
  }

  private static ParamsMapWrapper forV2(byte[] paramsMapV2) {
    return new ParamsMapWrapper(paramsMapV2, null, null);
  }

  private static ParamsMapWrapper forV4(byte[] paramsMapV4, byte[] paramsNamesV4) {
    return new ParamsMapWrapper(null, paramsMapV4, paramsNamesV4);
  }

  private static ParamsMapWrapper forV2AndV4(byte[] paramsMapV2, byte[] paramsMapV4, byte[] paramsNamesV4) {
    return new ParamsMapWrapper(paramsMapV2, paramsMapV4, paramsNamesV4);
  }

  @Nullable
  public static ParamsMapWrapper forNullableV2AndV4(@Nullable byte[] paramsMapV2, @Nullable byte[] paramsMapV4, @Nullable byte[] paramsNamesV4) {
    // For example, V2 set, V4 map set and names null falls through to forV2, so the lone V4 map is
    // dropped. If all three are null, the method returns null.
    if (paramsMapV2 != null && paramsMapV4 != null && paramsNamesV4 != null) {
      return ParamsMapWrapper.forV2AndV4(paramsMapV2, paramsMapV4, paramsNamesV4);
    } else if (paramsMapV2 != null) {
      return ParamsMapWrapper.forV2(paramsMapV2);
    } else if (paramsMapV4 != null && paramsNamesV4 != null) {
      return ParamsMapWrapper.forV4(paramsMapV4, paramsNamesV4);
    } else {
      return null;
    }
  }

  public static final Parcelable.Creator<ParamsMapWrapper> CREATOR =  new Parcelable.Creator() {
    @Override
    public final Object createFromParcel(Parcel parcel) {
      byte[] paramsMapV2 = parcel.createByteArray();
      byte[] paramsMapV4 = parcel.createByteArray();
      byte[] paramsNamesV4 = parcel.createByteArray();

      // Fails when neither form is complete, so forNullableV2AndV4 below never returns null here
      // and checkNotNull cannot trip.
      if (paramsMapV2 == null && (paramsMapV4 == null || paramsNamesV4 == null)) {
        throw new IllegalStateException();
      }

      ParamsMapWrapper ret = ParamsMapWrapper.forNullableV2AndV4(paramsMapV2, paramsMapV4, paramsNamesV4);
      return Preconditions.checkNotNull(ret);
    }

    @Override
    public final Object[] newArray(int size) {
      return new ParamsMapWrapper[size];
    }
  };

  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // Null arrays are written as null and come back as null from createByteArray, so the absent
    // form is kept. The write order must match the read order in CREATOR.
    parcel.writeByteArray(this.paramsMapV2);
    parcel.writeByteArray(this.paramsMapV4);
    parcel.writeByteArray(this.paramsNamesV4);
  }
}
