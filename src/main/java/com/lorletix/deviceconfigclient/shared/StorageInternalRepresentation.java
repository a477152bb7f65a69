package com.lorletix.deviceconfigclient.shared;

import com.facebook.infer.annotation.Nullsafe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A snapshot of an app's config cache: the params map version it was written for and its params.
 * It is both the content of the disk cache and the extra "ir" of a service push, so the service
 * serializes this class too.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class StorageInternalRepresentation implements Serializable {
  private static final long serialVersionUID = 1L;

  @Nullable public String ParamsMapVersion;
  public List<StorageParam> Params = new ArrayList<>();
}
