package com.lorletix.deviceconfigclient;

import android.content.Context;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.factory.MobileConfigValueSource;
import com.lorletix.deviceconfigclient.shared.StorageInternalRepresentation;
import com.lorletix.deviceconfigclient.shared.StorageParam;
import com.lorletix.deviceconfigclient.shared.ValuePropagationMechanism;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the legacy (V1) disk cache, which ConfigStorageCacheV2 replaced; nothing writes it any
 * more. Its first line is the params map version, then one param a line: name, logging id, server
 * evaluation timestamp, value source code, value. The value is last and may hold commas.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ConfigStorageCache {
  private static final String TAG = "ConfigStorageCache";
  private static final String CACHE_FILE_NAME = "deviceconfig_cache.txt";
  private static final int NUM_FIELDS = 5;

  /**
   * Never null: without a file, or when the file cannot be read, the representation has no
   * version and no params. A malformed line is logged and skipped.
   */
  public static StorageInternalRepresentation readRepresentationFromStorageCache(Context context) {
    StorageInternalRepresentation representation = new StorageInternalRepresentation();
    File file = new File(context.getFilesDir(), CACHE_FILE_NAME);
    if (!file.exists()) {
      BLog.d(TAG, "No V1 StorageCache file while reading.");
      return representation;
    }
    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
      representation.ParamsMapVersion = reader.readLine();
      String line;
      while ((line = reader.readLine()) != null) {
        String[] fields = line.split(",", NUM_FIELDS);
        try {
          if (fields.length < NUM_FIELDS || fields[0].isEmpty()) {
            throw new IllegalArgumentException("Expected " + NUM_FIELDS + " fields");
          }
          representation.Params.add(
              new StorageParam(
                  fields[0],
                  fields[4],
                  fields[1].isEmpty() ? null : fields[1],
                  Long.parseLong(fields[2]),
                  MobileConfigValueSource.fromInt(Integer.parseInt(fields[3])),
                  ValuePropagationMechanism.UNKNOWN));
        } catch (IllegalArgumentException e) {
          BLog.w(TAG, "Failed to parse line: %s, Exception: %s", line, e);
        }
      }
    } catch (IOException e) {
      BLog.e(TAG, e, "Failure to read V1 disk cache");
      DeviceConfigTelemetryLogger.logFailureToReadCache(context, e);
    }
    return representation;
  }
}
