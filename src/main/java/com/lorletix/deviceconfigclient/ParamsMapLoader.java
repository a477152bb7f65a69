package com.lorletix.deviceconfigclient;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.fileparser.FileParsingUtils;
import com.facebook.mobileconfig.fileparser.ParamsMapParser;
import com.facebook.mobileconfig.fileparser.ParamsMapParserOld;
import com.facebook.mobileconfig.metadata.ParamsMapEntry;
import com.facebook.mobileconfig.metadata.ParamsMapHeader;
import com.facebook.mobileconfig.metadata.ParsedContent;
import com.facebook.mobileconfigservice.client.base.MobileConfigBaseClient;
import com.lorletix.deviceconfigclient.ota.IDeviceConfigOtaHelper;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Nullsafe(Nullsafe.Mode.LOCAL)
class ParamsMapLoader {
  static final String UNKNOWN_PARAMS_MAP_VERSION = "##UNKNOWN_VERSION##";
  private static final String PARAMS_DEFAULT_FILENAME = "params_default.txt";
  private static final String TAG = "ParamsMapLoader";

  /**
   * Parse and load the base and added params map to build a ParamsMap object.
   *
   * @return the updated ParamsMap
   */
  static ParamsMap loadParamsMap(
      Context context, MobileConfigBaseClient mcfClient, IDeviceConfigOtaHelper otaHelper) {
    Map<String, Object> baseParamsDefaults = new HashMap<>();
    Map<String, Object> addedParamsDefaultsObjects = new HashMap<>();
    Map<String, String> addedParamsDefaults = new HashMap<>();
    Map<String, ParamsMapEntry> entries = null;
    String currentVersion;
    byte[] baseParamsMapV2 = null;
    byte[] addedParamsMapV2 = null;
    boolean addedParamsMapIsEmptyOrValid = false;

    try {
      // Load the params map from the mobileconfig client.
      String paramsMapContentV2 = getParamsMapContent(mcfClient);
      if (paramsMapContentV2 == null) {
        throw new NullPointerException("Failed to load params map");
      }
      baseParamsMapV2 = paramsMapContentV2.getBytes();
      BLog.d(TAG, "Base params map length: %d", paramsMapContentV2.length());

      String paramsMapAddedContentV2 = otaHelper.getAddedParamsMapContent(context);
      if (isAddedParamsMapV2Empty(paramsMapAddedContentV2)) {
        paramsMapAddedContentV2 = "";
      }
      if (!paramsMapAddedContentV2.isEmpty()) {
        addedParamsMapV2 = paramsMapAddedContentV2.getBytes();
      }
      int otaVersion = otaHelper.getOtaVersion(context);
      DeviceConfigTelemetryLogger.setOtaVersion(otaVersion);
      BLog.d(
          TAG,
          "Added params map length: %d, ota version: %d",
          paramsMapAddedContentV2.length(),
          otaVersion);

      Pair<ParsedContent, Boolean> res =
          tryParseAndMergeParamsMaps(
              context, paramsMapContentV2, paramsMapAddedContentV2);
      ParsedContent parsedContent = res.first;
      addedParamsMapIsEmptyOrValid = res.second;
      entries = ParamsMapParser.getMapToMapFromArray(parsedContent.mParamsList, null);
      addedParamsDefaults = parsedContent.mDefaults;
      currentVersion = parsedContent.mSchemaHash;
    } catch (Exception e) {
      DeviceConfigTelemetryLogger.logInternalError(context, e);
      currentVersion = UNKNOWN_PARAMS_MAP_VERSION;
    }

    // if loading failed, entries could be null
    if (null == entries) {
      entries = new HashMap<>();
    }

    // Build secondary internal index; by configName.
    Map<String, Set<String>> entriesByConfigName = buildParamNamesByConfigLookup(entries);

    // Read base and added params default file and fill param defaults
    fillParamsDefaults(context, entries, baseParamsDefaults);
    fillAddedParamsDefaults(context, entries, addedParamsDefaultsObjects, addedParamsDefaults);

    return new ParamsMap(
        currentVersion,
        entries,
        entriesByConfigName,
        baseParamsDefaults,
        addedParamsDefaultsObjects,
        baseParamsMapV2,
        addedParamsMapV2,
        addedParamsMapIsEmptyOrValid);
  }

