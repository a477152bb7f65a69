// Stand-in for the config service app (package com.lorletix.horizon) as installed on the device:
// its store of values, read from the values file that a run names (`config:param=value` lines),
// the overrides set through its debug content provider, the exposures it received and its
// subscribers. install() puts it on Robolectric's device as another package, routes the binding
// of MobileConfigServiceConstants.SERVICE_ACTION to MobileConfigServiceStandIn and registers
// MobileConfigDebugProviderStandIn. push() sends the service-side push (DC_SET_CLIENT_VALUES) of
// its values to the app, as the service does when its values change.
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.facebook.debug.log.BLog;
import com.facebook.mobileconfig.factory.MobileConfigValueSource;
import com.facebook.mobileconfig.fileparser.ParamsMapParser;
import com.facebook.mobileconfig.fileparser.ParamsMapParserOld;
import com.facebook.mobileconfig.metadata.ParamsMapEntry;
import com.facebook.mobileconfig.metadata.ParsedContent;
import com.facebook.mobileconfigservice.service.IMobileConfigService;
import com.facebook.mobileconfigservice.service.IMobileConfigSubscribeCallback;
import com.facebook.mobileconfigservice.service.ParamsMapWrapper;
import com.facebook.mobileconfigservice.serviceconstants.MobileConfigServiceConstants;
import com.lorletix.deviceconfigclient.shared.StorageInternalRepresentation;
import com.lorletix.deviceconfigclient.shared.StorageParam;
import com.lorletix.deviceconfigclient.shared.ValuePropagationMechanism;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;

