// Stand-in for the device that runs the app: it delivers broadcasts as `adb shell am broadcast`
// would, starts the services the app asks for, and lets WorkManager's due work run, advancing
// Robolectric's clock where work is delayed. Used by DeviceLauncher and by the tests.
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.lorletix.deviceconfigclient.DeviceConfigClient;
import com.lorletix.deviceconfigclient.DeviceConfigHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Device {

  /** The unique work names of OsConfigWorker. */
  public static final String[] WORK_NAMES = {
    "com.lorletix.configuration.OsConfigWorker.PeriodicSync",
    "com.lorletix.configuration.OsConfigWorker.BootTimeSync"
  };

  /** Delayed work due within this time after a broadcast is run; later runs are left waiting. */
  private static final long HORIZON_MILLIS = TimeUnit.MINUTES.toMillis(10);

  /** Robolectric's System clock is the fake one: real waits are counted in steps of real sleep. */
  private static final long STEP_MILLIS = 20;

  private static final int QUIET_STEPS = 10;

  private static final long REAL_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5);

  /** The services the device started, in order, so that a launcher can report them. */
  public static final List<Service> STARTED_SERVICES = new ArrayList<>();

  private Device() {}

  /**
   * Each test is a new device with a new app process: drops what the last one left in the
   * process-wide singletons (WorkManager, the config client and its work, reported telemetry).
   * Robolectric gives each test a new package manager, without the config service.
   */
  public static void newProcess() throws ReflectiveOperationException, InterruptedException {
    for (Service service : STARTED_SERVICES) {
      HandlerThread thread = (HandlerThread) field(service.getClass(), "mHandlerThread").get(service);
      thread.quit();
      thread.interrupt();
      thread.join();
    }
    clearStatic(WorkManagerImpl.class, "sDefaultInstance");
    clearStatic(WorkManagerImpl.class, "sDelegatedInstance");
    // The old client's pending work (exposures sent seconds later) ends with its process.
    Object client = field(DeviceConfigHolder.class, "sDeviceConfigClient").get(null);
    if (client != null) {
      Object work = field(DeviceConfigClient.class, "mAsyncWorkManager").get(client);
      ((ExecutorService) field(work.getClass(), "mAsyncWorkExecutor").get(work)).shutdownNow();
    }
    clearStatic(DeviceConfigHolder.class, "sDeviceConfigClient");
    ((AtomicInteger) field(DeviceConfigClient.class, "sInUse").get(null)).set(0);
    com.lorletix.os.UnifiedTelemetryLogger.REPORTED_EVENTS.clear();
    horizonos.os.telemetry.TelemetryManager.REPORTED_EVENTS.clear();
    STARTED_SERVICES.clear();
  }

  private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  private static void clearStatic(Class<?> type, String name) throws ReflectiveOperationException {
    field(type, name).set(null, null);
  }

  public static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** The app is a privileged system app: the device grants it what its manifest asks for. */
  public static void grantSystemPermissions() {
    shadowOf(app()).grantPermissions(
        Manifest.permission.REBOOT,
        Manifest.permission.KILL_BACKGROUND_PROCESSES,
        Manifest.permission.READ_DEVICE_CONFIG,
        Manifest.permission.WRITE_DEVICE_CONFIG,
        Manifest.permission.RECEIVE_BOOT_COMPLETED);
  }

  /**
   * An intent as `am broadcast` takes it: -a ACTION, --es k v, --ez k true|false, --el k n,
   * --ei k n, -n package/class.
   */
  public static Intent parseAmBroadcast(String... args) {
    Intent intent = new Intent();
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "-a":
          intent.setAction(args[++i]);
          break;
        case "-n":
          intent.setComponent(ComponentName.unflattenFromString(args[++i]));
          break;
        case "--es":
          intent.putExtra(args[++i], args[++i]);
          break;
        case "--ez":
          intent.putExtra(args[++i], Boolean.parseBoolean(args[++i]));
          break;
        case "--el":
          intent.putExtra(args[++i], Long.parseLong(args[++i]));
          break;
        case "--ei":
          intent.putExtra(args[++i], Integer.parseInt(args[++i]));
          break;
        default:
          throw new IllegalArgumentException("Unknown am broadcast argument: " + args[i]);
      }
    }
    return intent;
  }

  /** Sends the broadcast, then runs the device until the work it causes is done. */
  public static void broadcast(Intent intent) throws Exception {
    app().sendBroadcast(intent);
    run();
  }

  /**
   * Delivers what is pending on the main thread, starts requested services, waits for running work
   * and advances the clock to delayed work that is due within the horizon.
   */
  public static void run() throws Exception {
    long horizon = workManagerTime() + HORIZON_MILLIS;
    int quietSteps = 0;
    for (long waited = 0; waited < REAL_TIMEOUT_MILLIS; waited += STEP_MILLIS) {
      shadowOf(Looper.getMainLooper()).idle();
      startRequestedServices();
      long now = workManagerTime();
      long nextDue = Long.MAX_VALUE;
      boolean busy = false;
      for (WorkInfo info : workInfos()) {
        if (info.getState() == WorkInfo.State.RUNNING) {
          busy = true;
        } else if (info.getState() == WorkInfo.State.ENQUEUED) {
          long due = info.getNextScheduleTimeMillis();
          busy |= due <= now;
          nextDue = Math.min(nextDue, due);
        }
      }
      if (!busy && nextDue <= horizon) {
        shadowOf(Looper.getMainLooper()).idleFor(nextDue - now, TimeUnit.MILLISECONDS);
        quietSteps = 0;
        continue;
      }
      // WorkManager enqueues on its own threads: the device is done once it stays quiet a while.
      quietSteps = busy ? 0 : quietSteps + 1;
      if (quietSteps == QUIET_STEPS) {
        return;
      }
      Thread.sleep(STEP_MILLIS);
    }
    throw new IllegalStateException("work still running after " + REAL_TIMEOUT_MILLIS + " ms");
  }

  /**
   * The time that WorkManager and the app read from System.currentTimeMillis(): instrumented (see
   * robolectric.properties), it is Robolectric's uptime.
   */
  public static long workManagerTime() {
    return SystemClock.uptimeMillis();
  }

  /** The package whose background processes the app killed, or null. */
  public static String killedPackage() {
    return shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
        .getBackgroundPackage();
  }

  public static List<WorkInfo> workInfos() {
    List<WorkInfo> infos = new ArrayList<>();
    try {
      for (String name : WORK_NAMES) {
        infos.addAll(WorkManager.getInstance(app()).getWorkInfosForUniqueWork(name).get());
      }
    } catch (ExecutionException | InterruptedException e) {
      throw new IllegalStateException(e);
    }
    return infos;
  }

  /** Creates and starts each service of the app that the app started, as the system would. */
  @SuppressWarnings("unchecked")
  private static void startRequestedServices() throws ClassNotFoundException {
    Intent intent;
    while ((intent = shadowOf(app()).getNextStartedService()) != null) {
      if (intent.getComponent() == null
          || !app().getPackageName().equals(intent.getComponent().getPackageName())) {
        continue; // another package's service, such as the config service stand-in
      }
      Class<? extends Service> type =
          (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
      Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
      STARTED_SERVICES.add(service);
    }
  }

  /** Waits in real time, keeping the main thread going, until the condition holds. */
  public static boolean await(java.util.function.BooleanSupplier condition, long timeoutMillis)
      throws Exception {
    for (long waited = 0; !condition.getAsBoolean(); waited += STEP_MILLIS) {
      if (waited > timeoutMillis) {
        return false;
      }
      shadowOf(Looper.getMainLooper()).idle();
      startRequestedServices();
      Thread.sleep(STEP_MILLIS);
    }
    return true;
  }
}
