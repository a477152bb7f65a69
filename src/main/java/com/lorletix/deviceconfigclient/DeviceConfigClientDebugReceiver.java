package com.lorletix.deviceconfigclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.secure.receiver.BroadcastReceiverLike;
import com.facebook.secure.receiver.PublicStaticBroadcastReceiver;
import com.lorletix.deviceconfigclient.shared.Constants;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;

@SuppressLint("AvoidSubClassing")
@Nullsafe(Nullsafe.Mode.LOCAL)
/**
 * Broadcast receiver for Device Config debug commands.
 *
 * These commands can be triggered from the command line to
 * initiate a specific debugging-related operation (such as exporting to a file).
 */
public class DeviceConfigClientDebugReceiver extends PublicStaticBroadcastReceiver {

  private static final String TAG = "DeviceConfigClientDebugReceiver";

  private static final String CLIENT_ACCESS_LOG_FILE_NAME =
      "device_config_client_access_log.json";

  // To obtain cache history:
  // adb shell am broadcast -a oculus.intent.action.DC_CLIENT_HISTORY
  public static final String DC_CLIENT_HISTORY =
      "oculus.intent.action.DC_CLIENT_HISTORY";

  // To obtain cache history & export to a file.
  // adb shell am broadcast -a oculus.intent.action.DC_CLIENT_HISTORY --ez export true
  // Optional arguments:
  // --es file_name 'filename.json'
  public static final String INTENT_EXTRA_EXPORT_TO_FILE = "export";

  // To export the in-memory device config cache to a file:
  // * adb shell am broadcast -a oculus.intent.action.DC_EXPORT_CLIENT_CACHE
  // Optional arguments:
  // * --es file_name 'filename.json'
  public static final String DC_EXPORT_CLIENT_CACHE =
      "oculus.intent.action.DC_EXPORT_CLIENT_CACHE";

  // To obtain predicted parameter value:
  // adb shell am broadcast -a oculus.intent.action.DC_CLIENT_PREDICT --es config_param
  // param_name
  public static final String DC_CLIENT_PREDICT =
      "oculus.intent.action.DC_CLIENT_PREDICT";

  // To obtain troubleshooting info for one parameter:
  // adb shell am broadcast -a oculus.intent.action.DC_CLIENT_TROUBLESHOOT --es config_param
  // param_name
  public static final String DC_CLIENT_TROUBLESHOOT =
      "oculus.intent.action.DC_CLIENT_TROUBLESHOOT";

  // To export current client access logs to a file:
  // * adb shell am broadcast -a oculus.intent.action.DC_EXPORT_CLIENT_ACCESS_LOG
  // Optional arguments:
  // * --es file_name 'filename.json'
  public static final String DC_EXPORT_CLIENT_ACCESS_LOG =
      "oculus.intent.action.DC_EXPORT_CLIENT_ACCESS_LOG";

  /** Intent extra used to specify filename when exporting device config debug info. */
  public static final String INTENT_EXTRA_FILE_NAME = "file_name";

  /** Intent extra used to specify parameter name when handling the
   * Device Config debug command.
   */
  private static final String INTENT_EXTRA_PARAM_NAME = "config_param";

  /**
   * Lazily initialized in doReceive()
   */
  @Nullable
  private DeviceConfigClient mDeviceConfigClient = null;

  @Nullable
  private DeviceConfigClientDebugHelper mDebugHelper = null;

  @Override
  public void doReceive(
      final Context context,
      final Intent intent,
      final BroadcastReceiverLike secureBroadcastReceiverLike) {
    final String action = intent.getAction();

    if (action == null) {
      BLog.w(TAG, "Received null action");
      return;
    }

    mDeviceConfigClient = DeviceConfigHolder.getInstance(context);
    mDebugHelper = mDeviceConfigClient.getDebugHelper();

    switch (action) {
      case DC_CLIENT_HISTORY:
        handleReceiveHistory(context, intent);
        break;
      case DC_EXPORT_CLIENT_CACHE:
        handleReceiveExport(context, intent);
        break;
      case DC_CLIENT_PREDICT:
        handleReceivePredict(context, intent);
        break;
      case DC_CLIENT_TROUBLESHOOT:
        handleReceiveTroubleshoot(context, intent);
        break;
      case DC_EXPORT_CLIENT_ACCESS_LOG:
        handleReceiveExportAccessLogs(context, intent);
        break;
      default:
        BLog.w(TAG, "Unknown action: %s", action);
        break;
    }
  }