import javax.annotation.Nullable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public final class ConfigServiceStandIn {
  public static final String PACKAGE = "com.lorletix.horizon";
  public static final String VERSION_NAME = "76.0.0.0.347";
  /** What the service reports for an absent value (the client's EMPTY_CONFIG_PARAM). */
  static final String EMPTY_VALUE = "__DEVICE_CONFIG_EMPTY_VALUE__";

  private static final String TAG = "ConfigServiceStandIn";

  @Nullable private static ConfigServiceStandIn sInstance;

  /** A value as the service holds it: its text and when it was set, in seconds. */
  static final class Stored {
    final String text;
    final long timestampSeconds;

    Stored(String text, long timestampSeconds) {
      this.text = text;
      this.timestampSeconds = timestampSeconds;
    }
  }

  private final Context mContext;
  private final File mValuesFile;
  private Map<String, Stored> mValues;
  private final Map<String, Stored> mOverrides = new HashMap<>();
  /** Entries of the params maps that subscribers sent, by "config:param". */
  private final Map<String, ParamsMapEntry> mParamsMapEntries = new HashMap<>();
  private final Map<IBinder, IMobileConfigSubscribeCallback> mSubscribers = new HashMap<>();
  private final List<String> mExposures = new ArrayList<>();
  /** The schema hash of the last params map a subscriber sent, the version a push carries. */
  @Nullable private String mParamsMapVersion;
  private long mLastPushId;

  private ConfigServiceStandIn(Context context, File valuesFile) throws IOException {
    mContext = context;
    mValuesFile = valuesFile;
    mValues = readValues(valuesFile);
  }

  /**
   * Installs the config service as package com.lorletix.horizon (versionName VERSION_NAME) with
   * the values of the given file; replaces what an earlier install left.
   */
  public static ConfigServiceStandIn install(Application app, File valuesFile) throws IOException {
    ConfigServiceStandIn standIn = new ConfigServiceStandIn(app, valuesFile);
    sInstance = standIn;

    PackageInfo packageInfo = new PackageInfo();
    packageInfo.packageName = PACKAGE;
    packageInfo.versionName = VERSION_NAME;
    packageInfo.applicationInfo = new ApplicationInfo();
    packageInfo.applicationInfo.packageName = PACKAGE;
    shadowOf(app.getPackageManager()).installPackage(packageInfo);

    Intent intent = serviceIntent();
    MobileConfigServiceStandIn service =
        Robolectric.buildService(MobileConfigServiceStandIn.class, intent).create().get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent,
        new ComponentName(PACKAGE, MobileConfigServiceStandIn.class.getName()),
        new OtherProcessBinder(service.onBind(intent)));

    ProviderInfo providerInfo = new ProviderInfo();
    providerInfo.authority = MobileConfigServiceConstants.AUTHORITY;
    providerInfo.packageName = PACKAGE;
    providerInfo.name = MobileConfigDebugProviderStandIn.class.getName();
    providerInfo.applicationInfo = packageInfo.applicationInfo;
    providerInfo.exported = true;
    Robolectric.buildContentProvider(MobileConfigDebugProviderStandIn.class).create(providerInfo);

    BLog.i(TAG, "Installed %s %s with %d values from %s",
        PACKAGE, VERSION_NAME, standIn.mValues.size(), valuesFile);
    return standIn;
  }

  /** Removes the package: binding then finds no service, and the provider is gone. */
  public static void uninstall(Application app) {
    sInstance = null;
    shadowOf(app.getPackageManager()).deletePackage(PACKAGE);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent(), null, null);
    ShadowContentResolver.registerProviderInternal(MobileConfigServiceConstants.AUTHORITY, null);
  }

  /** The installed stand-in; the service and the provider answer from it. */
  static ConfigServiceStandIn get() {
    return Objects.requireNonNull(sInstance, "config service not installed");
  }

  private static Intent serviceIntent() {
    return new Intent(MobileConfigServiceConstants.SERVICE_ACTION).setPackage(PACKAGE);
  }

  /** `config:param=value` lines; blank lines and lines starting with '#' are skipped. */
  private static Map<String, Stored> readValues(File valuesFile) throws IOException {
    long now = System.currentTimeMillis() / 1000;
    Map<String, Stored> values = new HashMap<>();
    for (String line : Files.readAllLines(valuesFile.toPath(), StandardCharsets.UTF_8)) {
      if (line.isBlank() || line.startsWith("#")) {
        continue;
      }
      String[] nameAndValue = line.split("=", 2);
      if (nameAndValue.length != 2 || !nameAndValue[0].contains(":")) {
        throw new IOException("Not a config:param=value line in " + valuesFile + ": " + line);
      }
      values.put(nameAndValue[0].trim(), new Stored(nameAndValue[1], now));
    }
    return values;
  }

  /** The exposures received, each as "sv:<id>" (session based) or "sl:<id>" (sessionless). */
  public synchronized List<String> getExposures() {
    return new ArrayList<>(mExposures);
  }

  synchronized boolean subscribe(
      @Nullable ParamsMapWrapper baseParamsMap,
      @Nullable ParamsMapWrapper addedParamsMap,
      @Nullable Map<String, String> sessionInfo,
      @Nullable String processName,
      int pid,
      @Nullable IMobileConfigSubscribeCallback callback) throws RemoteException {
    BLog.i(TAG, "subscribe from %s (pid %d), session info %s", processName, pid, sessionInfo);
    try {
      for (ParamsMapWrapper paramsMap : new ParamsMapWrapper[] {baseParamsMap, addedParamsMap}) {
        if (paramsMap != null) {
          String text = paramsMapV2Text(paramsMap);
          ParsedContent parsed = ParamsMapParserOld.parseAllParamsMapResourceWithDefaults(text, "");
          mParamsMapEntries.putAll(ParamsMapParser.getMapToMapFromArray(parsed.mParamsList, null));
          if (paramsMap == baseParamsMap) {
            mParamsMapVersion = ParamsMapParserOld.parseSchemaHash(text);
          }
        }
      }
    } catch (Exception e) {
      BLog.e(TAG, "Cannot read the params map", e);
      if (callback != null) {
        callback.onMobileConfigSubscribeFailure("Cannot read the params map: " + e);
      }
      return false;
    }
    if (callback != null) {
      mSubscribers.put(callback.asBinder(), callback);
      callback.onMobileConfigSubscribeSuccess();
    }
    return true;
  }

  /** The V2 map is the first field of the wrapper's parcel, as the service receives it. */
  private static String paramsMapV2Text(ParamsMapWrapper paramsMap) {
    Parcel parcel = Parcel.obtain();
    try {
      paramsMap.writeToParcel(parcel, 0);
      parcel.setDataPosition(0);
      byte[] paramsMapV2 = parcel.createByteArray();
      return paramsMapV2 != null ? new String(paramsMapV2, StandardCharsets.UTF_8) : "";
    } finally {
      parcel.recycle();
    }
  }

  /** Answers every query "config:param[:default]" under its param name. */
  synchronized Bundle getMultiple(String[] queries) {
    Bundle result = new Bundle();
    for (String query : queries) {
      String[] parts = query.split(":", 3);
      if (parts.length < 2) {
        BLog.w(TAG, "Not a param query: %s", query);
        continue;
      }
      String name = parts[0] + ":" + parts[1];
      String defaultText = parts.length == 3 ? parts[2] : "";
      int type = typeOf(name, defaultText);
      Stored stored = effectiveValue(name);
      Bundle value = new Bundle();
      try {
        putValue(value, type, stored != null ? stored.text : defaultText);
      } catch (NumberFormatException e) {
        BLog.w(TAG, "Value of %s is not of type %d", name, type);
        continue;
      }
      value.putInt(IMobileConfigService.KEY_TYPE, type);
      value.putBoolean(IMobileConfigService.KEY_IS_SESSIONLESS, isSessionless(name));
      value.putString(IMobileConfigService.KEY_QUERY, query);
      value.putInt(IMobileConfigService.KEY_VALUE_SOURCE, valueSource(name).getSource());
      if (stored != null) {
        value.putString(IMobileConfigService.KEY_LOGGING_ID, loggingId(name, stored.text));
        value.putLong(IMobileConfigService.KEY_SERVER_EVAL_TIMESTAMP, stored.timestampSeconds);
      } else {
        value.putLong(IMobileConfigService.KEY_SERVER_EVAL_TIMESTAMP, -1);
      }
      result.putBundle(name, value);
    }
    return result;
  }

  synchronized void logExposure(String prefixedLoggingId) {
    BLog.i(TAG, "exposure %s", prefixedLoggingId);
    mExposures.add(prefixedLoggingId);
  }

  /** The override when there is one, else the store's value, else null. */
  @Nullable
  synchronized Stored effectiveValue(String name) {
    Stored override = mOverrides.get(name);
    return override != null ? override : mValues.get(name);
  }

  @Nullable
  synchronized Stored storedValue(String name) {
    return mValues.get(name);
  }

  @Nullable
  synchronized Stored overriddenValue(String name) {
    return mOverrides.get(name);
  }

  synchronized MobileConfigValueSource valueSource(String name) {
    if (mOverrides.containsKey(name)) {
      return MobileConfigValueSource.MCS_CLIENT_OVERRIDE;
    }
    return mValues.containsKey(name)
        ? MobileConfigValueSource.SERVER
        : MobileConfigValueSource.DEFAULT__MISSING_SERVER_VALUE;
  }

  /** Every param the service knows: from its store, its overrides and the params maps. */
  synchronized Set<String> paramNames() {
    Set<String> names = new TreeSet<>(mValues.keySet());
    names.addAll(mOverrides.keySet());
    names.addAll(mParamsMapEntries.keySet());
    return names;
  }

  /** The params map's type; without one, the type that the text reads as. */
  synchronized int typeOf(String name, String text) {
    ParamsMapEntry entry = mParamsMapEntries.get(name);
    if (entry != null) {
      return entry.paramType;
    }
    if (text.equals("true") || text.equals("false")) {
      return 1;
    }
    try {
      Long.parseLong(text);
      return 2;
    } catch (NumberFormatException e) {
      // not a long
    }
    try {
      Double.parseDouble(text);
      return 4;
    } catch (NumberFormatException e) {
      return 3;
    }
  }

  synchronized boolean isSessionless(String name) {
    ParamsMapEntry entry = mParamsMapEntries.get(name);
    return entry != null ? entry.isSessionless() : name.substring(0, name.indexOf(':')).contains("sessionless");
  }

  /** The logging id of a value: derived from the param name and the value's text. */
  public static String loggingId(String name, String text) {
    CRC32 crc = new CRC32();
    crc.update((name + "=" + text).getBytes(StandardCharsets.UTF_8));
    return Long.toString(crc.getValue());
  }

  private static void putValue(Bundle bundle, int type, String text) {
    switch (type) {
      case 1:
        bundle.putBoolean(IMobileConfigService.KEY_VALUE, Boolean.parseBoolean(text));
        break;
      case 2:
        bundle.putLong(IMobileConfigService.KEY_VALUE, Long.parseLong(text));
        break;
      case 4:
        bundle.putDouble(IMobileConfigService.KEY_VALUE, Double.parseDouble(text));
        break;
      default:
        bundle.putString(IMobileConfigService.KEY_VALUE, text);
        break;
    }
  }

  /** Sets (value not null) or clears an override; returns whether the override changed. */
  synchronized boolean setOverride(String name, @Nullable String value) {
    Stored previous = value != null
        ? mOverrides.put(name, new Stored(value, System.currentTimeMillis() / 1000))
        : mOverrides.remove(name);
    BLog.i(TAG, "override %s = %s", name, value);
    return previous == null ? value != null : !previous.text.equals(value);
  }

  /** Reads the values file again, as a fetch from the server; returns the params that changed. */
  synchronized List<String> reloadValues() throws IOException {
    Map<String, Stored> values = readValues(mValuesFile);
    Set<String> names = new LinkedHashSet<>(mValues.keySet());
    names.addAll(values.keySet());
    List<String> changed = new ArrayList<>();
    for (String name : names) {
      Stored before = mValues.get(name);
      Stored after = values.get(name);
      if (before == null || after == null || !before.text.equals(after.text)) {
        changed.add(name);
      }
    }
    mValues = values;
    return changed;
  }

  /**
   * Tells the subscribers (their callback) and the change observers (CONFIG_CHANGED_URI/<config>)
   * that the values of these params' configs changed.
   */
  void notifyParamsChanged(List<String> paramNames) {
    Set<String> configs = new LinkedHashSet<>();
    for (String name : paramNames) {
      configs.add(name.substring(0, name.indexOf(':')));
    }
    if (configs.isEmpty()) {
      return;
    }
    List<IMobileConfigSubscribeCallback> subscribers;
    synchronized (this) {
      subscribers = new ArrayList<>(mSubscribers.values());
    }
    BLog.i(TAG, "configs changed: %s", configs);
    for (IMobileConfigSubscribeCallback subscriber : subscribers) {
      try {
        subscriber.onConfigsChanged(new ArrayList<>(configs));
      } catch (RemoteException e) {
        BLog.w(TAG, "Subscriber gone", e);
        synchronized (this) {
          mSubscribers.remove(subscriber.asBinder());
        }
      }
    }
    for (String config : configs) {
      mContext.getContentResolver().notifyChange(
          MobileConfigServiceConstants.CONFIG_CHANGED_URI.buildUpon().appendPath(config).build(), null);
    }
  }

  /**
   * Sends the service-side push to the app: DC_SET_CLIENT_VALUES with every param the service
   * knows in extra "ir" (a param without a value has source DEFAULT__MISSING_SERVER_VALUE), the
   * push id "id" (the next one unless given) and the given extras ("ep", "atm", "te"). The intent
   * goes through a Parcel, as between processes.
   */
  public void push(@Nullable Bundle extras) {
    StorageInternalRepresentation representation = new StorageInternalRepresentation();
    long pushId;
    synchronized (this) {
      representation.ParamsMapVersion = mParamsMapVersion;
      for (String name : paramNames()) {
        Stored stored = effectiveValue(name);
        representation.Params.add(new StorageParam(
            name,
            stored != null ? stored.text : "",
            stored != null ? loggingId(name, stored.text) : null,
            stored != null ? stored.timestampSeconds : -1,
            valueSource(name),
            ValuePropagationMechanism.UNKNOWN));
      }
      pushId = ++mLastPushId;
    }
    Intent intent = new Intent("oculus.intent.action.DC_SET_CLIENT_VALUES")
        .setPackage(mContext.getPackageName())
        .putExtra("id", pushId);
    if (extras != null) {
      intent.putExtras(extras);
    }
    intent.putExtra("ir", representation);
    Parcel parcel = Parcel.obtain();
    try {
      intent.writeToParcel(parcel, 0);
      parcel.setDataPosition(0);
      intent = Intent.CREATOR.createFromParcel(parcel);
    } finally {
      parcel.recycle();
    }
    BLog.i(TAG, "push %d of %d params to %s, extras %s",
        intent.getLongExtra("id", -1), representation.Params.size(), mContext.getPackageName(), extras);
    mContext.sendBroadcast(intent);
  }

  /**
   * The service binder as a client in another process sees it: not a local object, so the client
   * calls it through IMobileConfigService.Stub.Proxy and every call goes through Parcels.
   */
  private static final class OtherProcessBinder extends Binder {
    private final IBinder mService;

    OtherProcessBinder(IBinder service) {
      mService = service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, @Nullable Parcel reply, int flags)
        throws RemoteException {
      return mService.transact(code, data, reply, flags);
    }
  }
}
