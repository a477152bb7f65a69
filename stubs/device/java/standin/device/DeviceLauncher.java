// Stand-in for the device: boots the app from its manifest in Robolectric, installs the config
// service stand-in with the values file that the run names, delivers the intents written as
// `adb shell am broadcast` takes them, lets WorkManager's due work run, and prints what the app
// did. Run it with the README's start command:
//   mvn -q test -Dtest=DeviceLauncher -Dvalues=stubs/values.txt -Dintent="-a ACTION --es k v"
// Several intents are separated by " ; ". Without -Dvalues the config service is not installed.
// "push [--ez ep true] [--ez atm true] [--es te UUID] [--el id N]" in the list makes the config
// service send its values to the app (DC_SET_CLIENT_VALUES), as it does when they change.
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.os.PersistableBundle;
import android.os.PowerManager;
import android.provider.DeviceConfig;

import androidx.work.WorkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceLauncher {

  private static final Set<String> COMMON_FIELDS = Set.of("debug_only", "package_name",
      "process_name", "pid", "sid", "react_bundle_version", "utl_logging_package");

  @Test
  public void launch() throws Exception {
    ShadowLog.stream = System.out;
    Device.grantSystemPermissions();
    String values = System.getProperty("values");
    ConfigServiceStandIn service =
        values == null ? null : ConfigServiceStandIn.install(Device.app(), new File(values));
    for (String command : System.getProperty("intent", "").split(" ; ")) {
      String[] args = command.trim().split("\\s+");
      if (args[0].equals("push")) {
        System.out.println("== config service " + command.trim());
        ConfigServiceStandIn.get().push(
            Device.parseAmBroadcast(Arrays.copyOfRange(args, 1, args.length)).getExtras());
        Device.run();
      } else if (!command.isBlank()) {
        System.out.println("== am broadcast " + command.trim());
        Device.broadcast(Device.parseAmBroadcast(args));
      }
    }
    if (!Device.STARTED_SERVICES.isEmpty()) {
      // OsConfigKillService checks once its delay has passed, in real time.
      Device.await(() -> Device.killedPackage() != null, 60_000);
    }
    // The client sends the exposures it logged 5 s later.
    Device.await(() -> false, 6_000);
    report(service);
  }

  private static void report(ConfigServiceStandIn service) throws Exception {
    System.out.println("== DeviceConfig");
    for (String namespace : namespaces()) {
      for (String name : new String[] {namespace, "metadata_" + namespace}) {
        Map<String, String> properties = asMap(DeviceConfig.getProperties(name));
        if (!properties.isEmpty()) {
          System.out.println(name + " " + properties);
        }
      }
    }

    System.out.println("== Work");
    for (WorkInfo info : Device.workInfos()) {
      System.out.println(info.getTags() + " " + info.getState() + " runs=" + info.getRunAttemptCount()
          + (info.getState() == WorkInfo.State.ENQUEUED
              ? " next in " + (info.getNextScheduleTimeMillis() - Device.workManagerTime()) / 1000 + " s"
              : ""));
    }

    System.out.println("== Telemetry");
    for (com.lorletix.os.AnalyticsEvent event : com.lorletix.os.UnifiedTelemetryLogger.REPORTED_EVENTS) {
      printEvent(event.getName(), event.getExtras());
    }
    for (PersistableBundle event : horizonos.os.telemetry.TelemetryManager.REPORTED_EVENTS) {
      for (String name : event.keySet()) {
        printEvent(name, event.getPersistableBundle(name));
      }
    }

    if (service != null) {
      System.out.println("== Exposures received by the config service");
      service.getExposures().forEach(System.out::println);
    }

    System.out.println("== Services, reboots, kills");
    Device.STARTED_SERVICES.forEach(started -> System.out.println("started " + started.getClass().getName()));
    PowerManager power = Device.app().getSystemService(PowerManager.class);
    shadowOf(power).getRebootReasons().forEach(reason -> System.out.println("reboot: " + reason));
    if (Device.killedPackage() != null) {
      System.out.println("killed background processes of " + Device.killedPackage());
    }

    System.out.println("== Files written");
    listFiles(Device.app().getFilesDir(), Device.app().getFilesDir().getPath().length() + 1);
  }

  /** One line an event, without the fields that every event of the process carries. */
  private static void printEvent(String name, PersistableBundle extras) {
    StringBuilder line = new StringBuilder(name);
    for (String key : new TreeSet<>(extras.keySet())) {
      if (!COMMON_FIELDS.contains(key)) {
        Object value = extras.get(key);
        line.append(' ').append(key).append('=')
            .append(value instanceof String[] ? Arrays.toString((String[]) value) : value);
      }
    }
    System.out.println(line);
  }

  /** The namespaces that the app syncs (OsConfigConstants), and runtime_native. */
  private static Set<String> namespaces() throws ReflectiveOperationException {
    Set<String> namespaces = new TreeSet<>();
    Class<?> constants = Class.forName("com.lorletix.configuration.OsConfigConstants");
    for (String field : new String[] {"HZOS_NAMESPACES", "ANDROID_NAMESPACES"}) {
      Field list = constants.getDeclaredField(field);
      list.setAccessible(true);
      Collections.addAll(namespaces, (String[]) list.get(null));
    }
    namespaces.add(DeviceConfig.NAMESPACE_RUNTIME_NATIVE);
    return namespaces;
  }

  private static Map<String, String> asMap(DeviceConfig.Properties properties) {
    Map<String, String> map = new TreeMap<>();
    for (String key : properties.getKeyset()) {
      map.put(key, properties.getString(key, null));
    }
    return map;
  }

  private static void listFiles(File dir, int prefix) {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isDirectory()) {
        listFiles(file, prefix);
      } else {
        System.out.println(file.getPath().substring(prefix) + " (" + file.length() + " bytes)");
      }
    }
  }
}