  @Nullable
  private static String getParamsMapContent(MobileConfigBaseClient mcfClient) {
    // First try the deviceconfig/ params map, then fall back to the default one
    String content = mcfClient.getParamsMapContent("deviceconfig/", true);
    return (null != content) ? content : mcfClient.getParamsMapContent();
  }

  @VisibleForTesting
  static boolean isAddedParamsMapV2Empty(String content) {
    if (content.isEmpty()) {
      return true;
    }

    ParamsMapHeader params = FileParsingUtils.getHeaderInfoFromParamsMap(content.getBytes());
    return (params.version == 2 && !params.v2HasNames);
  }

  private static Pair<ParsedContent, Boolean> tryParseAndMergeParamsMaps(
      Context context, String mainParamsMap, String addedParamsMap) {
    boolean addedParamsMapIsEmptyOrMalformed = addedParamsMap.isEmpty();
    ParsedContent parsedContent;
    try {
      parsedContent =
          ParamsMapParserOld.parseAllParamsMapResourceWithDefaults(
              mainParamsMap, addedParamsMap);

      String paramsMapHash = ParamsMapParserOld.parseSchemaHash(mainParamsMap);
      if (addedParamsMap != null && !addedParamsMap.isEmpty()) {
        String addedParamsMapHash = ParamsMapParserOld.parseSchemaHash(addedParamsMap);
        String rightPart = "";
        int colonIdx = paramsMapHash.indexOf(':');
        if (colonIdx != -1) {
          rightPart = paramsMapHash.substring(colonIdx + 1);
          paramsMapHash = paramsMapHash.substring(0, colonIdx);
        }
        if (!rightPart.isEmpty()) {
          BigInteger paramsHashInt = new BigInteger(rightPart, 16);
          BigInteger addedParamsHashInt = new BigInteger(addedParamsMapHash, 16);
          BigInteger xor = paramsHashInt.xor(addedParamsHashInt);
          rightPart = xor.toString(16);
          if (rightPart.length() < 32) {
            // Pad with leading zeros to 32 hex digits
            int paddingSize = 32 - rightPart.length();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < paddingSize; i++) {
              sb.append("0");
            }
            rightPart = sb.append(rightPart).toString();
          }
        } else {
          rightPart = addedParamsMapHash;
        }
        paramsMapHash = paramsMapHash + ':' + rightPart;
      } // if addedParamsMap
      parsedContent.mSchemaHash = paramsMapHash;
      if (!addedParamsMapIsEmptyOrMalformed) {
        BLog.d(TAG, "successfully parsed and merged base and added params maps");
      } else {
        BLog.d(TAG, "successfully parsed base params map");
      }
      return Pair.create(parsedContent, true);
    } catch (Exception e) {
      DeviceConfigTelemetryLogger.logInternalError(context, e);
    }

    if (addedParamsMapIsEmptyOrMalformed) {
      BLog.e(TAG, "failed to parse base params map");
      return Pair.create(getFailedParsedContent(), false);
    }

    BLog.e(TAG, "failed to parse and merge base and added params maps");
    try {
      parsedContent =
          ParamsMapParserOld.parseAllParamsMapResourceWithDefaults(mainParamsMap, "");
      parsedContent.mSchemaHash = ParamsMapParserOld.parseSchemaHash(mainParamsMap);
      BLog.d(TAG, "successfully parsed just base params map");
      return Pair.create(parsedContent, false);
    } catch (Exception e) {
      DeviceConfigTelemetryLogger.logInternalError(context, e);
    }

