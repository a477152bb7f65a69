// Stand-in for the debug content provider of the config service app (package
// com.lorletix.horizon), at the three debug URIs of MobileConfigServiceConstants: lists the
// service's params, sets and clears overrides (telling subscribers which configs changed), and runs
// the service commands (FORCE_MC_FETCH reads the values file again).
package standin.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.facebook.mobileconfigservice.serviceconstants.MobileConfigDebugCommandSchema;
import com.facebook.mobileconfigservice.serviceconstants.MobileConfigDebugCommands;
import com.facebook.mobileconfigservice.serviceconstants.MobileConfigDebugParamSchema;
import com.facebook.mobileconfigservice.serviceconstants.MobileConfigOverriddenParamSchema;
import com.facebook.mobileconfigservice.serviceconstants.MobileConfigServiceConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Each query compares the URI with the three constants and hands it to a helper; any other URI, or
 * a command URI with no projection, gives null. Each helper reads or changes the instance that
 * ConfigServiceStandIn.get() returns, and returns a MatrixCursor whose columns are named by a
 * schema enum, each at its ordinal. Overrides and a forced fetch pass the names of the params that
 * changed to notifyParamsChanged. The remaining ContentProvider methods return null or 0.
 */
public class MobileConfigDebugProviderStandIn extends ContentProvider {

  @Override
  public boolean onCreate() {
    return true;
  }

  @Nullable
  @Override
  public Cursor query(
      Uri uri,
      @Nullable String[] projection,
      @Nullable String selection,
      @Nullable String[] selectionArgs,
      @Nullable String sortOrder) {
    ConfigServiceStandIn service = ConfigServiceStandIn.get();
    if (MobileConfigServiceConstants.DEBUG_ONLY_GET_ALL_CONFIGS_URI.equals(uri)) {
      return allConfigs(service);
    } else if (MobileConfigServiceConstants.DEBUG_ONLY_OVERRIDE_CONFIGS_URI.equals(uri)) {
      return override(service, projection != null ? projection : new String[0]);
    } else if (MobileConfigServiceConstants.DEBUG_ONLY_SERVICE_COMMAND_URI.equals(uri)
        && projection != null && projection.length > 0) {
      return command(service, projection[0]);
    }
    return null;
  }

  private static Cursor allConfigs(ConfigServiceStandIn service) {
    MatrixCursor cursor = new MatrixCursor(columns(MobileConfigDebugParamSchema.values()));
    for (String name : service.paramNames()) {
      ConfigServiceStandIn.Stored stored = service.storedValue(name);
      ConfigServiceStandIn.Stored overridden = service.overriddenValue(name);
      ConfigServiceStandIn.Stored effective = service.effectiveValue(name);
      cursor.addRow(new Object[] {
          name,
          Integer.toString(service.typeOf(name, effective != null ? effective.text : "")),
          stored != null ? stored.text : ConfigServiceStandIn.EMPTY_VALUE,
          effective != null ? effective.text : ConfigServiceStandIn.EMPTY_VALUE,
          overridden != null ? overridden.text : ConfigServiceStandIn.EMPTY_VALUE,
          effective != null ? ConfigServiceStandIn.loggingId(name, effective.text) : null,
          Boolean.toString(service.isSessionless(name)),
          Integer.toString(service.valueSource(name).getSource()),
          null,
          Long.toString(effective != null ? effective.timestampSeconds : -1)});
    }
    return cursor;
  }

  /** Each entry is "config:param:value" to override, or "config:param" to clear. */
  private Cursor override(ConfigServiceStandIn service, String[] entries) {
    MatrixCursor cursor = new MatrixCursor(columns(MobileConfigOverriddenParamSchema.values()));
    List<String> changed = new ArrayList<>();
    for (String entry : entries) {
      String[] parts = entry.split(":", 3);
      if (parts.length < 2) {
        continue;
      }
      String name = parts[0] + ":" + parts[1];
      String value = parts.length == 3 ? parts[2] : null;
      if (service.setOverride(name, value)) {
        changed.add(name);
      }
      cursor.addRow(new Object[] {name, value != null ? value : ConfigServiceStandIn.EMPTY_VALUE});
    }
    service.notifyParamsChanged(changed);
    return cursor;
  }

  private Cursor command(ConfigServiceStandIn service, String command) {
    String result;
    switch (MobileConfigDebugCommands.get(command)) {
      case FORCE_MC_FETCH:
        try {
          service.notifyParamsChanged(service.reloadValues());
          result = "success";
        } catch (IOException e) {
          result = "failure: " + e;
        }
        break;
      default:
        result = "no-op";
        break;
    }
    MatrixCursor cursor = new MatrixCursor(columns(MobileConfigDebugCommandSchema.values()));
    cursor.addRow(new Object[] {result});
    return cursor;
  }

  private static String[] columns(Enum<?>[] schema) {
    String[] columns = new String[schema.length];
    for (Enum<?> column : schema) {
      columns[column.ordinal()] = column.name();
    }
    return columns;
  }

  @Nullable
  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Nullable
  @Override
  public Uri insert(Uri uri, @Nullable ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(
      Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
    return 0;
  }
}
