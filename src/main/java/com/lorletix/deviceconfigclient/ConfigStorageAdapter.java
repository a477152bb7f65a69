package com.lorletix.deviceconfigclient;

import android.content.Context;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.metadata.ParamsMapEntry;
import com.lorletix.deviceconfigclient.shared.StorageInternalRepresentation;
import com.lorletix.deviceconfigclient.shared.StorageParam;
import com.lorletix.deviceconfigclient.shared.ValuePropagationMechanism;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** Moves values between the disk cache and the memory state. */
@Nullsafe(Nullsafe.Mode.LOCAL)
class ConfigStorageAdapter {
  private static final String TAG = "ConfigStorageAdapter";
  /** Value a service push stores for a param that takes its params map default. */
  private static final String USE_SCHEMA_DEFAULT = "__USE__SCHEMA__DEFAULT__";

  /**
   * Reads the V2 cache, or the V1 cache when there is no V2 one, into a new memory state whose
   * values are CACHED and not yet returned. Params that are not in the params map, or whose value
   * does not read as the param's type, are logged and left out.
   */
  static ConfigMemoryState createMemoryStateFromStorageCache(Context context, ParamsMap paramsMap) {
    ConfigMemoryState.SourceVersion sourceVersion = ConfigMemoryState.SourceVersion.CACHE_V2;
    StorageInternalRepresentation representation =
        ConfigStorageCacheV2.readRepresentationFromStorageCache(context);
    if (representation == null || representation.ParamsMapVersion == null) {
      BLog.d(TAG, "V2 storage cache does not exist, falling back to V1");
      representation = ConfigStorageCache.readRepresentationFromStorageCache(context);
      sourceVersion =
          representation.ParamsMapVersion == null
              ? ConfigMemoryState.SourceVersion.NONE
              : ConfigMemoryState.SourceVersion.CACHE_V1;
    }

    ConfigMemoryState.Builder builder =
        new ConfigMemoryState.Builder(context, paramsMap.getEntries())
            .setSourceVersion(sourceVersion)
            .setParamsMapVersion(paramsMap.getCurrentVersion());
    for (StorageParam param : representation.Params) {
      String name = param.getName();
      ParamsMapEntry entry = paramsMap.getEntry(name);
      if (entry == null) {
        BLog.w(TAG, "Cached param %s is not in the params map", name);
        continue;
      }
      boolean useDefault = USE_SCHEMA_DEFAULT.equals(param.getValue());
      try {
        switch (entry.paramType) {
          case 1:
            builder.putBooleanValue(
                name,
                newValueInfo(
                    useDefault
                        ? paramsMap.getBooleanDefault(name, context)
                        : Boolean.valueOf(param.getValue()),
                    param,
                    entry));
            break;
          case 2:
            builder.putLongValue(
                name,
                newValueInfo(
                    useDefault
                        ? paramsMap.getLongDefault(name, context)
                        : Long.valueOf(param.getValue()),
                    param,
                    entry));
            break;
          case 3:
            builder.putStringValue(
                name,
                newValueInfo(
                    useDefault ? paramsMap.getStringDefault(name, context) : param.getValue(),
                    param,
                    entry));
            break;
          case 4:
            builder.putDoubleValue(
                name,
                newValueInfo(
                    useDefault
                        ? paramsMap.getDoubleDefault(name, context)
                        : Double.valueOf(param.getValue()),
                    param,
                    entry));
            break;
          default:
            BLog.w(TAG, "Cached param %s has unknown type %d", name, entry.paramType);
            break;
        }
      } catch (NumberFormatException e) {
        BLog.w(
            TAG,
            "Cached value '%s' of %s is not of type %d",
            param.getValue(),
            name,
            entry.paramType);
      }
    }
    return builder.build();
  }

  /**
   * Writes the serialization values of the memory state to the V2 cache, under the state's params
   * map version. Defaults frozen in memory are not written, so a later start reads them from the
   * params map again.
   *
   * @param clientVersion the client's version, only logged: the cache format has no place for it
   */
  static void writeMemoryStateToStorageCache(
      Context context, ConfigMemoryState memoryState, int clientVersion) {
    BLog.d(TAG, "Writing memory state of client version %d to storage cache", clientVersion);
    StorageInternalRepresentation representation = new StorageInternalRepresentation();
    representation.ParamsMapVersion = memoryState.getParamsMapVersion();
    List<StorageParam> params = new ArrayList<>();
    params.addAll(memoryState.getBooleanValues(ConfigStorageAdapter::toStorageParam));
    params.addAll(memoryState.getLongValues(ConfigStorageAdapter::toStorageParam));
    params.addAll(memoryState.getDoubleValues(ConfigStorageAdapter::toStorageParam));
    params.addAll(memoryState.getStringValues(ConfigStorageAdapter::toStorageParam));
    for (StorageParam param : params) {
      if (param != null) {
        representation.Params.add(param);
      }
    }
    ConfigStorageCacheV2.writeRepresentationToStorageCache(
        context, representation, ConfigStorageCacheV2.CacheWriteSource.CLIENT_CACHE_WRITE);
  }

  private static <T> ValueInfo<T> newValueInfo(T value, StorageParam param, ParamsMapEntry entry) {
    return new ValueInfo<>(
        value,
        param.getLoggingId(),
        entry.isSessionless(),
        Source.CACHED,
        param.getServerEvalTimestamp(),
        param.getMobileConfigValueSource(),
        param.getValuePropagationMechanism());
  }

  /** Null for a frozen default, the only values propagated with mechanism NONE. */
  @Nullable
  private static <T> StorageParam toStorageParam(String name, ValueInfo<T> valueInfo) {
    ValuePropagationMechanism mechanism = valueInfo.getValuePropagationMechanismForSerialization();
    if (mechanism == ValuePropagationMechanism.NONE) {
      return null;
    }
    return new StorageParam(
        name,
        String.valueOf(valueInfo.getValueForSerialization()),
        valueInfo.getLoggingIdForSerialization(),
        valueInfo.getServerEvalTimestampForSerialization(),
        valueInfo.getValueSourceForSerialization(),
        mechanism);
  }
}
