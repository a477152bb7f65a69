/*
 * Copies parameters from the DeviceConfigClient (MDC) into Android DeviceConfig (ADC) namespaces.
 * doFullMdcToAdcSync walks the Hz namespaces and then the Android namespaces, and returns one
 * NamespaceSyncInfo per namespace in that order. For each namespace, the traced worker chooses
 * between a full pull and a filtered partial sync. It collects every chosen value into a single
 * Properties builder and writes it in one DeviceConfig.setProperties call. Logging ids for
 * manually exposed parameters go into a separate "metadata_" namespace, which is written only
 * after the main write succeeds.
 */
package com.lorletix.configuration;

import android.content.Context;
import android.os.Trace;
import android.provider.DeviceConfig;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.facebook.common.preconditions.Preconditions;
import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.lorletix.deviceconfigclient.DeviceConfigClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

// Class responsible for syncing MDC configs to Android Defaults.
@Nullsafe(Nullsafe.Mode.LOCAL)
final class OsConfigWriter {
  /**
   * Source of every parameter name, type and value that a sync reads.
   */
  private final DeviceConfigClient mMdc;
  /**
   * Synced with overridingAosp false, so a full pull writes a fresh builder. The field is a
   * read-only view over the list passed in.
   */
  private final List<String> mHzOsNamespaces;
  /**
   * Synced with overridingAosp true, so every sync starts from the values already in DeviceConfig.
   */
  private final List<String> mAndroidNamespaces;
  /**
   * Entries are full MDC names such as "ns:param", or "ns:*" to cover a whole namespace. They are
   * matched by exact string equality, not as patterns.
   */
  private final List<String> mOnTheFlyFilters;
  /**
   * Uses the same "ns:param" / "ns:*" form as the on-the-fly filters. A match makes values be read
   * without exposure and their logging ids be recorded.
   */
  private final List<String> mManualExposureFilters;

  /**
   * The context is null-checked in the first filter argument. Java evaluates arguments left to
   * right, so the check runs before getManualExposureFilters receives the context.
   */
  OsConfigWriter(@NonNull Context context, @NonNull DeviceConfigClient mdc) {
    this(
        mdc,
        Arrays.asList(OsConfigConstants.HZOS_NAMESPACES),
        Arrays.asList(OsConfigConstants.ANDROID_NAMESPACES),
        OsConfigConstants.getOnTheFlyFilters(Preconditions.checkNotNull(context)),
        OsConfigConstants.getManualExposureFilters(context)
    );
  }

  @VisibleForTesting
  private OsConfigWriter(
      @NonNull DeviceConfigClient mdc,
      @NonNull List<String> hzOsNamespaces,
      @NonNull List<String> androidNamespaces,
      @NonNull List<String> onTheFlyFilters,
      @NonNull List<String> manualExposureFilters) {
    mMdc = Preconditions.checkNotNull(mdc);
    mHzOsNamespaces = Collections.unmodifiableList(Preconditions.checkNotNull(hzOsNamespaces));
    mAndroidNamespaces = Collections.unmodifiableList(Preconditions.checkNotNull(androidNamespaces));
    mOnTheFlyFilters = Preconditions.checkNotNull(onTheFlyFilters);
    mManualExposureFilters = Preconditions.checkNotNull(manualExposureFilters);
  }

  // Read from the existing namespace in the overriding ADC and store in a new Properties.Builder.
  private static DeviceConfig.Properties.Builder makeOverridingAdcBuilder(final String namespace) {
    // The trace label carries the namespace, so each namespace shows up as its own section. The
    // finally block pairs endSection with this begin even if reading throws.
    Trace.beginSection("makeOverridingAdcBuilder-ns:" + namespace);

    try {
      DeviceConfig.Properties properties = DeviceConfig.getProperties(namespace);
      Set<String> paramNames = properties.getKeyset();
      DeviceConfig.Properties.Builder overridingBuilder =
          new DeviceConfig.Properties.Builder(namespace);

      // Copies every current key and value, so writing this builder later keeps keys that the sync
      // itself does not set.
      for (String paramName : paramNames) {
        overridingBuilder.setString(paramName, properties.getString(paramName, null));
      }

      return overridingBuilder;
    } finally {
      Trace.endSection();
    }
  }

