/*
 * Lets debug tools read, override and send commands to the mobile config service through three
 * content provider URIs, and dumps or logs this client's in-memory config state. Each provider
 * method logs telemetry, acquires an unstable ContentProviderClient, passes its arguments in the
 * query projection array, reads columns at the ordinal of a schema enum, and releases the client
 * in a finally block. RemoteException and SecurityException are logged and become an empty list,
 * nothing, or null. The export and print methods read from ConfigMemoryState and either write a
 * file under the app's files directory or log warning lines tagged "##Maui##".
 */
package com.lorletix.deviceconfigclient;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.RemoteException;
import android.util.Pair;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.factory.MobileConfigValueSource;
import com.facebook.mobileconfig.factory.MobileConfigValueSourceData;
import com.facebook.mobileconfig.specifier.UniverseType;
import com.facebook.mobileconfigservice.serviceconstants.MobileConfigDebugCommandSchema;
import com.facebook.mobileconfigservice.serviceconstants.MobileConfigDebugCommands;
import com.facebook.mobileconfigservice.serviceconstants.MobileConfigDebugParamSchema;
import com.facebook.mobileconfigservice.serviceconstants.MobileConfigOverriddenParamSchema;
import com.facebook.mobileconfigservice.serviceconstants.MobileConfigServiceConstants;
import com.lorletix.deviceconfigclient.shared.Constants;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * 1. Helps manage configs for debugging, including forcing their values or retrieving the values.
 * 2. Helps logging for maui.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class DeviceConfigClientDebugHelper {
  private static final String TAG = "DeviceConfigClientDebugHelper";

  protected final Context mContext;
  /**
   * Source of the cached values, the query history, the predicted values and the per-param
   * snapshots used by the export and print methods.
   */
  private final ConfigMemoryState mMemoryState;

  public DeviceConfigClientDebugHelper(Context context, ConfigMemoryState memoryState) {
    mContext = context;
    mMemoryState = memoryState;
  }

  /**
   * Sentinel the service sends for an absent value. The parse helpers turn it into null, and in
   * override results it marks a cleared override.
   */
  private final static String EMPTY_CONFIG_PARAM = "__DEVICE_CONFIG_EMPTY_VALUE__";
  /**
   * Joins a name and a value, both in override query arguments and in serialized history, for
   * example "a:5".
   */
  private final static String CONFIG_PARAM_INNER_SEPARATOR = ":";
  /**
   * Stands in for the value-source column when the cursor lacks it, so the parse step can skip it
   * and keep UNKNOWN.
   */
  private final static String NOT_AVAILABLE = "N/A";
  private final static String DEVICE_CONFIG_DEBUG_DIRECTORY = "device_config_debug";
  /**
   * Header written as the first line of history dumps only. The JSON export writes no header.
   */
  private final static String DUMP_FILE_VERSION_1 = "dc_dump:v1";
  /**
   * Default name for both the export and the history dump, so whichever runs later overwrites the
   * other in the same directory.
   */
  private final static String DUMP_FILE_NAME = "device_config_debug_values.txt";

  /**
   * Returns one DebugOnlyValueInfo per usable row of the all-configs query. The list is empty if
   * the provider is missing, unreachable or returns no rows. A row is dropped with an error log if
   * its name or type is null, its type is not numeric or not 1 to 4, or any of its three values
   * fails to parse as that type.
   */
  public List<DebugOnlyValueInfo> debugOnlyFetchAllParams(
      Constants.DebugToolSource debugToolSource) {
    DeviceConfigTelemetryLogger.logDebuggingToolUsage(mContext,
        debugToolSource,
        Constants.DebugCommand.FETCH_ALL_PARAMS,
        null);

    List<DebugOnlyValueInfo> debugValueInfos = new ArrayList<>();
    ContentProviderClient client = null;

    try {
      ContentResolver resolver = mContext.getContentResolver();
      // An unstable client means that if the provider process dies, the call fails with
      // RemoteException and the calling process is not killed.
      client = resolver.acquireUnstableContentProviderClient(
          MobileConfigServiceConstants.DEBUG_ONLY_GET_ALL_CONFIGS_URI);

      if (client != null) {
        // Empty projection and selection, so the provider returns every config it holds.
        Cursor cursor = client.query(
            MobileConfigServiceConstants.DEBUG_ONLY_GET_ALL_CONFIGS_URI,
            new String[]{},
            "",
            new String[]{},
            null);

        if (cursor != null) {
          try {
            if (cursor.moveToFirst()) {
              // Columns are read by enum ordinal, not by name, so the order of
              // MobileConfigDebugParamSchema must match the provider's column order.
              int configParamNameIndex =
                  MobileConfigDebugParamSchema.CONFIG_PARAM_NAME.ordinal();
              int typeIndex = MobileConfigDebugParamSchema.TYPE.ordinal();
              int deviceWideCachedValueIndex =
                  MobileConfigDebugParamSchema.CACHED_VALUE.ordinal();
              int mobileConfigServiceValueIndex =
                  MobileConfigDebugParamSchema.VALUE.ordinal();
              int overriddenValueIndex =
                  MobileConfigDebugParamSchema.OVERRIDDEN_VALUE.ordinal();
              int loggingIdIndex =
                  MobileConfigDebugParamSchema.LOGGING_ID.ordinal();
              int isSessionlessIndex =
                  MobileConfigDebugParamSchema.IS_SESSIONLESS.ordinal();
              int valueSourceIndex =
                  MobileConfigDebugParamSchema.MC_VALUE_SOURCE.ordinal();
              int universeTypeIndex =
                  MobileConfigDebugParamSchema.UNIVERSE_TYPE.ordinal();
              int serverEvalTimestampIndex =
                  MobileConfigDebugParamSchema.SERVER_EVAL_TIMESTAMP.ordinal();

              do {
                String configName = cursor.getString(configParamNameIndex);
                String typeString = cursor.getString(typeIndex);
                String cachedValueString = cursor.getString(deviceWideCachedValueIndex);
                String mobileConfigValueString = cursor.getString(mobileConfigServiceValueIndex);
                String overriddenValueString = cursor.getString(overriddenValueIndex);
                String loggingId = cursor.getString(loggingIdIndex);
                String isSessionlessString = cursor.getString(isSessionlessIndex);

                // The last three columns are optional. A column is read only if the cursor has
                // more columns than its index; otherwise the defaults stay: N/A, a null universe
                // and timestamp -1.
                String mcValueSourceString = cursor.getColumnCount() > valueSourceIndex
                    ? cursor.getString(valueSourceIndex)
                    : NOT_AVAILABLE;
                UniverseType universeType = null;
                if (cursor.getColumnCount() > universeTypeIndex) {
                  String universeTypeString = cursor.getString(universeTypeIndex);
                  if (universeTypeString != null) {
                    int mcUniverseInt = Integer.parseInt(universeTypeString);
                    universeType = UniverseType.fromInt(mcUniverseInt);
                  }
                }

                // -1 means no server evaluation time was reported.
                long serverEvalTimestamp = -1;
                if (cursor.getColumnCount() > serverEvalTimestampIndex) {
                  String serverEvalTimeString = cursor.getString(serverEvalTimestampIndex);
                  if (serverEvalTimeString != null) {
                    serverEvalTimestamp = Long.parseLong(serverEvalTimeString);
                  }
                }

                // A continue inside this do-while jumps to the moveToNext() condition, so a
                // skipped row still advances the cursor.
                if (configName == null) {
                  BLog.e(TAG, "Null type for config param name");
                  continue;
                }
                if (typeString == null) {
                  BLog.e(TAG, "Null type for config param %s", configName);
                  continue;
                }

                MobileConfigValueSource valueSource = MobileConfigValueSource.UNKNOWN;
                // Null or N/A keeps UNKNOWN. A non-numeric string is logged and also keeps
                // UNKNOWN, without dropping the row.
                if (!NOT_AVAILABLE.equals(mcValueSourceString) &&
                    mcValueSourceString != null) {
                  try {
                    valueSource =
                        MobileConfigValueSource.fromInt(Integer.parseInt(mcValueSourceString));
                  } catch (NumberFormatException e) {
                    BLog.e(TAG, "Could not convert source string '%s'", mcValueSourceString, e);
                  }
                }

                // parseBoolean yields true only for "true" in any case, and false for null or
                // anything else.
                boolean isSessionless = Boolean.parseBoolean(isSessionlessString);
                int valueType;
                try {
                  valueType = Integer.parseInt(typeString);
                } catch (NumberFormatException e) {
                  BLog.e(TAG,
                      "Cannot format unrecognized type %s for config param %s",
                      typeString,
                      configName,
                      e);
                  continue;
                }

                Object cachedValue = null;
                Object mobileConfigValue = null;
                Object overriddenValue = null;

                // All three values of a row are parsed with the same type, so one bad value drops
                // the whole row through the catch below.
                try {
                  // Value types: 1 boolean, 2 long, 3 string, 4 double.
                  switch (valueType) {
                    case 1:
                      cachedValue = debugOnlyParseAsBoolean(cachedValueString);
                      mobileConfigValue = debugOnlyParseAsBoolean(mobileConfigValueString);
                      overriddenValue = debugOnlyParseAsBoolean(overriddenValueString);
                      break;

                    case 2:
                      cachedValue = debugOnlyParseAsLong(cachedValueString);
                      mobileConfigValue = debugOnlyParseAsLong(mobileConfigValueString);
                      overriddenValue = debugOnlyParseAsLong(overriddenValueString);
                      break;

                    case 3:
                      cachedValue = debugOnlyParseAsString(cachedValueString);
                      mobileConfigValue = debugOnlyParseAsString(mobileConfigValueString);
                      overriddenValue = debugOnlyParseAsString(overriddenValueString);
                      break;

                    case 4:
                      cachedValue = debugOnlyParseAsDouble(cachedValueString);
                      mobileConfigValue = debugOnlyParseAsDouble(mobileConfigValueString);
                      overriddenValue = debugOnlyParseAsDouble(overriddenValueString);
                      break;

                    default:
                      BLog.e(TAG, "Unrecognized type %s for config param %s", typeString, configName);
                      // This continue applies to the enclosing loop, not the switch, so a row with
                      // an unknown type is skipped.
                      continue;
                  }
                } catch (NumberFormatException e) {
                  BLog.e(TAG,
                      "Cannot parse received cached value %s, mobile config value %s, or " +
                      "overridden value %s for config param %s",
                      cachedValueString,
                      mobileConfigValueString,
                      overriddenValueString,
                      configName,
                      e);
                  continue;
                }

                // A null logging id is stored as an empty string. The universe type may stay null.
                DebugOnlyValueInfo valueInfo =
                    DebugOnlyValueInfo.Builder.createDebugOnlyValueInfo()
                        .setConfigParamName(configName)
                        .setDeviceWideCachedValue(cachedValue)
                        .setMobileConfigServiceValue(mobileConfigValue)
                        .setOverriddenValue(overriddenValue)
                        .setLoggingId(loggingId == null ? "" : loggingId)
                        .setIsSessionless(isSessionless)
                        .setUniverseType(universeType)
                        .setValueType(valueType)
                        .setValueSourceData(
                            new MobileConfigValueSourceData(valueSource, serverEvalTimestamp))
                        .build();

                debugValueInfos.add(valueInfo);
              } while (cursor.moveToNext());

              // Returning here still runs both finally blocks, closing the cursor and then
              // releasing the client.
              return debugValueInfos;
            } else {
              BLog.e(TAG, "no results returned from mobile config content provider");
            }
          } finally {
            if (cursor != null) {
              cursor.close();
            }
          }
        } else {
          BLog.e(TAG, "no results returned from mobile config content provider");
        }
      } else {
        BLog.e(TAG, "Content provider for the mobileconfig service not found");
      }
    } catch (RemoteException | SecurityException e) {
      BLog.e(TAG, "Could not find mobileconfigservice; is the service running?", e);
    } finally {
      closeContentProviderClientSafely(client);
    }

    return debugValueInfos;
  }

  @Nullable
  private Boolean debugOnlyParseAsBoolean(@Nullable String configValueString) {
    // Yields null for null or the sentinel; otherwise any other text gives false rather than
    // failing, for example "yes" gives false.
    if (debugOnlyCheckValueStr(configValueString)) {
      return Boolean.parseBoolean(configValueString);
    }

    return null;
  }

  /**
   * For example, "12" gives 12L. "1.5" throws NumberFormatException, which the caller catches to
   * drop the row.
   */
  @Nullable
  private Long debugOnlyParseAsLong(@Nullable String configValueString) {
    if (configValueString == null) {
      return null;
    }
    if (debugOnlyCheckValueStr(configValueString)) {
      return Long.parseLong(configValueString);
    }

    return null;
  }

  @Nullable
  private Double debugOnlyParseAsDouble(@Nullable String configValueString) {
    if (configValueString == null) {
      return null;
    }
    // Accepts any text Double.parseDouble accepts, for example "1e3" gives 1000.0; anything else
    // throws to the caller.
    if (debugOnlyCheckValueStr(configValueString)) {
      return Double.parseDouble(configValueString);
    }

    return null;
  }

  @Nullable
  private String debugOnlyParseAsString(@Nullable String configValueString) {
    // Returns the raw string unchanged unless it is null or the sentinel.
    if (debugOnlyCheckValueStr(configValueString)) {
      return configValueString;
    }

    return null;
  }

  private boolean debugOnlyCheckValueStr(@Nullable String configValueString) {
    // An empty string passes this check; only null and the exact sentinel count as absent.
    return configValueString != null && !configValueString.equals(EMPTY_CONFIG_PARAM);
  }

  /**
   * This method will overwrite all params provided in the input map with the overridden value
   * contained in the map. If the provided value is null, it will trigger clear overridden value
   * operation.
   *
   * @param overridingMap the map to override on MC service.
   */
  public void debugOnlySetOverriddenParams(
      Map<String, DebugOnlyValueInfo> overridingMap,
      Constants.DebugCommand debugCommand,
      Constants.DebugToolSource debugToolSource) {
    // Telemetry records the affected names as one comma-joined string, for example "a,b".
    DeviceConfigTelemetryLogger.logDebuggingToolUsage(mContext,
        debugToolSource,
        debugCommand,
        overridingMap.keySet().stream().collect(Collectors.joining(",")));
    ContentProviderClient client = null;
    try {
      ContentResolver resolver = mContext.getContentResolver();
      client = resolver.acquireUnstableContentProviderClient(
          MobileConfigServiceConstants.DEBUG_ONLY_OVERRIDE_CONFIGS_URI);

      if (client != null) {
        // Builds one argument per entry: "name:value" sets an override, and a bare name clears it.
        // For example, a Long 5 for "a" gives "a:5"; a null value for "b" gives "b". Values are
        // sent through toString().
        List<String> paramKeyValueList = new ArrayList<>();
        for (Map.Entry<String, DebugOnlyValueInfo> next : overridingMap.entrySet()) {
          String key = next.getKey();
          Object overriddenValue = next.getValue().getOverriddenValue();
          if (overriddenValue != null) {
            key = next.getKey() + CONFIG_PARAM_INNER_SEPARATOR + overriddenValue.toString();
          }
          paramKeyValueList.add(key);
        }
        // The set and clear requests travel in the projection array; the provider answers with one
        // row per param.
        Cursor cursor = client.query(
            MobileConfigServiceConstants.DEBUG_ONLY_OVERRIDE_CONFIGS_URI,
            paramKeyValueList.toArray(new String[]{}),
            "",
            new String[]{},
            null);

        if (cursor != null) {
          try {
            // Results are only logged at debug level. The method returns nothing, so callers
            // cannot see the outcome for each param.
            if (cursor.moveToFirst()) {
              int configParamNameIndex =
                  MobileConfigOverriddenParamSchema.CONFIG_PARAM_NAME.ordinal();
              int overriddenValueIndex =
                  MobileConfigOverriddenParamSchema.OVERRIDDEN_VALUE.ordinal();

              do {
                String name = cursor.getString(configParamNameIndex);
                String value = cursor.getString(overriddenValueIndex);
                // The provider reports a cleared override by returning the sentinel as the new
                // value.
                if (EMPTY_CONFIG_PARAM.equals(value)) {
                  BLog.d(TAG, "Successfully cleared overridden value for %s.", name);
                } else {
                  BLog.d(TAG, "Successfully overridden %s with value %s.", name, value);
                }
              } while (cursor.moveToNext());
            } else {
              BLog.e(TAG, "no results returned from mobile config content provider");
            }
          } finally {
            if (cursor != null) {
              cursor.close();
            }
          }
        } else {
          BLog.e(TAG, "no results returned from mobile config content provider");
        }
      } else {
        BLog.e(TAG, "Content provider for the mobileconfig service not found");
      }
    } catch (RemoteException | SecurityException e) {
      BLog.e(TAG, "Could not find mobileconfigservice; is the service running?", e);
    } finally {
      closeContentProviderClientSafely(client);
    }
  }

  /**
   * Sends a debug command to the mobile config service and returns its result, or null if there
   * is none.
   */
  @Nullable
  public String debugOnlyHandleCommand(
      MobileConfigDebugCommands debugCommand,
      Constants.DebugToolSource debugToolSource,
      String parameter) {
    // Only the force fetch command is logged as debugging tool usage.
    if (debugCommand == MobileConfigDebugCommands.FORCE_MC_FETCH) {
      DeviceConfigTelemetryLogger.logDebuggingToolUsage(mContext,
          debugToolSource,
          Constants.DebugCommand.FORCE_MC_FETCH,
          null);
    }
    ContentProviderClient client = null;
    try {
      ContentResolver resolver = mContext.getContentResolver();
      client = resolver.acquireUnstableContentProviderClient(
          MobileConfigServiceConstants.DEBUG_ONLY_SERVICE_COMMAND_URI);

      if (client != null) {
        // The projection carries the command's toString() followed by the parameter, in that
        // order.
        Cursor cursor = client.query(
            MobileConfigServiceConstants.DEBUG_ONLY_SERVICE_COMMAND_URI,
            new String[]{debugCommand.toString(), parameter},
            "",
            new String[]{},
            null);

        if (cursor != null) {
          try {
            // Only the first row is read, and its COMMAND_RESULT column is both logged and
            // returned.
            if (cursor.moveToFirst()) {
              BLog.d(
                  TAG,
                  "get result for service command %s: %s",
                  debugCommand.toString(),
                  cursor.getString(
                      MobileConfigDebugCommandSchema.COMMAND_RESULT.ordinal()));
              return cursor.getString(
                  MobileConfigDebugCommandSchema.COMMAND_RESULT.ordinal());
            } else {
              BLog.e(TAG, "no results returned from mobile config content provider");
              return null;
            }
          } finally {
            if (cursor != null) {
              cursor.close();
            }
          }
        } else {
          BLog.e(TAG, "no results returned from mobile config content provider");
          return null;
        }
      } else {
        BLog.e(TAG, "Content provider for the mobileconfig service not found");
        return null;
      }
    } catch (RemoteException | SecurityException e) {
      BLog.e(TAG, "Could not find mobileconfigservice; is the service running?", e);
      return null;
    } finally {
      closeContentProviderClientSafely(client);
    }
  }

  @SuppressWarnings("Deprecation")
  private void closeContentProviderClientSafely(@Nullable ContentProviderClient client) {
    if (client == null) {
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      client.release();
    } else {
      client.release();
    }
  }

  /**
   * Exporting in-memory cache to a local file.
   */
  public void debugOnlyExportAllCachedParams(@Nullable String fileName) {
    // A null name falls back to the shared default file.
    if (fileName == null) {
      fileName = DUMP_FILE_NAME;
    }
    Map<String, Object> values = mMemoryState.debugOnlyGetValues();
    // Converts the cached map to one JSON object string. It is written without a version header,
    // unlike the history dump.
    String content = new JSONObject(values).toString();

    writeToFile(content, fileName, null);
  }

  /**
   * Get full MDC client access log in Json string format.
   */
  public String debugOnlyGetClientAccessLog() {
    // The JSON text comes straight from ConfigMemoryState; no formatting or filtering is applied
    // here.
    return mMemoryState.debugOnlyGetAllQueriedParamsJsonString();
  }

  /**
   * Prints the history of all queried params, either to a file or to the log. The content format
   * is "key:value" pairs, each followed by "\n".
   */
  public void debugOnlyPrintHistory(boolean writeToFile, @Nullable String fileName) {
    Map<String, Object> history = mMemoryState.debugOnlyGetAllQueriedParamValues();
    String serializedHistory = serializeMap(history);

    // File output gets the v1 header line. Log output is split into chunks by
    // logLongMessageForMaui.
    if (writeToFile) {
      if (fileName == null) {
        fileName = DUMP_FILE_NAME;
      }
      writeToFile(serializedHistory, fileName, DUMP_FILE_VERSION_1);
    } else {
      logLongMessageForMaui(serializedHistory);
    }
  }

  private String serializeMap(Map<String, Object> map) {
    // Each entry becomes "key:value\n" in the map's iteration order. For example, {a=1, b=true}
    // gives "a:1\nb:true\n". A null value is appended as the text "null".
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Object> config : map.entrySet()) {
      sb.append(config.getKey())
          .append(CONFIG_PARAM_INNER_SEPARATOR)
          .append(config.getValue())
          .append("\n");
    }
    return sb.toString();
  }

  /**
   * Predict what the API call will return if invoke with the passed in string as param name.
   */
  public void debugOnlyPrintPredictedValue(String configName) {
    // first is the value the next call returns; second is the value that will apply after an app
    // restart.
    Pair<Object, Object> predictedValueAndCurrentValue =
        mMemoryState.debugOnlyGetValueToReturnAndValueForSerializationString(configName);
    // A null pair means the param is unknown to the memory state.
    if (predictedValueAndCurrentValue == null) {
      logMessageForMaui(
          "##Maui##: Param %s is not found. The next API call will return type default. ",
          configName);
    } else {
      logMessageForMaui(
          "##Maui##: The next GET API will return %s, if app is restarted, the value will be %s",
          predictedValueAndCurrentValue.first,
          predictedValueAndCurrentValue.second);
    }
  }

  /**
   * Print MDC client troubleshooting info for a given param.
   */
  public void debugOnlyPrintTroubleshootingInfo(String configName) {
    String memorySnapshot = mMemoryState.debugOnlyGetFullMemorySnapshot(configName);
    // A null snapshot is reported as the param not being found.
    if (memorySnapshot == null) {
      logMessageForMaui("##Maui##: Param %s is not found. ", configName);
    } else {
      logMessageForMaui("##Maui##: MDC client troubleshooting info: \n%s", memorySnapshot);
    }
  }

  /**
   * Creates the debug directory if needed and truncates any existing file of that name. The return
   * value of mkdirs() is ignored; a failure then appears as the IOException from FileOutputStream.
   */
  void writeToFile(String content, String fileName, @Nullable String versionName) {
    try {
      File fileDir = new File(mContext.getFilesDir(), DEVICE_CONFIG_DEBUG_DIRECTORY);
      fileDir.mkdirs();
      File file = new File(fileDir, fileName);
      // Try-with-resources closes, and so flushes, the writer before the path is logged.
      try (OutputStreamWriter writer =
          StaticUtilWrapper.getStreamWriter(new FileOutputStream(file))) {
        if (versionName != null) {
          // First line is version name.
          writer.write(versionName + "\n");
        }
        writer.write(content);
      }

      String absPath = file.getCanonicalPath();
      BLog.d(TAG, "Wrote export content to %s", absPath);
      logMessageForMaui("##Maui##: Wrote export content to %s", absPath);
    } catch (IOException e) {
      DeviceConfigTelemetryLogger.logInternalError(mContext, e);
      logMessageForMaui("##Maui##: Exception while writing export content.", e);
    }
  }

  // Longest chunk of text written in a single log call; longer lines are split.
  private final static int MAX_MESSAGE_LENGTH = 3900;

  private void logMessageForMaui(String messageFormat, Object... args) {
    // Uses warning level so these lines show up together with the rest of the tagged output.
    BLog.w(TAG, messageFormat, args);
  }

  /**
   * Packs consecutive lines into chunks below the limit and splits a single line that is over it.
   * For example, lines of 3000 and 1000 chars give 3001 + 1000 + 1 = 4002, so each is logged
   * alone. An 8000-char line is logged as 3900, 3900 and 200 chars.
   */
  private void logLongMessageForMaui(String content) {
    // split drops trailing empty strings, so the final "\n" adds no empty chunk. Empty content
    // still logs one chunk holding just "\n".
    String[] originalLines = content.split("\n");
    int cursor = 0;
    while (cursor < originalLines.length) {
      if (originalLines[cursor].length() > MAX_MESSAGE_LENGTH) {
        String longMessage = originalLines[cursor];
        while (longMessage.length() > MAX_MESSAGE_LENGTH) {
          BLog.w(
              TAG, "##Maui##: %s", longMessage.substring(0, MAX_MESSAGE_LENGTH));
          longMessage = longMessage.substring(MAX_MESSAGE_LENGTH);
        }
        BLog.w(TAG, "##Maui##: %s", longMessage);
        cursor++;
      } else {
        StringBuilder sb = new StringBuilder(originalLines[cursor]).append("\n");
        cursor++;
        while (cursor < originalLines.length) {
          String nextLine = originalLines[cursor];
          // The +1 counts the newline appended after nextLine. The strict < keeps each packed
          // chunk under the limit.
          if (sb.length() + nextLine.length() + 1 < MAX_MESSAGE_LENGTH) {
            sb.append(nextLine).append("\n");
            cursor++;
          } else {
            break;
          }
        }
        BLog.w(TAG, "##Maui##: %s", sb.toString());
      }
    }
  }
}