    BLog.e(TAG, "failed to parse just base params map");
    return Pair.create(getFailedParsedContent(), false);
  }

  private static Map<String, String> readAndParseParamsDefaultFile(Context context)
      throws IOException {
    Map<String, String> paramsDefaultString = new HashMap<>();
    AssetManager assetManager = context.getAssets();
    try (BufferedReader reader =
        new BufferedReader(new InputStreamReader(assetManager.open(PARAMS_DEFAULT_FILENAME)))) {
      String currentLine;
      boolean readingHeader = true;
      while ((currentLine = reader.readLine()) != null) {
        if (readingHeader) {
          if (currentLine.startsWith("@generated")) {
            continue;
          }
          readingHeader = false;
          if (!currentLine.equals("DeviceConfig,params_default.txt,V1")) {
            String msg = "Unexpected header in param defaults file : <" + currentLine + ">";
            DeviceConfigTelemetryLogger.logInvalidDefaultsFileHeader(
                context, msg, PARAMS_DEFAULT_FILENAME);
            return paramsDefaultString;
          }
          continue;
        }
        if (currentLine.isEmpty()) {
          continue;
        }

        // split at the first '=' as there may be multiple '=' signs in the param value
        String[] params = currentLine.split("=", 2);
        if (params.length != 2) {
          BLog.e(TAG, "Incorrect default format for param '%s'", currentLine);
          continue;
        }
        paramsDefaultString.put(params[0], params[1]);
      }
    }
    return paramsDefaultString;
  }

  private static void fillParamsDefaults(
      Context context,
      Map<String, ParamsMapEntry> entries,
      Map<String, Object> typedParamsDefaults) {
    Map<String, String> stringDefaults;
    try {
      stringDefaults = readAndParseParamsDefaultFile(context);
      for (Map.Entry<String, String> e : stringDefaults.entrySet()) {
        String key = e.getKey();
        String value = e.getValue();
        parseAndFillParamDefault(context, entries, key, value, typedParamsDefaults);
      }
    } catch (IOException e) {
      String msg =
          "IOException while reading default params file: "
              + PARAMS_DEFAULT_FILENAME
              + ". "
              + e.getMessage();
      DeviceConfigTelemetryLogger.logMissingDefaultFile(context, msg, e);
    }
  }

  private static void fillAddedParamsDefaults(
      Context context,
      Map<String, ParamsMapEntry> entries,
      Map<String, Object> typedParamsDefaults,
      Map<String, String> stringParamsDefaults) {
    for (Map.Entry<String, String> e : stringParamsDefaults.entrySet()) {
      String key = e.getKey();
      String stringValue = e.getValue();
      parseAndFillParamDefault(context, entries, key, stringValue, typedParamsDefaults);
    }
  }

  @VisibleForTesting
  static void parseAndFillParamDefault(
      Context context,
      Map<String, ParamsMapEntry> entries,
      String key,
      String value,
      Map<String, Object> typedParamsDefaults) {
    ParamsMapEntry pe = entries.get(key);
    if (pe == null) {
      BLog.e(TAG, "Can't set default for unknown param '%s'", key);
      return;
    }
    Object typedValue;
    try {
      switch (pe.paramType) {
        case 1: // boolean
          typedValue = Boolean.parseBoolean(value);
          break;
        case 2: // long
          typedValue = Long.parseLong(value);
          break;
        case 4: // double
          typedValue = Double.parseDouble(value);
          break;
        case 3: // string
          typedValue = value;
          break;
        default:
          BLog.e(TAG, "Unsupported param type %s", pe.paramType);
          return;
      }
    } catch (NumberFormatException e) {
      DeviceConfigTelemetryLogger.logIncorrectDefaultValue(
          context, "Cannot convert default value '" + value + "' to type " + pe.paramType, key);
      return;
    }
    typedParamsDefaults.put(key, typedValue);
  }

  private static ParsedContent getFailedParsedContent() {
    ParsedContent result = new ParsedContent();
    result.mSchemaHash = UNKNOWN_PARAMS_MAP_VERSION;
    return result;
  }

  private static Map<String, Set<String>> buildParamNamesByConfigLookup(
      Map<String, ParamsMapEntry> entries) {
    Map<String, Set<String>> entriesByConfigName = new HashMap<>();
    for (Map.Entry<String, ParamsMapEntry> entry : entries.entrySet()) {
      String paramName = entry.getKey();
      String configName = entry.getValue().configName;

      Set<String> paramNames = entriesByConfigName.get(configName);
      if (null == paramNames) {
        paramNames = new HashSet<String>();
        entriesByConfigName.put(configName, paramNames);
      }

      paramNames.add(paramName);
    }
    return entriesByConfigName;
  }
}