  // Set all param values at once, in one API call.
  private static boolean setAdcProperties(DeviceConfig.Properties.Builder builder) {
    // The builder is built before the trace section opens, so the namespace is available for the
    // label.
    DeviceConfig.Properties props = builder.build();
    String namespace = props.getNamespace();
    Trace.beginSection("setAdcProperties-ns:" + namespace);

    try {
      DeviceConfig.setProperties(props);
    } catch (DeviceConfig.BadConfigException | SecurityException exception) {
      // Only BadConfigException and SecurityException are turned into a false result. Any other
      // exception propagates to the caller.
      BLog.e("OsConfigWriter", exception, "failed to re-set '%s' ADC namespace", namespace);
      return false;
    } finally {
      Trace.endSection();
    }

    return true;
  }

  /**
   * A failed namespace is reported in its own entry and does not stop the rest of the loop. The
   * list has as many entries as both namespace lists together.
   */
  final List<NamespaceSyncInfo> doFullMdcToAdcSync(@NonNull String reason) {
    List<NamespaceSyncInfo> namespaceSyncInfoList = new ArrayList<>();

    // Sync Hz namespaces to ADC.

    for (String namespace : mHzOsNamespaces) {
      NamespaceSyncInfo nsInfo = syncNamespaceMdcToAdc(namespace, false, reason);
      namespaceSyncInfoList.add(nsInfo);
    }

    // Sync Android AOSP namespaces to ADC.

    for (String namespace : mAndroidNamespaces) {
      NamespaceSyncInfo nsInfo = syncNamespaceMdcToAdc(namespace, true, reason);
      namespaceSyncInfoList.add(nsInfo);
    }

    return namespaceSyncInfoList;
  }

  private NamespaceSyncInfo syncNamespaceMdcToAdc(
      String namespace,
      boolean overridingAosp,
      @NonNull String reason) {
    Trace.beginSection("syncNamespaceMdcToAdc-ns:" + namespace);

    try {
      return syncNamespaceMdcToAdcTraced(namespace,
          overridingAosp,
          reason);
    } finally {
      Trace.endSection();
    }
  }

