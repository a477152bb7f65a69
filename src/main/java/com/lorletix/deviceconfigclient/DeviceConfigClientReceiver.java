/*
 * Handles the DC_SET_CLIENT_VALUES broadcast: it reads flags and a serialized
 * StorageInternalRepresentation from the intent extras, filters and re-tags the pushed params, and
 * writes the result to the V2 storage cache. doReceive parses the bundle flags, then
 * writeStorageInternalRepresentationToDisk runs preprocessInternalRepresentation and, outside
 * automation, merges in params that exist only in the current cache. Every failure goes through
 * processError, which logs it and appends it to mErrorsBuilder. The finally block in doReceive
 * sends that accumulated text in one telemetry event per handled broadcast. mUseDebugLogMessages,
 * set once the automation flag is seen, switches debugLog and errorLog to detailed output.
 */
package com.lorletix.deviceconfigclient;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;

import androidx.annotation.Nullable;

import com.facebook.common.time.Clock;
import com.facebook.common.time.SystemClock;
import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.secure.receiver.BroadcastReceiverLike;
import com.facebook.secure.receiver.PublicStaticBroadcastReceiver;
import com.lorletix.deviceconfigclient.shared.StorageInternalRepresentation;
import com.lorletix.deviceconfigclient.shared.StorageParam;
import com.lorletix.deviceconfigclient.shared.StorageValidationUtil;
import com.lorletix.deviceconfigclient.shared.ValuePropagationMechanism;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Broadcast receiver that is notified when there's a new set of service-side parameters to be
 * written to the storage cache.
 *
 * <p>Config pushes made in automation are indicated by a flag in the bundle. We write the test
 * execution UUID to a special debug file when we receive one of these.
 */
@SuppressLint({"AvoidSubClassing", "BadSuperClassSecureBroadcastReceiver.OculusSecureBroadcastReceiverBase"})
@TargetApi(Build.VERSION_CODES.O)
@Nullsafe(Nullsafe.Mode.LOCAL)
public class DeviceConfigClientReceiver extends PublicStaticBroadcastReceiver {
  private static final String TAG = "DeviceConfigClientReceiver";

  // Per-param outcome chosen by getStorageParamAction and applied by
  // preprocessInternalRepresentation: ADD copies the server value, SKIP drops the param, and
  // ADD_WITH_SCHEMA_DEFAULT_MARKER keeps the param but stores a fixed marker string instead of its
  // value.
  enum StorageParamAction {
    ADD,
    SKIP,
    ADD_WITH_SCHEMA_DEFAULT_MARKER,
  }

  // Cache param whose stored value sets isEmployee in the non-automation path, which allows the
  // success message to be logged on user builds.
  private static final String IS_EMPLOYEE_PARAM = "deviceconfig_main_shared:is_employee";
  private static final String DEVICE_CONFIG_DEBUG_DIRECTORY = "device_config_debug";
  private static final String E2E_TEST_EXECUTIONS_DIRECTORY = "e2e_test_executions";
  private static final String GENERIC_ERROR_MESSAGE = "Some error occurred.";
  // Sentinel push id reported to telemetry when the bundle is missing or the "id" extra is absent
  // or cannot be read.
  private static final long NO_SERVICE_PUSH_ID = -1;

  // Becomes true in doReceive when the automation flag is set; from then on debugLog prints and
  // errorLog prints full messages even on user builds.
  private boolean mUseDebugLogMessages = false;
  // Accumulate errors so that we can report them all at once in telemetry.
  private final StringBuilder mErrorsBuilder = new StringBuilder();