  // Export the current access logs of client to file
  private void handleReceiveExportAccessLogs(Context context, Intent intent) {
    BLog.d(TAG, "Received DC_EXPORT_CLIENT_ACCESS_LOG intent broadcast");

    if (StaticUtilWrapper.isUserBuild()) {
      return;
    }
    DeviceConfigTelemetryLogger.logDebuggingToolUsage(
        context,
        Constants.DebugToolSource.COMMAND_LINE,
        Constants.DebugCommand.CLIENT_ACCESS_LOG,
        null);

    @Nullable
    final String fileName = intent.getStringExtra(INTENT_EXTRA_FILE_NAME);
    String filename =
        fileName != null ? fileName : CLIENT_ACCESS_LOG_FILE_NAME;

    if (mDebugHelper != null) {
      final String accessLog = mDebugHelper.debugOnlyGetClientAccessLog();
      mDebugHelper.writeToFile(
        accessLog,
        filename,
        null
      );
    }

    BLog.d(TAG, "Processed DC_EXPORT_CLIENT_ACCESS_LOG intent broadcast");
    return;
  }

  private void handleReceiveExport(final Context context, final Intent intent) {
    BLog.d(TAG, "Received DC_EXPORT_CLIENT_CACHE intent broadcast");
    logMessageForMaui("##Maui##: %s: Received DC_EXPORT_CLIENT intent broadcast.",
        DeviceConfigClientUtil.getProcessName());
    final String fileName = intent.getStringExtra(INTENT_EXTRA_FILE_NAME);
    final DeviceConfigClient client = DeviceConfigHolder.getInstance(context);
    if (client.isDebugEnvironment()) {
      client.getDebugHelper().debugOnlyExportAllCachedParams(fileName);
    }
    BLog.d(TAG, "Processed DC_EXPORT_CLIENT_CACHE intent broadcast");
  }

  private void handleReceiveHistory(final Context context, final Intent intent) {
    BLog.d(TAG, "Received DC_CLIENT_HISTORY intent broadcast");
    logMessageForMaui("##Maui##: %s: Received DC_CLIENT_HISTORY intent broadcast.",
        DeviceConfigClientUtil.getProcessName());
    final boolean exportToFile = intent.getBooleanExtra(INTENT_EXTRA_EXPORT_TO_FILE, false);
    final String fileName = intent.getStringExtra(INTENT_EXTRA_FILE_NAME);

    if (mDebugHelper != null) {
      mDebugHelper.debugOnlyPrintHistory(exportToFile, fileName);
    }
    BLog.d(TAG, "Processed DC_CLIENT_HISTORY intent broadcast");
  }

  private void handleReceivePredict(final Context context, final Intent intent) {
    BLog.d(TAG, "Received DC_CLIENT_PREDICT intent broadcast");
    logMessageForMaui("##Maui##: %s: Received DC_CLIENT_PREDICT intent broadcast.",
        DeviceConfigClientUtil.getProcessName());
    final String paramName = intent.getStringExtra(INTENT_EXTRA_PARAM_NAME);
    if (paramName == null) {
      logMessageForMaui("##Maui##: %s: Param name is null. Exit.",
          DeviceConfigClientUtil.getProcessName());
      return;
    }
    if (mDebugHelper != null) {
      mDebugHelper.debugOnlyPrintPredictedValue(paramName);
    }
    BLog.d(TAG, "Processed DC_CLIENT_PREDICT intent broadcast");
  }

  private void handleReceiveTroubleshoot(final Context context, final Intent intent) {
    BLog.d(TAG, "Received DC_CLIENT_TROUBLESHOOT intent broadcast");
    logMessageForMaui("##Maui##: %s: Received DC_CLIENT_TROUBLESHOOT intent broadcast.",
        DeviceConfigClientUtil.getProcessName());
    final String paramName = intent.getStringExtra(INTENT_EXTRA_PARAM_NAME);
    if (paramName == null) {
      logMessageForMaui("##Maui##: %s: Param name is null. Exit.",
          DeviceConfigClientUtil.getProcessName());
      return;
    }
    if (mDebugHelper != null) {
      mDebugHelper.debugOnlyPrintTroubleshootingInfo(paramName);
    }
    BLog.d(TAG, "Processed DC_CLIENT_TROUBLESHOOT intent broadcast");
  }

  private void logMessageForMaui(final String format, final Object... vargs) {
    // Only logged in a debug environment.
    if (mDeviceConfigClient != null && mDeviceConfigClient.isDebugEnvironment()) {
      BLog.w(TAG, format, vargs);
    }
  }
}