  private NamespaceSyncInfo syncNamespaceMdcToAdcTraced(
      String namespace,
      boolean overridingAosp,
      @NonNull String reason) {
    Set<String> mdcParamNames = mMdc.getParamNamesFromConfig(namespace);

    // An empty namespace only logs a warning. With a full pull on a non-overriding namespace, an
    // empty property set is still written.
    if (mdcParamNames.isEmpty()) {
      BLog.w("OsConfigWriter", "The namespace %s is empty in MDC", namespace);
    }

    // Decide if we sync all parameters or only the ones matching the on-the-fly filters.
    // Always full-pull for boot and forced syncs, and for namespaces matched by a wildcard filter.

    boolean pull =
        mOnTheFlyFilters.contains(namespace + ":*")
            || "Boot".equals(reason)
            || "ForceSync".equals(reason)
            || "AutomationOverride".equals(reason)
            || "EmergencyPush".equals(reason)
            || "ForcePropagate".equals(reason);

    DeviceConfig.Properties.Builder adcBuilder;
    DeviceConfig.Properties.Builder loggingIdBuilder;

    // Overriding AOSP namespaces always start from the values already in ADC.
    if (pull && !overridingAosp) {
      // Fresh builders mean that only values taken from MDC in this pass end up in the written
      // set.
      adcBuilder = new DeviceConfig.Properties.Builder(namespace);
      // Logging ids live in a parallel namespace named "metadata_" plus the namespace, e.g.
      // "metadata_foo".
      loggingIdBuilder = new DeviceConfig.Properties.Builder("metadata_" + namespace);
    } else {
      adcBuilder = makeOverridingAdcBuilder(namespace);
      loggingIdBuilder = makeOverridingAdcBuilder("metadata_" + namespace);
    }

    // A "ns:*" entry makes every parameter of the namespace manually exposed. Otherwise the
    // per-parameter check below decides.
    boolean namespaceManualExposure = mManualExposureFilters.contains(namespace + ":*");

    // Populate all param values of this namespace before setting any of them
    // in order to be transactional within this namespace.

    for (String mdcName : mdcParamNames) {
      int colonAt = mdcName.indexOf(':');
      // The key is everything after the first colon. For example, "foo:bar" gives colonAt 3 and
      // key "bar", and "a:b:c" gives "b:c". A name without a colon yields null and is skipped.
      String paramKey = colonAt < 0 ? null : mdcName.substring(colonAt + 1);

      // MDC parameter name is in the "namespace:parameter" form.

      if (paramKey == null) {
        BLog.w("OsConfigWriter", "  unsupported MDC parameter name format: '%s'", mdcName);
        continue;
      } else if (!pull && !mOnTheFlyFilters.contains(mdcName)) {
        // Partial sync: skip parameters not matched by a filter
        continue;
      }

      // Example: with filters ["foo:bar"], "foo:bar" is manual and "foo:baz" is not, unless
      // "foo:*" is also listed.
      boolean manualExposure = namespaceManualExposure || mManualExposureFilters.contains(mdcName);
      DeviceConfigClient.ParamType valueType = mMdc.getParamType(mdcName);
      String stringValue;

      if (manualExposure) {
        DeviceConfigClient.Value rawValue;

        // Each value is read through the WithoutExposure getter that matches its type, and is then
        // turned into a string because the builder stores strings.
        switch (valueType) {
          case BOOLEAN:
            rawValue = mMdc.getBooleanWithoutExposure(mdcName);
            stringValue = Boolean.toString((boolean) rawValue.getValue());
            break;
          case LONG:
            rawValue = mMdc.getLongWithoutExposure(mdcName);
            stringValue = Long.toString((long) rawValue.getValue());
            break;
          case DOUBLE:
            rawValue = mMdc.getDoubleWithoutExposure(mdcName);
            stringValue = Double.toString((double) rawValue.getValue());
            break;
          // Any type other than BOOLEAN, LONG or DOUBLE is read as a string.
          default:
            rawValue = mMdc.getStringWithoutExposure(mdcName);
            stringValue = (String) rawValue.getValue();
        }

        // Stored under "loggingid_" plus the parameter key, e.g. "loggingid_bar" in
        // "metadata_foo".
        loggingIdBuilder.setString("loggingid_" + paramKey, rawValue.getLoggingId());
      } else {
        // Same type dispatch as above, using the ordinary getters.
        switch (valueType) {
          case BOOLEAN:
            stringValue = Boolean.toString(mMdc.getBoolean(mdcName));
            break;
          case LONG:
            stringValue = Long.toString(mMdc.getLong(mdcName));
            break;
          case DOUBLE:
            stringValue = Double.toString(mMdc.getDouble(mdcName));
            break;
          default:
            stringValue = mMdc.getString(mdcName);
        }
      }

      // Written under the key without its namespace prefix, because the builder is already bound
      // to the namespace.
      adcBuilder.setString(paramKey, stringValue);
    }

    // The main namespace is written first. The logging-id namespace is written only when that
    // write succeeds.
    if (!setAdcProperties(adcBuilder)) {
      return new NamespaceSyncInfo(namespace,
          "failure",
          "DeviceConfig.setProperties() failed");
    } else {
      // The result of this write is ignored, so a failure here still reports success.
      setAdcProperties(loggingIdBuilder);
    }

    return new NamespaceSyncInfo(namespace, "success");
  }
}