  @Override
  @SuppressLint({"CatchGeneralException", "LogMethodNoExceptionInCatch"})
  public void doReceive(
      Context context, Intent intent, BroadcastReceiverLike secureBroadcastReceiverLike) {
    // Broadcasts with any other action return before tracing starts, so they produce no telemetry
    // event.
    if (!Objects.equals(intent.getAction(), "oculus.intent.action.DC_SET_CLIENT_VALUES")) {
      return;
    }
    Clock clock = SystemClock.INSTANCE;
    long startTime = clock.now();
    boolean didWriteStorage = false;
    // Both early returns inside the try close this section themselves, because a return skips the
    // endSection that follows the try-finally.
    Trace.beginSection("DeviceConfigClient.serviceSidePush.receive");
    boolean isInAutomation = false;
    boolean isEmergencyPush = false;
    // These locals are set before the try so the finally block can report them even when parsing
    // stops early; a missing bundle, for example, reports pushId -1 and didWriteStorage false.
    long pushId = NO_SERVICE_PUSH_ID;
    String testExecutionUuid = null;

    try {
      Bundle bundle = intent.getExtras();

      if (bundle == null) {
        pushId = NO_SERVICE_PUSH_ID;
        processError("Could not get the bundle extras from intent");
        Trace.endSection();
        return;
      }
      // The automation flag is read first so that detailed logging is active for the rest of this
      // receive; the test execution UUID is read only for automation pushes.
      isInAutomation = getIsInAutomationFromBundle(context, bundle);
      if (isInAutomation) {
        pushId = NO_SERVICE_PUSH_ID;
        mUseDebugLogMessages = true;
        testExecutionUuid = getTestExecutionUUIDFromBundle(context, bundle);
      }

      // A push without an "id" extra gets -1 here.
      pushId = getServicePushIdFromBundle(context, bundle);
      isEmergencyPush = getIsEmergencyPushFromBundle(context, bundle);
      if (isEmergencyPush) {
        BLog.d(TAG, "Received emergency push. %s", context.getPackageName());
      }

      boolean isWritingTestOverride = false;
      // When the client is already in use, only automation or emergency pushes may overwrite the
      // cache; an ordinary push is refused and the refusal is recorded for telemetry.
      if (DeviceConfigClient.isInUse()) {
        if (!isInAutomation && !isEmergencyPush) {
          processError("Client is in use and not in automation or emergency push mode, " +
              "will not write to storage.");
          Trace.endSection();
          return;
        }
        debugLog("Client is in use and will write to storage. Reason: %s %s",
            isInAutomation ? "in_automation" : "", isEmergencyPush ? "in_emergency_push" : "");
        // The override flag is set only for automation pushes that carry a UUID; if the client is
        // not in use it stays false, even in automation.
        isWritingTestOverride = isInAutomation && testExecutionUuid != null;
      }

      didWriteStorage = writeStorageInternalRepresentationToDisk(
          context,
          bundle,
          isEmergencyPush,
          isInAutomation,
          testExecutionUuid,
          pushId,
          isWritingTestOverride);
    } finally {
      try {
        // The telemetry call has its own try, so a failure while logging is written to the log and
        // not thrown out of the receiver; the error text holds every processError message from
        // this receive, one per line.
        DeviceConfigTelemetryLogger.logClientProcessesServicePush(
            context,
            pushId,
            startTime,
            clock.now() - startTime,
            didWriteStorage,
            isEmergencyPush,
            isInAutomation,
            testExecutionUuid,
            mErrorsBuilder.toString());
      } catch (Exception ex) {
        errorLog(ex, "Exception when sending telemetry logs.");
      }
    }
    Trace.endSection();
  }

  /*
   * Returns false and processes an error if there is a parsing exception.
   */
  private boolean getIsEmergencyPushFromBundle(Context context, Bundle bundle) {
    final boolean defaultIsEmergencyPush = false;
    try {
      // getBoolean returns the given default, false, when the "ep" key is absent.
      return bundle.getBoolean("ep", defaultIsEmergencyPush);
    } catch (Exception e) {
      DeviceConfigTelemetryLogger.logInternalError(context, e);
      processError("Could not parse bundle while getting isEmergencyPush value");
      return defaultIsEmergencyPush;
    }
  }

