/*
 * Saves a StorageInternalRepresentation to a text file in the app's files directory and reads it
 * back. The first line holds the params map version, optionally followed by a serialization
 * version code. Each later line is one param as comma-separated fields with the value last,
 * escaped so that a newline in a value cannot split a record. Reading skips bad lines and reports
 * them together. Writing goes through AtomicFile under one static lock, and a service push can set
 * a process-wide flag that makes later client writes be skipped.
 */
package com.lorletix.deviceconfigclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AtomicFile;

import androidx.annotation.GuardedBy;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.facebook.common.preconditions.Preconditions;
import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.factory.MobileConfigValueSource;
import com.lorletix.deviceconfigclient.shared.StorageInternalRepresentation;
import com.lorletix.deviceconfigclient.shared.StorageParam;
import com.lorletix.deviceconfigclient.shared.ValuePropagationMechanism;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles writing and reading StorageInternalRepresentation-objects to/from disk cache.
 */
@TargetApi(Build.VERSION_CODES.O)
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ConfigStorageCacheV2 {
  private static final String TAG = ConfigStorageCacheV2.class.getSimpleName();
  private static final String CACHE_FILE_NAME = "deviceconfig_cache_v2.txt";
  private static final SerializationVersion CACHE_VERSION = SerializationVersion.V2;
  /**
   * Serializes every disk write in the process, whichever caller runs it, and is held whenever
   * writeCacheFile reads or sets sBlockCacheWrites.
   */
  private static final Object sDiskWriteLock = new Object();

  /**
   * Once a SERVICE_PUSH write sets this, each CLIENT_CACHE_WRITE returns without touching the
   * file; only resetBlockCacheWriteFlag_FOR_TESTS clears it, and that call does not take the lock.
   */
  @GuardedBy("sDiskWriteLock")
  private static volatile boolean sBlockCacheWrites = false;

  public @interface CacheWriteSource {
    int SERVICE_PUSH = 0;
    int CLIENT_CACHE_WRITE = 1;
  }

  /**
   * Describes one line layout: the value is always the last field, and only V2 carries a value
   * propagation mechanism field.
   */
  enum SerializationVersion {
    V1("v1", 5, false),
    V2("v2", 6, true);

    /**
     * Filled once by the static block below, which runs after all constants exist, so values() is
     * complete there.
     */
    private static final Map<String, SerializationVersion> sCodeToVersion = new HashMap<>();
    private final String mCode;
    private final int mExpectedNumFields;
    private final int mValueIndex;
    @Nullable private final Integer mValuePropagationMechanismIndex;

    SerializationVersion(
        final String code,
        final int expectedNumFields,
        final boolean hasValuePropagationMechanismIndex) {
      mCode = code;
      mExpectedNumFields = expectedNumFields;
      // V1 has 5 fields, so its value is at index 4; V2 has 6 fields, so its value is at index 5.
      mValueIndex = expectedNumFields - 1;
      // Index 4 matches the writer's V2 order: name, logging id, timestamp, source, mechanism,
      // value.
      mValuePropagationMechanismIndex = hasValuePropagationMechanismIndex ? 4 : null;
    }

    static {
      for (SerializationVersion mode : SerializationVersion.values()) {
        sCodeToVersion.put(mode.mCode, mode);
      }
    }

    @Nullable
    static SerializationVersion fromString(String code) {
      // Returns null for an unknown code, which the reader turns into an error for the whole file.
      return sCodeToVersion.get(code);
    }

    final int getExpectedNumFields() {
      return mExpectedNumFields;
    }

    final int getValueIndex() {
      return mValueIndex;
    }

    @Nullable
    final Integer getValuePropagationMechanismIndex() {
      return mValuePropagationMechanismIndex;
    }

    public final String getCode() {
      return mCode;
    }
  }

  /**
   * Read StorageInternalRepresentation from disk cache.
   */
  @Nullable
  public static StorageInternalRepresentation readRepresentationFromStorageCache(Context context) {
    BLog.d(TAG, "Create Representation from StorageCache");
    // This object is returned even when parsing stops partway, so callers can get a partly filled
    // or empty representation rather than null.
    StorageInternalRepresentation representation = new StorageInternalRepresentation();

    try {
      File file = new File(context.getFilesDir(), CACHE_FILE_NAME);
      if (!fileExists(file)) {
        BLog.d(TAG, "No StorageCache file while reading.");
        // A missing file yields null, not an empty representation.
        return null;
      }

      // Use a BufferedReader to read the file, as we don't know the number of lines ahead of time
      try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
        final String line1 = reader.readLine();

        // Check for first line, this should contain the Mobileconfig param map version and,
        // optionally, the cache version
        if (line1 == null) {
          throw new IllegalArgumentException("Empty cache file.");
        }
        // For example "abc,v2" gives two fields, while "abc" alone means a V1 file without a
        // version code; split drops trailing empty strings, so "abc," also counts as one field.
        final String[] line1Fields = line1.split(",");
        if (line1Fields.length > 2) {
          throw new IllegalArgumentException(
              "Expected 1 or 2 fields in first line of file. Number of fields: "
                  + line1Fields.length);
        }
        representation.ParamsMapVersion = line1Fields[0];
        // Files without a version code are read as V1.
        SerializationVersion version = SerializationVersion.V1;
        if (line1Fields.length == 2) {
          version = SerializationVersion.fromString(line1Fields[1]);
          if (version == null) {
            throw new IllegalArgumentException(
                "Unexpected version code when reading disk cache. Version code: "
                    + line1Fields[1]);
          }
        }

        final int expectedNumFields = version.getExpectedNumFields();

        String line;
        int lineNum = 0;
        StringBuilder failedLines = new StringBuilder();
        while ((line = reader.readLine()) != null) {
          lineNum++;
          try {
            // Parse each line
            final String[] fields = line.split(",", expectedNumFields);
            // A short line fails only itself, through the catch below; with a limit, split keeps
            // trailing empty fields, so an empty value still counts.
            if (fields.length < expectedNumFields) {
              throw new IllegalArgumentException(
                  "Expected "
                      + expectedNumFields
                      + " fields. Number of fields: "
                      + fields.length
                      + "Line: "
                      + line);
            }

            final String configParamName = fields[0];
            // Mirrors the writer, which stores a null logging id as an empty field.
            final String loggingId = fields[1].isEmpty() ? null : fields[1];
            // The writer stores a zero timestamp as -1, and it is read back as -1, not turned back
            // into 0.
            final long serverEvalTimestamp = Long.parseLong(fields[2]);
            final MobileConfigValueSource mobileConfigValueSource =
                MobileConfigValueSource.fromInt(Integer.parseInt(fields[3]));
            final String unescapedValue = unescape(fields[version.getValueIndex()]);
            Integer valuePropagationMechanismIndex = version.getValuePropagationMechanismIndex();
            // V1 lines have no mechanism field, so they get UNKNOWN.
            ValuePropagationMechanism valuePropagationMechanism =
                valuePropagationMechanismIndex != null
                    ? ValuePropagationMechanism.fromInt(
                        Integer.parseInt(fields[valuePropagationMechanismIndex]))
                    : ValuePropagationMechanism.UNKNOWN;

            // Make sure we have the bare minimum information
            if (configParamName.isEmpty()) {
              // An empty name is counted as a failed line without throwing.
              BLog.e(TAG, "Param name missing in cached Config Param");
              failedLines.append(line + "\n");
              continue;
            }

            // Build the param!
            StorageParam param =
                new StorageParam(
                    configParamName,
                    unescapedValue,
                    loggingId,
                    serverEvalTimestamp,
                    mobileConfigValueSource,
                    valuePropagationMechanism);

            // Failed lines are left out and the rest of the file is still read.
            representation.Params.add(param);
          } catch (Exception e) {
            // Catch all exceptions here so that if one line has an error parsing we don't
            // blow up the whole device param map
            failedLines.append(line + "\n");
            BLog.w(TAG, "Failed to parse line: %s, Exception: %s", line, e);
          }
        }

        // All failed lines are sent in one telemetry event, not one event per line.
        if (failedLines.length() > 0) {
          DeviceConfigTelemetryLogger.logInternalError(
              context, "Failed to parse these lines from V2 storage cache: \n" + failedLines);
        }

        // lineNum counts every param line, failed ones included.
        BLog.d(
            TAG,
            "Finished reading cache, successfully read %d params out of %d",
            representation.Params.size(),
            lineNum);
      } catch (Exception e) {
        // Reached for an empty or malformed first line or a read error; the method then falls
        // through and returns the representation as it stands, with ParamsMapVersion unset if the
        // first line was rejected.
        BLog.e(TAG, e, "Failure to parse disk cache");
        DeviceConfigTelemetryLogger.logFailureToReadCache(context, e);
      }
    } catch (Exception e) {
      // Only errors raised before the reader opens reach here, and only these return null.
      BLog.e(TAG, e, "Failure to read disk cache");
      DeviceConfigTelemetryLogger.logFailureToReadCache(context, e);
      return null;
    }

    return representation;
  }

  public static void writeRepresentationToStorageCache(
      Context context,
      StorageInternalRepresentation representation,
      @CacheWriteSource int cacheWriteSource) {
    // This overload never blocks future writes.
    writeRepresentationToStorageCache(context, representation, cacheWriteSource, false);
  }

  /**
   * Write StorageInternalRepresentation to storage cache file.
   * @param blockFutureWrites When set on a service push, client cache writes after this one are
   *     skipped. Use with care!
   */
  public static void writeRepresentationToStorageCache(
      Context context,
      StorageInternalRepresentation representation,
      @CacheWriteSource int cacheWriteSource,
      boolean blockFutureWrites) {
    BLog.d(TAG, "Writing to V2 StorageCache");
    StringBuilder outputBuilder = new StringBuilder();

    // Let's start with the Param Map Version & cache version.
    outputBuilder.append(representation.ParamsMapVersion + "," + CACHE_VERSION.getCode());

    // Write the remaining param objects to the cache
    for (StorageParam param : representation.Params) {
      try {
        // A timestamp of 0 is stored as -1
        long timestamp = param.getServerEvalTimestamp() == 0 ? -1 : param.getServerEvalTimestamp();
        // A null logging id becomes an empty field, which the reader turns back into null.
        final String loggingId = param.getLoggingId() != null ? param.getLoggingId() : "";
        final String escapedValue = escape(param.getValue());

        // Convert param fields into a string, to be saved into cache.
        // The param fields are put in the order they appear in SerializationVersion.
        outputBuilder.append(
            "\n"
                + param.getName()
                + ","
                + loggingId
                + ","
                + timestamp
                + ","
                + param.getMobileConfigValueSource().getSource()
                + ","
                + param.getValuePropagationMechanism().getCode()
                + ","
                + escapedValue);
      } catch (Exception e) {
        // A param that throws is left out, and the other params are still written.
        BLog.e(TAG, e, "Failure to add line for config param '%s'", param.getName());
      }
    }

    // Save the string that we built up to the Cache file
    try {
      // The whole text is written in one call, so the file on disk is replaced as a whole.
      writeCacheFile(
          context,
          new File(context.getFilesDir(), CACHE_FILE_NAME),
          outputBuilder.toString(),
          cacheWriteSource,
          blockFutureWrites);
    } catch (Exception e) {
      BLog.e(TAG, e, "Failed to write config values to disk");
      DeviceConfigTelemetryLogger.logFailureToWriteCache(context, e);
    }
  }

  static private String escape(String text) {
    // Backslashes are doubled first; otherwise the backslashes added for newlines would be doubled
    // too. For example, a value "a" + newline + "b" becomes the five characters a, \, n, b.
    return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
  }

  /**
   * Walks the text one code point at a time and reads escape pairs from left to right. So the
   * characters a, \, \, n give a, \, n and not a newline, because the first pair is consumed
   * before n is seen.
   */
  static private String unescape(String text) {
    // Reverses escape(); unknown escape sequences are kept as they are
    int sz = text != null ? text.length() : 0;
    StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < sz; i++) {
      int ch = text.codePointAt(i);

      if (Character.isSupplementaryCodePoint(ch)) {
        // A supplementary code point takes two chars, so the index moves past its low surrogate
        // too.
        out.appendCodePoint(ch);
        i += 1;
      } else {
        if (ch == '\\') {
          if (i + 1 < sz) {
            i += 1;
            ch = text.codePointAt(i);
            if (Character.isSupplementaryCodePoint(ch)) {
              out.append('\\');
              out.appendCodePoint(ch);
              i += 1;
            } else {
              switch (ch) {
                case '\\':
                  out.append('\\');
                  break;
                case 'n':
                  out.append('\n');
                  break;
                case 'r':
                  out.append('\r');
                  break;
                // An unknown pair such as \t is kept as both characters.
                default:
                  out.append('\\');
                  out.appendCodePoint(ch);
              }
            }
          } else {
            // A lone backslash at the end of the text is kept as it is.
            out.append((char) ch);
          }
        } else {
          out.append((char) ch);
        }
      }
    }
    return out.toString();
  }

  @VisibleForTesting
  protected static void writeCacheFile(
      Context context,
      File file,
      String content,
      @CacheWriteSource int cacheWriteSource,
      boolean blockFutureWrites) {
    // Use AtomicFile to ensure writing to disk either fully succeeds or fully fails
    AtomicFile atomicFile = new AtomicFile(file);
    // Stays null until startWrite succeeds, so the catch only calls failWrite for a write that was
    // actually started.
    FileOutputStream stream = null;

    // Only one write to disk should be occurring at any given time
    synchronized (sDiskWriteLock) {
      try {
        // The flag is checked inside the lock, so a block set by a push that finished just before
        // is always seen.
        if (cacheWriteSource == CacheWriteSource.CLIENT_CACHE_WRITE && sBlockCacheWrites) {
          BLog.w(TAG, "Cache writes disabled, skipping");
          return;
        }
        stream = atomicFile.startWrite();
        Preconditions.checkNotNull(stream).write(content.getBytes(StandardCharsets.UTF_8));
        // finishWrite commits the new file in place of the old one; until then readers still see
        // the previous content.
        atomicFile.finishWrite(stream);

        // Optionally block future writes. If we are blocking writes, it must be from service push.
        if (cacheWriteSource == CacheWriteSource.SERVICE_PUSH && blockFutureWrites) {
          BLog.w(TAG, "Blocking future cache writes");
          sBlockCacheWrites = true;
        }
      } catch (Exception e) {
        if (stream != null) {
          // failWrite throws away the partly written file, so the previous cache stays in place.
          atomicFile.failWrite(stream);
        }
        BLog.e(TAG, e, "Failed to write to StorageCache asynchronously");
        DeviceConfigTelemetryLogger.logFailureToWriteCache(context, e);
      }
    }
  }

  @VisibleForTesting
  protected static void resetBlockCacheWriteFlag_FOR_TESTS() {
    sBlockCacheWrites = false;
  }

  // Delete the storage cache file if it exists on disk
  public static boolean deleteStorageCache(Context context) {
    try {
      File file = new File(context.getFilesDir(), CACHE_FILE_NAME);
      if (!fileExists(file)) {
        BLog.w(TAG, "No V2 cache file when deleting");
        // A file that is already missing counts as a successful delete.
        return true;
      }
      return file.delete();
    } catch (Exception e) {
      // An exception makes the method return false, as a failed File.delete does.
      BLog.e(TAG, "Failed to delete V2 cache from disk: %s", e);
    }
    return false;
  }

  /**
   * Convenience method for File#exists().
   */
  @VisibleForTesting
  protected static boolean fileExists(File file) {
    return file.exists();
  }
}