  /*
   * Returns false and processes an error if there is a parsing exception.
   */
  private boolean getIsInAutomationFromBundle(Context context, Bundle bundle) {
    try {
      // Without a default argument, getBoolean returns false when "atm" is absent.
      return bundle.getBoolean("atm");
    } catch (Exception e) {
      DeviceConfigTelemetryLogger.logInternalError(context, e);
      processError("Could not parse bundle while getting isInAutomation value");
      return false;
    }
  }

  /*
   * Returns null and processes an error if there is a parsing exception.
   */
  private @Nullable String getTestExecutionUUIDFromBundle(Context context, Bundle bundle) {
    try {
      return bundle.getString("te", null);
    } catch (Exception e) {
      DeviceConfigTelemetryLogger.logInternalError(context, e);
      processError("Could not parse bundle while getting testExecutionUUID value");
      return null;
    }
  }

  /*
   * Returns NO_SERVICE_PUSH_ID and processes an error if there is a parsing exception.
   */
  private long getServicePushIdFromBundle(Context context, Bundle bundle) {
    final long defaultPushId = NO_SERVICE_PUSH_ID;
    try {
      return bundle.getLong(
          "id", defaultPushId);
    } catch (Exception e) {
      DeviceConfigTelemetryLogger.logInternalError(context, e);
      processError("Could not get service push id, default is " + defaultPushId);
      return defaultPushId;
    }
  }

  // Returns wroteStorage from the catch, so the result is true when the cache write finished but a
  // later step, such as writing the UUID file, threw.
  private boolean writeStorageInternalRepresentationToDisk(
      Context context,
      Bundle bundle,
      boolean isEmergencyPush,
      boolean isInAutomation,
      @Nullable String testExecutionUuid,
      long pushId,
      boolean isWritingTestOverride) {
    boolean wroteStorage = false;
    try {
      // A value of another type under "ir" throws ClassCastException, which the catch below
      // reports as a failed write.
      StorageInternalRepresentation storageInternalRepresentation =
          (StorageInternalRepresentation) bundle.getSerializable("ir");
      if (storageInternalRepresentation == null) {
        processError("Could not deserialize the InternalRepresentation");
        return false;
      }

      debugLog("%s received config push from service with %d params",
          context.getPackageName(),
          storageInternalRepresentation.Params.size());
      // The preprocessed copy can hold fewer params than the raw one because SKIP params are
      // dropped, which is why the count is logged twice.
      StorageInternalRepresentation preprocessedRepresentation =
          preprocessInternalRepresentation(storageInternalRepresentation, isEmergencyPush);
      debugLog("%s preprocessed config push from service and now has %d params",
          context.getPackageName(),
          preprocessedRepresentation.Params.size());

      boolean isEmployee = false;

      // Automation pushes replace the cache content without merging in existing params and without
      // reading the employee flag.
      if (isInAutomation) {
        // In automation the pushed representation is written as is.
        ConfigStorageCacheV2.writeRepresentationToStorageCache(
            context,
            preprocessedRepresentation,
            ConfigStorageCacheV2.CacheWriteSource.SERVICE_PUSH,
            isWritingTestOverride);
      } else {
        Set<String> serviceVisibleParamNames = new HashSet<String>();
        for (StorageParam param : preprocessedRepresentation.Params) {
          serviceVisibleParamNames.add(param.getName());
        }

        // Any parameter that is present in the storage cache but missing in the service-pushed
        // representation is kept and logged as missing.
        for (StorageParam param : readRepresentationFromStorageCache(context).Params) {
          // Cached params absent from the push are appended with their cached value and logged as
          // missing; for example, a push of a and b over a cache of a and c writes a, b and c.
          if (!serviceVisibleParamNames.contains(param.getName())) {
            preprocessedRepresentation.Params.add(param);
            DeviceConfigTelemetryLogger.logParamMissingFromServiceSidePush(
                context,
                param.getName(),
                param.getValue(),
                param.getLoggingId(),
                param.isSessionless(),
                param.getServerEvalTimestamp(),
                pushId,
                isEmergencyPush);
          }

          // The employee flag comes from the cached value, even when the push also carries this
          // param; Boolean.valueOf yields true only for the text "true", ignoring case.
          if (param.getName().equals(IS_EMPLOYEE_PARAM)) {
            isEmployee = Boolean.valueOf(param.getValue());
          }
        }

        ConfigStorageCacheV2.writeRepresentationToStorageCache(
            context, preprocessedRepresentation, ConfigStorageCacheV2.CacheWriteSource.SERVICE_PUSH);
      }

      debugLog("%s wrote config push to storage with %d params",
          context.getPackageName(),
          preprocessedRepresentation.Params.size());
      wroteStorage = true;

      // The success message is logged on user builds only for employees and on other builds
      // always, but never for automation or emergency pushes.
      boolean shouldLogSuccess = isEmployee || !isUserBuild();
      if (!isInAutomation && !isEmergencyPush && shouldLogSuccess) {
        BLog.w(TAG, "##Maui##: " + context.getPackageName()
            + ": Successfully processed service push.");
      }

      // The UUID file is written only after a successful cache write and only for a non-empty
      // UUID.
      if (testExecutionUuid!= null && !testExecutionUuid.isEmpty()) {
        writeTestExecutionUUIDToFile(context, testExecutionUuid);
      }

      return true;
    } catch (Exception e) {
      DeviceConfigTelemetryLogger.logInternalError(context, e);
      processError("Could not write the InternalRepresentation to storage");
      return wroteStorage;
    }
  }

  // The two server-returned-null sources get the schema default marker; every other source is kept
  // or skipped according to StorageValidationUtil.
  private static StorageParamAction getStorageParamAction(StorageParam param) {
    switch (param.getMobileConfigValueSource()) {
      case DEFAULT__SERVER_RETURNED_NULL:
      case DEFAULT__SERVER_RETURNED_NULL_EMPTY_UNIT_ID:
        return StorageParamAction.ADD_WITH_SCHEMA_DEFAULT_MARKER;
      default:
        return StorageValidationUtil.shouldUpdateDeviceConfigCache(param.getMobileConfigValueSource())
            ? StorageParamAction.ADD
            : StorageParamAction.SKIP;
    }
  }

  private static StorageInternalRepresentation preprocessInternalRepresentation(
      StorageInternalRepresentation rawRepresentation,
      boolean isEmergencyPush) {
    StorageInternalRepresentation newRepresentation = new StorageInternalRepresentation();
    // Only ParamsMapVersion is carried over; the param list is rebuilt from the filtered params.
    newRepresentation.ParamsMapVersion = rawRepresentation.ParamsMapVersion;

    // Every kept param is re-created with the mechanism of this push, replacing whatever mechanism
    // the raw param carried.
    ValuePropagationMechanism propagationMechanism = isEmergencyPush
        ? ValuePropagationMechanism.EMERGENCY_PUSH
        : ValuePropagationMechanism.SERVICE_PUSH;

    for (StorageParam param : rawRepresentation.Params) {
      switch (getStorageParamAction(param)) {
        case ADD:
          newRepresentation.Params.add(
              new StorageParam(
                  param.getName(),
                  param.getValue(),
                  param.getLoggingId(),
                  param.getServerEvalTimestamp(),
                  param.getMobileConfigValueSource(),
                  propagationMechanism));
          break;
        case ADD_WITH_SCHEMA_DEFAULT_MARKER:
          // Name, logging id, timestamp and source are kept, but the server value is replaced by
          // the fixed marker string.
          newRepresentation.Params.add(
              new StorageParam(
                  param.getName(),
                  "__USE__SCHEMA__DEFAULT__",
                  param.getLoggingId(),
                  param.getServerEvalTimestamp(),
                  param.getMobileConfigValueSource(),
                  propagationMechanism));
          break;
        case SKIP:
          break;
        default:
          break;
      }
    }

    return newRepresentation;
  }

  // Falls back to the V1 cache when the V2 read gives null or a representation without
  // ParamsMapVersion; the V1 result is returned unchanged.
  private static StorageInternalRepresentation readRepresentationFromStorageCache(Context context) {
    @Nullable
    StorageInternalRepresentation storageInternalRepresentation =
        ConfigStorageCacheV2.readRepresentationFromStorageCache(context);
    if (storageInternalRepresentation == null
        || storageInternalRepresentation.ParamsMapVersion == null) {
      // The V2 cache could not be read, so try to read from V1.
      BLog.d(TAG, "V2 storage cache does not exist, falling back to V1");
      storageInternalRepresentation = ConfigStorageCache.readRepresentationFromStorageCache(context);
    }
    return storageInternalRepresentation;
  }

  private static void writeTestExecutionUUIDToFile(Context context, String
                                                   testExecutionUUID) {
    try {
      // The target directory is device_config_debug/e2e_test_executions under the app's internal
      // files directory.
      final File externalFilesDir =
          new File(
              context.getFilesDir(),
              Paths.get(DEVICE_CONFIG_DEBUG_DIRECTORY, E2E_TEST_EXECUTIONS_DIRECTORY).toString());

      // If the directory isn't there, create it
      externalFilesDir.mkdirs();

      // The UUID file must sit directly inside the e2e test executions directory.
      final File e2eTestExecutionFile = new File(externalFilesDir, testExecutionUUID);
      // The canonical parent must equal the target directory, so a UUID holding a path separator
      // or "..", for example "../x", resolves elsewhere and no file is written.
      final File e2eTestExecutionParent = e2eTestExecutionFile.getCanonicalFile().getParentFile();
      if (e2eTestExecutionParent == null
          || !e2eTestExecutionParent.equals(externalFilesDir.getCanonicalFile())) {
        BLog.w(TAG, "Test execution UUID is not a plain file name, not writing UUID file");
        return;
      }

      // Delete all E2E test Execution files in the directory.
      File[] files = externalFilesDir.listFiles();
      if (files != null) {
        // Every plain file in the directory is deleted first, so after createNewFile the directory
        // holds only the newest empty file named by the UUID.
        for (File file : files) {
          if (!file.isDirectory()) {
            file.delete();
          }
        }
      }
      // Create a new e2e test execution UUID file.
      e2eTestExecutionFile.createNewFile();
      BLog.d(TAG, "wrote test override UUID file to %s", e2eTestExecutionFile.getCanonicalPath());

    } catch (IOException ioException) {
      // IOException is only sent to telemetry; it does not reach processError, so the cache write
      // still counts as successful.
      DeviceConfigTelemetryLogger.logInternalError(context, ioException);
    }
  }

  // Progress messages are printed only for automation pushes.
  private void debugLog(String message, Object... vargs) {
    if (mUseDebugLogMessages) {
      BLog.w(TAG, message, vargs);
    }
  }

  private void errorLog(String message) {
    // Detailed messages are logged in automation mode or on non-user builds; otherwise only a
    // generic message is logged.
    if (mUseDebugLogMessages || !isUserBuild()) {
      BLog.e(TAG, message);
    } else {
      BLog.e(TAG, GENERIC_ERROR_MESSAGE);
    }
  }

  // This overload also logs the exception in detailed mode; in generic mode both the exception and
  // the message are dropped.
  private void errorLog(Exception ex, String message) {
    // Detailed messages are logged in automation mode or on non-user builds; otherwise only a
    // generic message is logged.
    if (mUseDebugLogMessages || !isUserBuild()) {
      BLog.e(TAG, ex, message);
    } else {
      BLog.e(TAG, GENERIC_ERROR_MESSAGE);
    }
  }

  // Each message is both logged and kept in mErrorsBuilder, so the telemetry event in doReceive
  // lists all errors in the order they occurred.
  private void processError(String message) {
    errorLog(message);
    mErrorsBuilder.append(message).append("\n");
  }

  private static boolean isUserBuild() {
    // Build.TYPE is "user" on production builds and "userdebug" or "eng" on others.
    return "user".equals(Build.TYPE);
  }
}
