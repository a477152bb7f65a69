/*
 * Hands out typed configuration values to app code from a params map of schema entries and
 * defaults, an in-memory state loaded from a storage cache, and a remote service reached through a
 * MobileConfigBaseClient. Plain getters read the memory state and, on a miss, write the schema
 * default into it through the type's updater. Device getters may ask the service over IPC and
 * cache the answer. Server getters return futures that are completed when fetched values are
 * pushed in through UpdatedValueConsumers. A single scheduled executor in AsyncWorkManager runs a
 * ParamsFetcher that coalesces fetch requests and a StorageCacheWriter that coalesces writes of
 * the memory state back to storage, while internal params read at construction tune OTA use, log
 * sampling, debug mode and the notification transport.
 */
package com.lorletix.deviceconfigclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.os.Trace;

import androidx.annotation.GuardedBy;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.facebook.common.build.BuildConstants;
import com.facebook.common.build.config.BuildConfig;
import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.mobileconfig.factory.MobileConfigOptions;
import com.facebook.mobileconfig.factory.MobileConfigValueSource;
import com.facebook.mobileconfig.metadata.ParamsMapEntry;
import com.facebook.mobileconfigservice.client.base.MobileConfigBaseClient;
import com.facebook.mobileconfigservice.serviceconstants.MobileConfigDebugCommands;
import com.lorletix.deviceconfigclient.debug.cache.DebugCache;
import com.lorletix.deviceconfigclient.debug.cache.NoopDebugCache;
import com.lorletix.deviceconfigclient.ota.DeviceConfigNoopOtaHelper;
import com.lorletix.deviceconfigclient.ota.IDeviceConfigOtaHelper;
import com.lorletix.deviceconfigclient.shared.Constants;
import com.lorletix.deviceconfigclient.shared.SystemProperties;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;
import com.lorletix.deviceconfigclient.shared.logging.ValueType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

@TargetApi(Build.VERSION_CODES.N)
@Nullsafe(Nullsafe.Mode.LOCAL)
public class DeviceConfigClient {

    /**
     * Seconds the shutdown runnable waits after shutdown() for queued work to drain; if the
     * executor is still running it calls shutdownNow() and waits up to the force timeout below, so
     * the worst case is 60 + 30 = 90 seconds before the failure is logged.
     */
    private static final int ASYNC_WORKER_SHUTDOWN_TIMEOUT_SECONDS = 60;
    private static final int ASYNC_WORKER_FORCE_SHUTDOWN_TIMEOUT_SECONDS = 30;

    private static final String TAG = "DeviceConfigClient";
    /**
     * Sent to the service as the session_info_decorator_client_version entry and also passed as
     * the version whenever the memory state is written to the storage cache.
     */
    private static final int CLIENT_VERSION = 1;

    /**
     * System property that Configuration reads to choose the service package; when the property is
     * unset, DEFAULT_SERVICE_PACKAGE is used.
     */
    private static final String SYSPROP_SERVICE_PACKAGE = "persist.ovr.deviceconfig.svc";
    private static final String DEFAULT_SERVICE_PACKAGE = "com.lorletix.horizon";
    /**
     * Counts instances built by the self-wiring constructor that have not yet been shut down;
     * isInUse() only checks it against zero. The constructor that takes injected collaborators
     * leaves it untouched.
     */
    private static final AtomicInteger sInUse = new AtomicInteger();

    static final String NEW_API_USE_WARNING =
        "We're in the process of introducing this API to our system. You should only use this API if you've spoken directly to the MDC team.";

    protected final Context mAppContext;

    private final APIPicker mMobileConfigServiceAPIPicker;
    private final MobileConfigBaseClient mMobileConfigClient;
    private final DeviceConfigClientDebugHelper mDeviceConfigClientDebugHelper;
    private final SubscribeHandler mSubscribeHandler;
    /**
     * Names that isParamValid has already reported as unknown, so each unknown name is logged once
     * per instance; shutdown() clears it, after which the same names would be logged again.
     */
    private final Set<String> mUnknownParams = ConcurrentHashMap.newKeySet();
    /**
     * Single lock guarding all four maps of waiting server futures; getServerValue adds under it
     * and updateIncompleteGetServerRequests drains under it.
     */
    private final Object mIncompleteGetServerRequestsLocker = new Object();
    /**
     * Param name to futures from getServerBoolean that the memory state could not satisfy, in
     * request order; entries are removed once their list empties.
     */
    private final Map<String, LinkedList<MDCFuture<Boolean>>> mIncompleteGetServerBooleans = new HashMap<>();
    private final Map<String, LinkedList<MDCFuture<Double>>> mIncompleteGetServerDoubles = new HashMap<>();
    private final Map<String, LinkedList<MDCFuture<Long>>> mIncompleteGetServerLongs = new HashMap<>();
    private final Map<String, LinkedList<MDCFuture<String>>> mIncompleteGetServerStrings = new HashMap<>();
    /**
     * Key/value pairs passed with every service get and every config fetch; in the shown code it
     * is written only during construction, before the SubscribeHandler receives it.
     */
    private final Map<String, String> mSessionInfo = new HashMap<>();

    /**
     * Set by the first full storage cache update and used only to log whether a signal is the
     * first one; shutdown() resets it.
     */
    private final AtomicBoolean mFullStorageCacheUpdateComplete = new AtomicBoolean(false);

    /**
     * Handed to the SubscribeHandler, which is the only code shown that can complete these
     * futures.
     */
    private final CompletableFuture<Void> mSubscribeSuccessFuture;
    private final CompletableFuture<Void> mServiceConnectedFuture;

    private final MDCTypes mMDCTypes;
    private final AsyncWorkManager mAsyncWorkManager;
    private final ExposureHandler mExposureHandler;
    private final ParamFetcher mParamFetcher;
    private final ParamsMap mParamsMap;

    /**
     * Either injected or computed by setOTASettings; the self-wiring constructor computes it
     * before building the SubscribeHandler, which receives the value at that point.
     */
    private boolean mUseOta;
    /**
     * Every value the getters return passes through putAndReturn on this cache, so swapping in a
     * real cache through setDebugCache starts recording from the next get; the no-op default
     * records nothing.
     */
    private DebugCache mDebugCache;
    /**
     * Not final because shutdown() replaces it with a new pending future; anyone still holding the
     * old future keeps whatever state it had.
     */
    private CompletableFuture<Boolean> mFullStorageCacheUpdateSignal;
    /**
     * Chooses what getDeviceValue waits for before asking the service: true means a service
     * connection is enough, false means a successful subscribe is required. Read once at
     * construction.
     */
    private boolean mShouldGetDeviceAPIWaitOnlyForServiceConnection;
    /**
     * Not final because initMemoryState and debugOnlyClearMemoryCache replace it; the getters
     * fetch suppliers and updaters from this field on each call, so a replacement is seen by the
     * next get.
     */
    private ConfigMemoryState mMemoryState;

    /**
     * Wires an instance from ready-made collaborators: no params map loading, no internal param
     * reads, no scheduled work and no change to sInUse. Only the debug helper is built here, from
     * the given memory state.
     */
    DeviceConfigClient(
        Context appContext,
        MobileConfigBaseClient mobileConfigClient,
        SubscribeHandler subscribeHandler,
        APIPicker apiPicker,
        ConfigMemoryState memoryState,
        boolean useOta,
        ParamsMap paramsMap,
        ParamFetcher paramFetcher,
        AsyncWorkManager asyncWorkManager,
        ExposureHandler exposureHandler,
        MDCTypes mdcTypes,
        CompletableFuture<Void> subscribeSuccessFuture,
        CompletableFuture<Void> serviceConnectedFuture) {
        mShouldGetDeviceAPIWaitOnlyForServiceConnection = false;
        mDebugCache = new NoopDebugCache();
        mFullStorageCacheUpdateSignal = new CompletableFuture<>();

        mAppContext = appContext;
        mMobileConfigClient = mobileConfigClient;
        mDeviceConfigClientDebugHelper = new DeviceConfigClientDebugHelper(appContext, memoryState);
        mSubscribeHandler = subscribeHandler;
        mMobileConfigServiceAPIPicker = apiPicker;
        mMemoryState = memoryState;
        mUseOta = useOta;
        mParamsMap = paramsMap;
        mParamFetcher = paramFetcher;
        mAsyncWorkManager = asyncWorkManager;
        mExposureHandler = exposureHandler;
        mMDCTypes = mdcTypes;
        mSubscribeSuccessFuture = subscribeSuccessFuture;
        mServiceConnectedFuture = serviceConnectedFuture;
    }

    /**
     * Builds every collaborator in dependency order: params map, memory state from the storage
     * cache, debug helper, type table, ParamFetcher, work manager and exposure handler, then
     * internal settings, then the SubscribeHandler. The WithoutFreezing helpers read mMemoryState
     * and mParamsMap, so no internal param can be read before initMemoryState has run.
     */
    DeviceConfigClient(
        Context context,
        Configuration configuration,
        @Nullable MobileConfigBaseClient mobileConfigClient,
        IDeviceConfigOtaHelper otaHelper) {
        mShouldGetDeviceAPIWaitOnlyForServiceConnection = false;
        mDebugCache = new NoopDebugCache();
        mFullStorageCacheUpdateSignal = new CompletableFuture<>();

        BLog.d(TAG, "Start to initialize DeviceConfigClient Instance.");
        Trace.beginSection("DeviceConfigClient.init");
        final long constructorStartTimeMs = DeviceConfigClientUtil.getTimeInMillis();
        mAppContext = DeviceConfigClientUtil.getApplicationContextPreservingStorage(context);
        // Counted as in use from here on; shutdown() decrements the counter.
        sInUse.incrementAndGet();
        DeviceConfigTelemetryLogger.setProcessName(DeviceConfigClientUtil.getProcessName());

        final String mobileConfigServicePackage = configuration.getMobileConfigServicePackage();
        // The callable reads internal params through mMemoryState, which is assigned only by
        // initMemoryState further down, so the picker's results are only meaningful once it calls
        // the callable after that point.
        mMobileConfigServiceAPIPicker = StaticUtilWrapper.createAPIPicker(mAppContext, mobileConfigServicePackage, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return getShouldUseNoParamsMapSubscribe();
            }
        });

        // A null client means the instance talks to the service through its own
        // MrMobileConfigClient bound to the configured package.
        mMobileConfigClient = mobileConfigClient != null
            ? mobileConfigClient
            : new MrMobileConfigClient(mobileConfigServicePackage, mAppContext);
        mSessionInfo.put("session_info_decorator_client_version", Integer.toString(CLIENT_VERSION));
        mSessionInfo.put("session_info_app_native_version", BuildConfig.VERSION_NAME);
        // The OTA version entry is added only when the helper reports an OTA update, so the
        // service sees it only for apps running one.
        if (otaHelper.hasOtaUpdate(mAppContext)) {
            mSessionInfo.put("session_info_app_ota_version", Integer.toString(otaHelper.getOtaVersion(mAppContext)));
        }

        Trace.beginSection("DeviceConfigClient.loadParamsMap");
        // Everything after this point reads the loaded params map: the memory state is built from
        // it and every default lookup goes through it.
        mParamsMap = ParamsMapLoader.loadParamsMap(mAppContext, mMobileConfigClient, otaHelper);
        Trace.endSection();

        // Must follow loading the params map, because the memory state is created from the storage
        // cache together with that map.
        initMemoryState();
        BLog.d(TAG, "Successfully created the MemoryState from the StorageCache.");

        mDeviceConfigClientDebugHelper = new DeviceConfigClientDebugHelper(mAppContext, mMemoryState);

        // Each consumer routes a value fetched for one param to the waiting futures of the
        // matching type; ParamFetcher receives these consumers and calls them as fetched values
        // arrive, which is how getServer* futures get completed after construction.
        UpdatedValueConsumers updatedValueConsumers = new UpdatedValueConsumers(
            (paramName, v, isSessionless) -> updateIncompleteGetServerRequests(paramName, v, isSessionless, mIncompleteGetServerBooleans),
            (paramName, v, isSessionless) -> updateIncompleteGetServerRequests(paramName, v, isSessionless, mIncompleteGetServerDoubles),
            (paramName, v, isSessionless) -> updateIncompleteGetServerRequests(paramName, v, isSessionless, mIncompleteGetServerLongs),
            (paramName, v, isSessionless) -> updateIncompleteGetServerRequests(paramName, v, isSessionless, mIncompleteGetServerStrings)
        );

        // MobileConfig param types: 1 = boolean, 2 = long, 3 = string, 4 = double
        mMDCTypes = new MDCTypes(
            new TypeInfo<>(ValueType.BOOLEAN, ValueType.DEVICE_BOOLEAN, ValueType.ONTHEFLY_BOOLEAN, ValueType.LATEST_BOOLEAN, 1, ParamsMap.DEFAULT_BOOLEAN,
                param -> mParamsMap.getBooleanDefault(param, mAppContext),
                (param, options) -> {
                    // The schema default is passed to the service along with mSessionInfo, so the
                    // client can fall back to the schema default when the service has no value for
                    // the param.
                    Boolean defaultValue = mParamsMap.getBooleanDefault(param, mAppContext);
                    return mMobileConfigClient.getBooleanWithOptions(param, defaultValue, options, mSessionInfo);
                }),
            new TypeInfo<>(ValueType.DOUBLE, ValueType.DEVICE_DOUBLE, ValueType.ONTHEFLY_DOUBLE, ValueType.LATEST_DOUBLE, 4, ParamsMap.DEFAULT_DOUBLE,
                param -> mParamsMap.getDoubleDefault(param, mAppContext),
                (param, options) -> {
                    Double defaultValue = mParamsMap.getDoubleDefault(param, mAppContext);
                    return mMobileConfigClient.getDoubleWithOptions(param, defaultValue, options, mSessionInfo);
                }),
            new TypeInfo<>(ValueType.LONG, ValueType.DEVICE_LONG, ValueType.ONTHEFLY_LONG, ValueType.LATEST_LONG, 2, ParamsMap.DEFAULT_LONG,
                param -> mParamsMap.getLongDefault(param, mAppContext),
                (param, options) -> {
                    Long defaultValue = mParamsMap.getLongDefault(param, mAppContext);
                    return mMobileConfigClient.getLongWithOptions(param, defaultValue, options, mSessionInfo);
                }),
            new TypeInfo<>(ValueType.STRING, ValueType.DEVICE_STRING, ValueType.ONTHEFLY_STRING, ValueType.LATEST_STRING, 3, "",
                param -> mParamsMap.getStringDefault(param, mAppContext),
                (param, options) -> {
                    String defaultValue = mParamsMap.getStringDefault(param, mAppContext);
                    return mMobileConfigClient.getStringWithOptions(param, defaultValue, options, mSessionInfo);
                }));

        // ParamFetcher writes fetched values into the same memory state the getters read, and
        // pushes them to the waiting futures through the consumers above.
        mParamFetcher = new ParamFetcher(mAppContext, mMemoryState, mParamsMap, updatedValueConsumers);

        mAsyncWorkManager = new AsyncWorkManager();
        // Exposures are sent to the service from the work manager; whether several exposures may
        // be logged is decided once, from the API picker.
        mExposureHandler = new ExposureHandler(mAppContext, mMobileConfigClient, mAsyncWorkManager, mParamsMap,  mMobileConfigServiceAPIPicker.canLogMultipleExposures());

        // Must run before the SubscribeHandler is built, because setOTASettings computes the
        // mUseOta value that the handler is given.
        setInternalConfigParams();

        boolean useAIDLForConfigChanges;
        // AIDL callbacks are used only when the service supports them and the internal params
        // allow this package; either check failing falls back to a ContentObserver.
        if (mMobileConfigServiceAPIPicker.serviceSupportsAIDLChangeCallback() && getShouldUseAIDLForConfigChangeNotifications(mAppContext)) {
            BLog.d(TAG, "Using AIDL for config change notifications");
            useAIDLForConfigChanges = true;
            mSessionInfo.put("session_info_use_aidl_for_config_change_notification", "true");
        } else {
            BLog.d(TAG, "Using ContentObserver for config change notifications");
            useAIDLForConfigChanges = false;
        }

        // Created here and completed by the SubscribeHandler; getDeviceValue consults the
        // subscription state it reports.
        mSubscribeSuccessFuture = new CompletableFuture<>();
        mServiceConnectedFuture = new CompletableFuture<>();
        mSubscribeHandler = new SubscribeHandler(
            mAppContext, mMobileConfigClient,
            mParamsMap, mSessionInfo,
            mAsyncWorkManager,
            mMobileConfigServiceAPIPicker, otaHelper,
            mUseOta, useAIDLForConfigChanges,
            mSubscribeSuccessFuture,
            mServiceConnectedFuture
        );
        // The handler's main callback is registered on the memory state before any measurement or
        // check is scheduled on the shared executor.
        mMemoryState.setMainDeviceConfigCallback(mSubscribeHandler.getMainCallback());
        MemoryObserver.scheduleMeasurement(mAppContext, mAsyncWorkManager, mMemoryState);
        // Both optional checks are gated by internal booleans read without freezing, so turning
        // them off only takes effect in instances created afterwards.
        if (getBooleanWithoutFreezing(InternalParam.SHOULD_RUN_MDCC_NEEDLE_CHECK.getParamName())) {
            NeedleCheck.schedule(mAppContext, mAsyncWorkManager, this);
        }
        if (getBooleanWithoutFreezing(InternalParam.SHOULD_SCHEDULE_CHANGE_SAFETY_TEST_PARAM.getParamName())) {
            ChangeSafetyTestLogging.schedule(mAppContext, mAsyncWorkManager, this);
        }
        // Read once; later changes to this internal param do not affect this instance.
        mShouldGetDeviceAPIWaitOnlyForServiceConnection = getBooleanWithoutFreezing(InternalParam.SHOULD_GET_DEVICE_API_WAIT_ONLY_FOR_SERVICE_CONNECTION_PARAM.getParamName());

        logInternalParamsSnapshot();

        final long constructorEndTimeMs = DeviceConfigClientUtil.getTimeInMillis();
        // Reports construction time in milliseconds, the memory state source version, the chosen
        // transport, the device-get wait mode and the params map sizes.
        DeviceConfigTelemetryLogger.logClientInstanceCreated(mAppContext, constructorEndTimeMs - constructorStartTimeMs, mMemoryState.getMemoryStateSourceVersion().toString(), useAIDLForConfigChanges ? "aidl" : "ContentObserver", mShouldGetDeviceAPIWaitOnlyForServiceConnection ? "service_connection" : "subscribe_success", mParamsMap.getConfigNames().size(), mParamsMap.size(), mParamsMap.hasAddedParamsMap());
        BLog.d(TAG, "Initialized DeviceConfigClient Instance");
        Trace.endSection();
    }

    @VisibleForTesting
    CompletableFuture<Void> getServiceConnectedFuture_FOR_TESTS() {
        return mServiceConnectedFuture;
    }

    /**
     * True while at least one self-wired instance has not been shut down.
     */
    public static boolean isInUse() {
        return sInUse.get() != 0;
    }

    /**
     * Looks up the service package chosen by Configuration, from the system property or the
     * default; returns true only when PackageManager resolves it. A missing package is logged at
     * debug level, and a null PackageManager yields false without logging.
     */
    static boolean isDefaultServiceAvailable(Context context) {
        final String serviceName = (new Configuration()).getMobileConfigServicePackage();

        try {
            final PackageManager pm = context.getPackageManager();

            if (pm != null) {
                final PackageInfo pi = pm.getPackageInfo(serviceName, 0);
                return pi != null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            BLog.d(TAG, e, "Default service package not found: %s", serviceName);
        }

        return false;
    }

    /**
     * Returns a future in one of three states: already failed for an invalid param, already
     * completed when the memory state holds a value the future accepts, or pending under the param
     * name until updateIncompleteGetServerRequests offers a fetched value. Exceptions never
     * propagate; they are logged and turned into a failed future.
     */
    private <T> MDCFuture<T> getServerValue(TypeInfo<T> typeInfo, String paramName, MDCGetPolicy getPolicy,
                                            MemoryStateValueSupplier<T> memoryStateValueSupplier,
                                            Map<String, LinkedList<MDCFuture<T>>> incompleteGetServerRequests) {
        long getStartTimeMs = DeviceConfigClientUtil.getTimeInMillis();
        long getStartTimeMicros = DeviceConfigClientUtil.getTimeInMicros();
        try {
            CompletableFuture<T> completableFuture = new CompletableFuture<>();
            MDCFuture<T> mdcFuture = new MDCFuture<>(
                typeInfo, typeInfo.getLatestValueType(), paramName, completableFuture, getPolicy,
                mExposureHandler, mDebugCache, mAppContext, getStartTimeMs, getStartTimeMicros
            );
            // Invalid params fail the future with IllegalArgumentException rather than falling
            // back to a default, unlike the synchronous getters.
            if (!isParamValid(paramName, typeInfo.getMobileConfigParamType())) {
                completableFuture.completeExceptionally(new IllegalArgumentException("Invalid input param."));
                return mdcFuture;
            }
            ValueInfo<T> memoryStateValueInfo = memoryStateValueSupplier.getValueInfo(paramName);
            // tryComplete can decline the stored value depending on the future's get policy; a
            // declined value falls through and the future waits for a fetched one.
            if (memoryStateValueInfo != null && mdcFuture.tryComplete(memoryStateValueInfo)) {
                return mdcFuture;
            }
            // Taken so that adding to a list cannot interleave with
            // updateIncompleteGetServerRequests draining or removing the same list.
            synchronized (mIncompleteGetServerRequestsLocker) {
                LinkedList<MDCFuture<T>> subscribers = incompleteGetServerRequests.get(paramName);
                if (subscribers == null) {
                    subscribers = new LinkedList<>();
                    incompleteGetServerRequests.put(paramName, subscribers);
                }
                // Appended at the tail, so waiting futures are offered values in request order.
                subscribers.addLast(mdcFuture);
            }
            return mdcFuture;
        } catch (Exception e) {
            DeviceConfigTelemetryLogger.logGetValueFailure(mAppContext, typeInfo.getLatestValueType(), paramName, e);
            CompletableFuture<T> failedFuture = new CompletableFuture<>();
            failedFuture.completeExceptionally(e);
            return new MDCFuture<>(
                typeInfo, typeInfo.getLatestValueType(), paramName, failedFuture, getPolicy, mExposureHandler,
                mDebugCache, mAppContext, getStartTimeMs, getStartTimeMicros
            );
        }
    }

    /**
     * The typed server getters differ only in the TypeInfo, memory-state supplier and
     * waiting-futures map they pass.
     */
    public MDCFuture<Boolean> getServerBoolean(String paramName, MDCGetPolicy getPolicy) {
        return getServerValue(mMDCTypes.getBooleanInfo(), paramName, getPolicy, mMemoryState.getBooleanValueSupplier(), mIncompleteGetServerBooleans);
    }

    public MDCFuture<Double> getServerDouble(String paramName, MDCGetPolicy getPolicy) {
        return getServerValue(mMDCTypes.getDoubleInfo(), paramName, getPolicy, mMemoryState.getDoubleValueSupplier(), mIncompleteGetServerDoubles);
    }

    public MDCFuture<Long> getServerLong(String paramName, MDCGetPolicy getPolicy) {
        return getServerValue(mMDCTypes.getLongInfo(), paramName, getPolicy, mMemoryState.getLongValueSupplier(), mIncompleteGetServerLongs);
    }

    public MDCFuture<String> getServerString(String paramName, MDCGetPolicy getPolicy) {
        return getServerValue(mMDCTypes.getStringInfo(), paramName, getPolicy, mMemoryState.getStringValueSupplier(), mIncompleteGetServerStrings);
    }

    /**
     * Sends an exposure with no value and no value type, for callers that read with a
     * WithoutExposure getter and log once the value is actually used.
     */
    public void logExposureAsync(String paramName, String exposureLoggingId) {
        mExposureHandler.sendExposureToService(paramName, exposureLoggingId, null, null);
    }

    /**
     * Each call builds a new wrapper bound to this client and the given executors.
     */
    public DeviceConfigClientAsyncMethods getAsyncMethods(Executor executor, Executor callbackExecutor) {
        return new DeviceConfigClientAsyncMethods(this, executor, callbackExecutor);
    }

    /**
     * Uses the default Configuration and the no-op OTA helper, so no OTA version is added to the
     * session info.
     */
    DeviceConfigClient(Context context, MobileConfigBaseClient mobileConfigClient) {
        this(context, new Configuration(), mobileConfigClient, DeviceConfigNoopOtaHelper.INSTANCE);
    }

    DeviceConfigClient(Context context, MobileConfigBaseClient mobileConfigClient, IDeviceConfigOtaHelper otaHelper) {
        this(context, new Configuration(), mobileConfigClient, otaHelper);
    }

    /**
     * Passes a null client, so the main constructor builds its own MrMobileConfigClient.
     */
    DeviceConfigClient(Context context, IDeviceConfigOtaHelper otaHelper) {
        this(context, new Configuration(), null, otaHelper);
    }

    /**
     * Builds an already-completed boolean future with zero start times and a fixed 1000 ms policy;
     * nothing is read from the memory state or the service.
     */
    MDCFuture<Boolean> getTestMDCFuture(Context context, String paramName, boolean testValue) {
        return new MDCFuture<>(mMDCTypes.getBooleanInfo(), mMDCTypes.getBooleanInfo().getLatestValueType(), paramName, CompletableFuture.completedFuture(testValue), MDCGetPolicy.withTimeout(MDCGetPolicy.Mode.ANY_SERVER_VALUE_OK, 1000) /* fake timeout*/, mExposureHandler, mDebugCache, context, 0, 0 /* time start */);
    }

    /**
     * A signal which is used to signal completion of writing the entire mParamsMap (all stored params)
     * to the storage cache.
     */
    public CompletableFuture<Boolean> getFullStorageCacheUpdateSignal() {
        return mFullStorageCacheUpdateSignal;
    }

    @VisibleForTesting
    void reinitMemoryState_FOR_TESTS() {
        initMemoryState();
    }

    /**
     * Replaces the memory state with one rebuilt from the storage cache and the current params
     * map; callers re-fetch suppliers from the field, so they see the new instance on their next
     * get.
     */
    private void initMemoryState() {
        Trace.beginSection("DeviceConfigClient.initMemoryState");
        mMemoryState = ConfigStorageAdapter.createMemoryStateFromStorageCache(mAppContext, mParamsMap);
        Trace.endSection();
    }

    @VisibleForTesting
    public void enableAutoFetch(boolean enabled) {
        mSubscribeHandler.enableAutoFetch(enabled);
    }

    @VisibleForTesting
    SubscribeHandler.ChangeListener getChangeListener() {
        return mSubscribeHandler.getChangeListener();
    }

    public Set<String> getParamNamesFromSchema() {
        return mParamsMap.getParamNames();
    }

    public Set<String> getConfigNamesFromSchema() {
        return mParamsMap.getConfigNames();
    }

    public Set<String> getParamNamesFromConfig(String configName) {
        return mParamsMap.getParamNamesFromConfig(configName);
    }

    public boolean hasParamName(String paramName) {
        return mParamsMap.hasParamName(paramName);
    }

    public ParamType getParamType(String paramName) {
        return mParamsMap.getParamType(paramName);
    }

    /**
     * Shut down the client instance.
     */
    public void shutdown() {
        // Stops the worker executor and the service client first, then clears the params map,
        // unknown-param set and memory state, and resets the subscribe handler.
        mAsyncWorkManager.shutdown();
        mMobileConfigClient.shutdown();
        mParamsMap.clear();
        mUnknownParams.clear();
        mMemoryState.clear();
        mSubscribeHandler.reset();

        mFullStorageCacheUpdateComplete.set(false);
        // A fresh pending signal replaces the old one, so a later full fetch completes the new
        // future rather than the old one.
        mFullStorageCacheUpdateSignal = new CompletableFuture<>();

        // An extra shutdown() only logs an error; the counter is left negative, and isInUse() then
        // reports true because it only compares against zero.
        if (sInUse.decrementAndGet() < 0) {
            BLog.e(TAG, "Called shutdown() too many times");
        }

        DeviceConfigTelemetryLogger.logClientInstanceShutDown(mAppContext);

    }

    public boolean hasSuccessfullySubscribed() {
        return mSubscribeHandler.hasSuccessfullySubscribed();
    }

    boolean hasSuccessfullyConnected() {
        return mSubscribeHandler.hasSuccessfullyConnected();
    }

    public SubscribeStatus getSubscribeStatus() {
        return mSubscribeHandler.getSubscribeStatus();
    }

    /**
     * Run the given runnable once a subscribe is completed.
     */
    void runOnceSubscribeCompleted(final Runnable runnable) {
        mSubscribeHandler.runOnceSubscribeCompleted(runnable);
    }

    /**
     * Subscribes without a callback; change notifications still update this client's state through
     * the handler.
     */
    public boolean subscribe() {
        return subscribe(null);
    }

    /**
     * Subscribe to config change notifications. This method should
     * generally be called before doing any get calls (i.e. getBoolean, getDouble, etc).
     */
    public boolean subscribe(@Nullable DeviceConfigCallback configCallback) {
        // The trace section is closed in finally so a throwing subscribe does not leave it open.
        try {
            Trace.beginSection("DeviceConfigClient.subscribe");
            return mSubscribeHandler.subscribe(configCallback);
        } finally {
            Trace.endSection();
        }
    }

    /**
     * The callback is destroyed before it is removed from the handler.
     */
    public void removeCallback(DeviceConfigCallback callback) {
        // Release any resources used by the callback before removing it.
        callback.destroy();

        mSubscribeHandler.removeCallback(callback);
    }

    /**
     * Process-scoped read. An invalid param yields the TypeInfo's type default tagged
     * DEFAULT_VALUE and no logging id. A memory-state miss writes the schema default through the
     * updater and logs a new value if that produced an entry. A hit returns the stored value with
     * its logging id, logging a new value the first time a non-default value is returned. Any
     * exception is logged, and the schema default is written and returned.
     */
    @VisibleForTesting
    <T> Value<T> getValue(
            TypeInfo<T> typeInfo, String paramName,
            MemoryStateValueSupplier<T> memoryStateValueSupplier,
            MemoryStateValueUpdater<T> memoryStateValueUpdater,
            boolean shouldLogExposure) {

        long getStartTimeMs = DeviceConfigClientUtil.getTimeInMillis();
        long getStartTimeMicros = DeviceConfigClientUtil.getTimeInMicros();
        try {
            if (!isParamValid(paramName, typeInfo.getMobileConfigParamType())) {
                T defaultValue= typeInfo.getTypeDefault();
                return new Value<>(putInDebugCacheAndReturn(paramName, defaultValue, Source.DEFAULT_VALUE.name()), null);
            }
            // ANY accepts entries from any source; when shouldLogExposure is true,
            // getFromMemoryState sends an exposure for non-default entries before returning them.
            ValueInfo<T> memoryStateValueInfo = getFromMemoryState(memoryStateValueSupplier, paramName, MemoryStateValueSourceType.ANY, shouldLogExposure, typeInfo.getProcessValueType());
            if (memoryStateValueInfo == null) {
                T defaultValue = freezeAndGetDefaultValue(typeInfo, paramName, getStartTimeMs, getStartTimeMicros, ValueScope.PROCESS_SCOPED, memoryStateValueUpdater);
                // Re-read after writing the default so the telemetry reports exactly what the
                // memory state now holds.
                ValueInfo<T> frozenValueInfo = memoryStateValueSupplier.getValueInfo(paramName);
                if (frozenValueInfo != null) {
                    ClientTelemetryHelper.logGetNewValue(
                        mAppContext,
                        typeInfo.getProcessValueType(),
                        paramName,
                        frozenValueInfo.getPairToReturn(),
                        frozenValueInfo.isSessionless(),
                        DeviceConfigClientUtil.getTimeInMillis() - getStartTimeMs,
                        DeviceConfigClientUtil.getTimeInMicros() - getStartTimeMicros);
                }
                return new Value<>(defaultValue, null);
            }

            // Must be read before getValueAndSetReturned marks the entry as returned; otherwise
            // the new-value telemetry below would never fire.
            boolean wasValueReturned = memoryStateValueInfo.wasValueReturned();
            T value = memoryStateValueInfo.getValueAndSetReturned();
            String loggingId = memoryStateValueInfo.getLoggingId();
            String source = memoryStateValueInfo.getSource();

            // Default entries are returned without new-value telemetry; finding one that was never
            // returned is reported as an internal param error.
            if (memoryStateValueInfo.isDefaultValue()) {
                if (!wasValueReturned) {
                    DeviceConfigTelemetryLogger.logInternalParamError(
                        mAppContext, "Unreturned default value found in memory state", paramName);
                }
                return new Value<>(putInDebugCacheAndReturn(paramName, value, source), loggingId);
            }

            // Values that arrived through an on-the-fly update are logged with the on-the-fly
            // value type; all others use the process value type.
            ValueType valueType = memoryStateValueInfo.isValueFromOnTheFlyUpdate() ? typeInfo.getOnTheFlyValueType() : typeInfo.getProcessValueType();
            if (!wasValueReturned) {
                ClientTelemetryHelper.logGetNewValue(
                    mAppContext,
                    valueType,
                    paramName,
                    memoryStateValueInfo.getPairToReturn(),
                    memoryStateValueInfo.isSessionless(),
                    DeviceConfigClientUtil.getTimeInMillis() - getStartTimeMs,
                    DeviceConfigClientUtil.getTimeInMicros() - getStartTimeMicros);
            }
            return new Value<>(putInDebugCacheAndReturn(paramName, value, source), loggingId);
        } catch (Exception e) {
            DeviceConfigTelemetryLogger.logGetValueFailure(mAppContext, typeInfo.getProcessValueType(), paramName, e);
        }
        return new Value<>(
            freezeAndGetDefaultValue(typeInfo, paramName, getStartTimeMs, getStartTimeMicros, ValueScope.PROCESS_SCOPED, memoryStateValueUpdater),
            null);
    }

    /**
     * Logs exposure and unboxes; because getValue always returns a Value built from a memory-state
     * value or a default, the result is what getValue chose.
     */
    public boolean getBoolean(String paramName) {
        TypeInfo<Boolean> booleanFunctions = mMDCTypes.getBooleanInfo();
        MemoryStateValueSupplier<Boolean> booleanValueSupplier = mMemoryState.getBooleanValueSupplier();
        MemoryStateValueUpdater<Boolean> booleanValueUpdater = mMemoryState.getBooleanValueUpdater();
        return getValue(booleanFunctions, paramName, booleanValueSupplier, booleanValueUpdater, true).getValue();
    }

    public double getDouble(String paramName) {
        TypeInfo<Double> doubleFunctions = mMDCTypes.getDoubleInfo();
        MemoryStateValueSupplier<Double> doubleValueSupplier = mMemoryState.getDoubleValueSupplier();
        MemoryStateValueUpdater<Double> doubleValueUpdater = mMemoryState.getDoubleValueUpdater();
        return getValue(doubleFunctions, paramName, doubleValueSupplier, doubleValueUpdater, true).getValue();
    }

    public long getLong(String paramName) {
        TypeInfo<Long> longFunctions = mMDCTypes.getLongInfo();
        MemoryStateValueSupplier<Long> longValueSupplier = mMemoryState.getLongValueSupplier();
        MemoryStateValueUpdater<Long> longValueUpdater = mMemoryState.getLongValueUpdater();
        return getValue(longFunctions, paramName, longValueSupplier, longValueUpdater, true).getValue();
    }

    public String getString(String paramName) {
        TypeInfo<String> stringFunctions = mMDCTypes.getStringInfo();
        MemoryStateValueSupplier<String> stringValueSupplier = mMemoryState.getStringValueSupplier();
        MemoryStateValueUpdater<String> stringValueUpdater = mMemoryState.getStringValueUpdater();
        return getValue(stringFunctions, paramName, stringValueSupplier, stringValueUpdater, true).getValue();
    }

    /**
     * Skips exposure logging and returns the logging id, so the caller can later log exposure
     * through logExposureAsync when the value is used.
     */
    public Value<Boolean> getBooleanWithoutExposure(String paramName) {
        TypeInfo<Boolean> booleanFunctions = mMDCTypes.getBooleanInfo();
        MemoryStateValueSupplier<Boolean> booleanValueSupplier = mMemoryState.getBooleanValueSupplier();
        MemoryStateValueUpdater<Boolean> booleanValueUpdater = mMemoryState.getBooleanValueUpdater();
        return getValue(booleanFunctions, paramName, booleanValueSupplier, booleanValueUpdater, false);
    }

    public Value<Double> getDoubleWithoutExposure(String paramName) {
        TypeInfo<Double> doubleFunctions = mMDCTypes.getDoubleInfo();
        MemoryStateValueSupplier<Double> doubleValueSupplier = mMemoryState.getDoubleValueSupplier();
        MemoryStateValueUpdater<Double> doubleValueUpdater = mMemoryState.getDoubleValueUpdater();
        return getValue(doubleFunctions, paramName, doubleValueSupplier, doubleValueUpdater, false);
    }

    public Value<Long> getLongWithoutExposure(String paramName) {
        TypeInfo<Long> longFunctions = mMDCTypes.getLongInfo();
        MemoryStateValueSupplier<Long> longValueSupplier = mMemoryState.getLongValueSupplier();
        MemoryStateValueUpdater<Long> longValueUpdater = mMemoryState.getLongValueUpdater();
        return getValue(longFunctions, paramName, longValueSupplier, longValueUpdater, false);
    }

    public Value<String> getStringWithoutExposure(String paramName) {
        TypeInfo<String> stringFunctions = mMDCTypes.getStringInfo();
        MemoryStateValueSupplier<String> stringValueSupplier = mMemoryState.getStringValueSupplier();
        MemoryStateValueUpdater<String> stringValueUpdater = mMemoryState.getStringValueUpdater();
        return getValue(stringFunctions, paramName, stringValueSupplier, stringValueUpdater, false);
    }

    /**
     * Device-scoped read. Before the required connection or subscription exists it logs and falls
     * back to getValue with exposure. Otherwise it reuses a memory-state entry set from the
     * service, or asks the service synchronously, stores the answer and logs it. With no service
     * client, or on an exception, it writes and returns the schema default with device scope.
     */
    private <T> T getDeviceValue(TypeInfo<T> typeInfo, String paramName,
                                 MemoryStateValueSupplier<T> memoryStateValueSupplier,
                                 MemoryStateValueUpdater<T> memoryStateValueUpdater) {
        long getStartTimeMs = DeviceConfigClientUtil.getTimeInMillis();
        long getStartTimeMicros = DeviceConfigClientUtil.getTimeInMicros();
        try {
            // With the flag true only the connection is checked, and with it false only the
            // subscription; for example, flag false plus connected but not yet subscribed still
            // takes the local fallback.
            if ((mShouldGetDeviceAPIWaitOnlyForServiceConnection && !hasSuccessfullyConnected())
                || (!mShouldGetDeviceAPIWaitOnlyForServiceConnection && !hasSuccessfullySubscribed())) {
                String message = "Calling getDeviceValue(" + paramName + ") when not " + (mShouldGetDeviceAPIWaitOnlyForServiceConnection ? "connected" : "subscribed") + " to the service. "
                    + "Return value from local cache.";
                if (mShouldGetDeviceAPIWaitOnlyForServiceConnection) {
                    DeviceConfigTelemetryLogger.logServiceNotConnectedError(mAppContext, message, paramName);
                } else {
                    DeviceConfigTelemetryLogger.logNotSubscribedError(mAppContext, message, paramName);
                }
                // Not connected/subscribed yet: fall back to the locally cached value
                return getValue(typeInfo, paramName, memoryStateValueSupplier, memoryStateValueUpdater, true).getValue();
            }

            // Validity is checked only after the connection check, so an invalid param read before
            // subscription goes through getValue's own validity check instead.
            if (!isParamValid(paramName, typeInfo.getMobileConfigParamType())) {
                T defaultValue = typeInfo.getTypeDefault();
                return putInDebugCacheAndReturn(paramName, defaultValue, Source.DEFAULT_VALUE.name());
            }
            // getFromMemoryState returns default entries before it looks at the source, so a
            // previously written default is returned here without asking the service; non-default
            // entries must have been set from the service.
            ValueInfo<T> memoryStateValueInfo = getFromMemoryState(memoryStateValueSupplier, paramName, MemoryStateValueSourceType.SERVICE_CACHED, true, typeInfo.getDeviceValueType());
            if (memoryStateValueInfo != null) {
                // A service value that no caller has received yet is reported as an internal param
                // error, then returned and marked as returned.
                if (!memoryStateValueInfo.wasValueReturned()) {
                    DeviceConfigTelemetryLogger.logInternalParamError(
                        mAppContext, "Unreturned service cached value found in memory state", paramName);
                }
                T value = memoryStateValueInfo.getValueAndSetReturned();
                String source = memoryStateValueInfo.getSource();
                return putInDebugCacheAndReturn(paramName, value, source);
            }
            if (mMobileConfigClient == null) {
                return freezeAndGetDefaultValue(typeInfo, paramName, getStartTimeMs, getStartTimeMicros, ValueScope.DEVICE_SCOPED, memoryStateValueUpdater);
            }

            // requestForValueSource makes the service fill mValueSourceData, which is read right
            // after the call for the source string, server timestamp and value source.
            MobileConfigOptions options = new MobileConfigOptions().requestForValueSource();
            T value = typeInfo.getServiceValue(paramName, options);
            String source = DeviceConfigClientUtil.getValueSourceString(options.mValueSourceData.mValueSource.getSource());
            // Stores the service answer in the memory state; if that changes the state, a delayed
            // storage cache write is scheduled.
            updateMemoryStateValueDirectlyFromService(memoryStateValueUpdater, paramName, value, options.mValueSourceData.mServerEvaluationTimestamp, options.mValueSourceData.mValueSource);

            // Re-read so the IPC telemetry reports the entry as stored, including its returned
            // state.
            memoryStateValueInfo = memoryStateValueSupplier.getValueInfo(paramName);
            if (memoryStateValueInfo != null) {
                ClientTelemetryHelper.logGetNewValueForServiceIPC(
                    mAppContext,
                    typeInfo.getDeviceValueType(),
                    paramName,
                    memoryStateValueInfo,
                    DeviceConfigClientUtil.getTimeInMillis() - getStartTimeMs,
                    DeviceConfigClientUtil.getTimeInMicros() - getStartTimeMicros);
            }

            return putInDebugCacheAndReturn(paramName, value, source);
        } catch (Exception e) {
            DeviceConfigTelemetryLogger.logGetValueFailure(mAppContext, typeInfo.getDeviceValueType(), paramName, e);
        }

        return freezeAndGetDefaultValue(typeInfo, paramName, getStartTimeMs, getStartTimeMicros, ValueScope.DEVICE_SCOPED, memoryStateValueUpdater);
    }

    /**
     * May query the MDC service over IPC; avoid calling on time-sensitive threads.
     */
    public boolean getDeviceBoolean(String paramName) {
        // noteSlowCall reports to StrictMode so threads with custom slow-call detection enabled
        // flag this call.
        StrictMode.noteSlowCall("getDeviceBoolean can require IO and take a long time to respond to API calls");
        TypeInfo<Boolean> booleanTypeInfo = mMDCTypes.getBooleanInfo();
        MemoryStateValueSupplier<Boolean> booleanValueSupplier = mMemoryState.getBooleanValueSupplier();
        MemoryStateValueUpdater<Boolean> booleanValueUpdater = mMemoryState.getBooleanValueUpdater();
        return getDeviceValue(booleanTypeInfo, paramName, booleanValueSupplier, booleanValueUpdater);
    }
    /**
     * May query the MDC service over IPC; avoid calling on time-sensitive threads.
     */
    public double getDeviceDouble(String paramName) {
        StrictMode.noteSlowCall("getDeviceDouble can require IO and take a long time to respond to API calls");
        TypeInfo<Double> doubleTypeInfo = mMDCTypes.getDoubleInfo();
        MemoryStateValueSupplier<Double> doubleValueSupplier = mMemoryState.getDoubleValueSupplier();
        MemoryStateValueUpdater<Double> doubleValueUpdater = mMemoryState.getDoubleValueUpdater();
        return getDeviceValue(doubleTypeInfo, paramName, doubleValueSupplier, doubleValueUpdater);
    }
    /**
     * May query the MDC service over IPC; avoid calling on time-sensitive threads.
     */
    public long getDeviceLong(String paramName) {
        StrictMode.noteSlowCall("getDeviceLong can require IO and take a long time to respond to API calls");
        TypeInfo<Long> longTypeInfo = mMDCTypes.getLongInfo();
        MemoryStateValueSupplier<Long> longValueSupplier = mMemoryState.getLongValueSupplier();
        MemoryStateValueUpdater<Long> longValueUpdater = mMemoryState.getLongValueUpdater();
        return getDeviceValue(longTypeInfo, paramName, longValueSupplier, longValueUpdater);
    }
    /**
     * May query the MDC service over IPC; avoid calling on time-sensitive threads.
     */
    public String getDeviceString(String paramName) {
        StrictMode.noteSlowCall("getDeviceString can require IO and take a long time to respond to API calls");
        TypeInfo<String> stringTypeInfo = mMDCTypes.getStringInfo();
        MemoryStateValueSupplier<String> stringValueSupplier = mMemoryState.getStringValueSupplier();
        MemoryStateValueUpdater<String> stringValueUpdater = mMemoryState.getStringValueUpdater();
        return getDeviceValue(stringTypeInfo, paramName, stringValueSupplier, stringValueUpdater);
    }

    /**
     * Fetch values for a given set of configs and store them in storage/memory.
     */
    @VisibleForTesting
    void fetchConfigsAsync(Set<String> configNames) {
        try {
            BLog.d(TAG, "fetchConfigsAsync: configs (%d) = [%s]", configNames.size(), String.join(",", configNames));

            ParamsFetcher paramsFetcher = mAsyncWorkManager.getParamsFetcher();
            paramsFetcher.fetchConfigsAsync(configNames, ChangeNotificationSource.CONTENT_OBSERVER);
        } catch (Exception e) {
            DeviceConfigTelemetryLogger.logInternalError(mAppContext, e);
        }
    }

    /**
     * Fetch values for a given set of configs and store them in storage/memory.
     */
    @VisibleForTesting
    void fetchConfigsAsyncWithDelay(Set<String> configNames, long delayMillis) {
        try {
            BLog.d(TAG, "fetchConfigsAsyncWithDelay: delay (millis) = %d, configs (%d) = [%s]", delayMillis, configNames.size(), String.join(",", configNames));

            ParamsFetcher paramsFetcher = mAsyncWorkManager.getParamsFetcher();
            paramsFetcher.fetchConfigsAsync(configNames, delayMillis);
        } catch (Exception e) {
            DeviceConfigTelemetryLogger.logInternalError(mAppContext, e);
        }
    }

    /**
     * Write the MemoryState to the storage cache.
     */
    public void debugOnlyWriteMemoryCacheToStorage() {
        // Writes synchronously on the calling thread, outside the StorageCacheWriter's coalescing.
        ConfigStorageAdapter.writeMemoryStateToStorageCache(mAppContext, mMemoryState, CLIENT_VERSION);
    }

    /**
     * Clear the data for MemoryState and set everything to defaults.
     */
    public void debugOnlyClearMemoryCache() {
        // Replaces the memory state with one built only from params map entries, so nothing loaded
        // from storage or fetched survives; the storage cache itself is not rewritten here.
        mMemoryState = new ConfigMemoryState.Builder(mAppContext, mParamsMap.getEntries()).build();
    }

    /**
     * Get a string representation of a param
     */
    public String debugOnlyGetMemorySnapshot(String paramName) {
        return mMemoryState.debugOnlyGetMemorySnapshot(paramName);
    }

    /**
     * Returns a map of all param names from the params map and their defaults.
     */
    public Map<String, Object> debugOnlyGetParamsDefaults() {
        // Values come from getParamDefault, so a param whose entry has an unsupported type maps to
        // null.
        Map<String, Object> result = new HashMap<>();
        for (String paramName: mParamsMap.getParamNames()) {
            result.put(paramName, getParamDefault(paramName));
        }
        return result;
    }

    public Map<String, Object> debugOnlyGetCachedParams() {
        return mMemoryState.debugOnlyGetValues();
    }

    public List<DebugOnlyValueInfo> debugOnlyFetchAllParams(Constants.DebugToolSource source) {
        return mDeviceConfigClientDebugHelper.debugOnlyFetchAllParams(source);
    }

    public void debugOnlySetOverriddenParams(Map<String, DebugOnlyValueInfo> overrides, Constants.DebugCommand cmd, Constants.DebugToolSource source) {
        mDeviceConfigClientDebugHelper.debugOnlySetOverriddenParams(overrides, cmd, source);
    }

    @Nullable
    public String debugOnlyHandleCommand(MobileConfigDebugCommands command, Constants.DebugToolSource source) {
        return debugOnlyHandleCommand(command, source, "");
    }

    @Nullable
    public String debugOnlyHandleCommand(MobileConfigDebugCommands command, Constants.DebugToolSource source, String payload) {
        return mDeviceConfigClientDebugHelper.debugOnlyHandleCommand(command, source, payload);
    }

    /**
     * When the allowlist limit is on, the package must appear in the comma-separated allowlist as
     * an exact entry; split does not trim, so for the list "a.b, c.d" the package c.d does not
     * match because the entry is " c.d". Packages that pass, or any package when the limit is off,
     * follow the NO_PARAMS_MAP_SUBSCRIBE boolean.
     */
    private boolean getShouldUseNoParamsMapSubscribe() {
        if (getBooleanWithoutFreezing(InternalParam.LIMIT_NO_PARAMS_MAP_SUBSCRIBE_TO_ALLOWLIST.getParamName())) {
            String allowlist = getStringWithoutFreezing(InternalParam.NO_PARAMS_MAP_SUBSCRIBE_ALLOWLIST.getParamName());
            Set<String> allowlistSet = new HashSet<>(Arrays.asList(allowlist.split(",")));
            if (!allowlistSet.contains(mAppContext.getPackageName())) {
                return false;
            }
        }

        return getBooleanWithoutFreezing(InternalParam.NO_PARAMS_MAP_SUBSCRIBE.getParamName());
    }

    @VisibleForTesting
    boolean getShouldUseAIDLForConfigChangeNotifications(Context appContext) {
        if (getBooleanWithoutFreezing(InternalParam.LIMIT_USE_AIDL_FOR_CONFIG_CHANGE_NOTIFICATIONS_TO_ALLOWLIST.getParamName())) {
            String allowlist = getStringWithoutFreezing(InternalParam.USE_AIDL_FOR_CONFIG_CHANGE_NOTIFICATIONS_ALLOWLIST.getParamName());
            Set<String> allowlistSet = new HashSet<>(Arrays.asList(allowlist.split(",")));
            if (!allowlistSet.contains(appContext.getPackageName())) {
                BLog.d(TAG, "AIDLConfigChanges - Package %s not in allowlist", appContext.getPackageName());
                return false;
            }
        }

        boolean result = getBooleanWithoutFreezing(InternalParam.USE_AIDL_FOR_CONFIG_CHANGE_NOTIFICATIONS.getParamName());
        BLog.d(TAG, "AIDLConfigChanges - %s by config use_aidl_for_config_change_notifications", result ? "Enabled" : "Disabled");
        return result;
    }

    /**
     * Return whether a given param exists and is of the given type.
     */
    public boolean isParamValid(String paramName, int mobileConfigParamType) {
        ParamsMapEntry paramsMapEntry = mParamsMap.getEntry(paramName);
        if (paramsMapEntry == null) {
            // Log each unknown param only once to avoid flooding the logs
            if (!mUnknownParams.contains(paramName)) {
                DeviceConfigTelemetryLogger.logUnknownParam(mAppContext, "Can't find param", paramName);
                mUnknownParams.add(paramName);
            }

            boolean isExemptPackage = "com.lorletix.igvr".equals(mAppContext.getPackageName());
            // Either build flag triggers the assertion for an unknown param; the exempt package
            // only gets the log entry and false.
            if (BuildConstants.FAIL_ON_UNKNOWN_DEVICECONFIG_PARAM && !isExemptPackage) {
                throw new AssertionError("Unknown deviceconfig param: " + paramName);
            }
            if (BuildConstants.shouldFailOnIncorrectDeviceConfigParamUsageUserdebug() && !isExemptPackage) {
                throw new AssertionError("Unknown deviceconfig param on userdebug build: " + paramName + " (package: " + mAppContext.getPackageName()
                                + ")");
            }

            return false;
        }

        // The message describes the requested type; for example, getLong on a boolean param
        // compares 2 with 1 and logs "Param is not a long".
        if (paramsMapEntry.paramType != mobileConfigParamType) {
            String typeName;

            switch (mobileConfigParamType) {
                case 1:
                    typeName = "Param is not a boolean";
                    break;
                case 4:
                    typeName = "Param is not a double";
                    break;
                case 2:
                    typeName = "Param is not a long";
                    break;
                case 3:
                    typeName = "Param is not a string";
                    break;
                default:
                    typeName = "Param has an unknown type";
                    break;
            }

            DeviceConfigTelemetryLogger.logIncorrectTypeParam(mAppContext, typeName, paramName);

            boolean isExemptPackage = "com.lorletix.igvr".equals(mAppContext.getPackageName());
            // Only the userdebug flag applies to type mismatches;
            // FAIL_ON_UNKNOWN_DEVICECONFIG_PARAM covers unknown names only.
            if (BuildConstants.shouldFailOnIncorrectDeviceConfigParamUsageUserdebug() && !isExemptPackage) {
                throw new AssertionError("Incorrect type for deviceconfig param on userdebug build: "
                        + paramName + " (expected type: " + mobileConfigParamType + ", actual type: " + paramsMapEntry.paramType + ", package: " + mAppContext.getPackageName() + ")");
            }

            return false;
        }

        return true;
    }

    /**
     * Takes the param's schema default and writes it through the updater with the DEFAULT flow, a
     * null logging id, a -1 server timestamp and an UNKNOWN source, then returns it tagged
     * DEFAULT_VALUE.
     */
    private <T> T freezeAndGetDefaultValue(
            TypeInfo<T> typeInfo, String paramName, long startTimeMs, long startTimeMicros, ValueScope
            valueScope, MemoryStateValueUpdater<T> memoryStateValueUpdater) {
        T value = typeInfo.getDefault(paramName);

        ValueType valueType;
        if (valueScope == ValueScope.DEVICE_SCOPED) {
            valueType = typeInfo.getDeviceValueType();
        } else {
            valueType = typeInfo.getProcessValueType();
        }

        MemoryStateValueUpdater.UpdateFlow updateFlow = MemoryStateValueUpdater.UpdateFlow.DEFAULT;
        memoryStateValueUpdater.update(
            updateFlow,
            paramName,
            value,
            /*loggingId*/null,
            /*serverTimestampMs*/-1,
            MobileConfigValueSource.UNKNOWN,
            /*consistencyData*/null);

        return putInDebugCacheAndReturn(paramName, value, Source.DEFAULT_VALUE.name());
    }

    @Nullable
    private Object getParamDefault(String paramName) {
        ParamsMapEntry paramsMapEntry = mParamsMap.getEntry(paramName);
        if (paramsMapEntry == null) {
            BLog.e(TAG, "Cannot get default value for unsupported param name %s", paramName);
            return null;
        }

        switch (paramsMapEntry.paramType) {
            case 1:
                return mParamsMap.getBooleanDefault(paramName, mAppContext);
            case 4:
                return mParamsMap.getDoubleDefault(paramName, mAppContext);
            case 2:
                return mParamsMap.getLongDefault(paramName, mAppContext);
            case 3:
                return mParamsMap.getStringDefault(paramName, mAppContext);
            default:
                BLog.e(TAG, "Unsupported param type %s for param name %s", paramsMapEntry.paramType, paramName);
                return null;
        }
    }

    /**
     * Order matters only in that all three read internal params from the memory state, which must
     * already be loaded.
     */
    private void setInternalConfigParams() {
        setOTASettings();
        setLogSamplingRates();
        setDebugEnvironment();
    }

    /**
     * Log all internal params that we access via {@link InternalParam} enum, and
     * log the values of those that are present.
     * Internal configs should have the "oculus_shared_deviceconfig" namespace.
     */
    private void logInternalParamsSnapshot() {
        List<String> missingParams = new ArrayList<>();
        Map<String, String> presentParams = new HashMap<>();
        for (InternalParam internalParam : InternalParam.values()) {
            String paramName = internalParam.getParamName();
            if (!mParamsMap.hasParamName(paramName)) {
                missingParams.add(paramName);
                continue;
            }

            Object value = getInternalParamValue(paramName, internalParam.getType());
            presentParams.put(paramName, String.valueOf(value));
        }
        DeviceConfigTelemetryLogger.logInternalParamsSnapshot(
                mAppContext, missingParams, presentParams);
    }

    /**
     * Reads the memory-state value or the schema default for the given ParamType; UNKNOWN yields
     * the marker string "ERROR_UNKNOWN_TYPE".
     */
    private Object getInternalParamValue(String paramName, ParamType type) {
        switch(type) {
            case BOOLEAN: return mMemoryState.getBooleanValueSupplier().getValueWithoutFreezing(paramName, mParamsMap.getBooleanDefault(paramName, mAppContext));
            case LONG: return mMemoryState.getLongValueSupplier().getValueWithoutFreezing(paramName, mParamsMap.getLongDefault(paramName, mAppContext));
            case DOUBLE: return mMemoryState.getDoubleValueSupplier().getValueWithoutFreezing(paramName, mParamsMap.getDoubleDefault(paramName, mAppContext));
            case STRING: return mMemoryState.getStringValueSupplier().getValueWithoutFreezing(paramName, mParamsMap.getStringDefault(paramName, mAppContext));
            default:
                return "ERROR_UNKNOWN_TYPE";
        }
    }

    /**
     * With the limit off every package uses OTA. With it on, OTA is used only if the package is an
     * exact entry of the comma-separated package list; for example, the list "x,y" enables OTA for
     * y but not for "y.app".
     */
    private void setOTASettings() {
        Boolean limitToOtaPackages = mMemoryState.getBooleanValueSupplier().getValueWithoutFreezing(
            InternalParam.LIMIT_REACT_NATIVE_OTA_PACKAGES_PARAM.getParamName(),
            mParamsMap.getBooleanDefault(InternalParam.LIMIT_REACT_NATIVE_OTA_PACKAGES_PARAM.getParamName(), mAppContext)
        );

        if (!limitToOtaPackages) {
            mUseOta = true;
            return;
        }

        String reactNativeOtaPackages = mMemoryState.getStringValueSupplier().getValueWithoutFreezing(
            InternalParam.REACT_NATIVE_OTA_PACKAGES.getParamName(),
            mParamsMap.getStringDefault(InternalParam.REACT_NATIVE_OTA_PACKAGES.getParamName(), mAppContext)
        );

        Set<String> otaPackageSet = new HashSet<>(Arrays.asList(reactNativeOtaPackages.split(",")));

        mUseOta = otaPackageSet.contains(mAppContext.getPackageName());
    }

    /**
     * Each sampling rate is set only when its param exists in the params map; a missing param
     * leaves the logger's current rate in place.
     */
    private void setLogSamplingRates() {

        if (mParamsMap.hasParamName(InternalParam.LOGGING_RATE_DEBUG_PARAM.getParamName())) {
            final Double debugRate = mMemoryState.getDoubleValueSupplier().getValueWithoutFreezing(
                InternalParam.LOGGING_RATE_DEBUG_PARAM.getParamName(),
                mParamsMap.getDoubleDefault(InternalParam.LOGGING_RATE_DEBUG_PARAM.getParamName(), mAppContext)
            );

            DeviceConfigTelemetryLogger.setDebugLogSamplingRate(debugRate);
        }

        if (mParamsMap.hasParamName(InternalParam.LOGGING_RATE_SUCCESS_PARAM.getParamName())) {
            final Double successRate = mMemoryState.getDoubleValueSupplier().getValueWithoutFreezing(
                InternalParam.LOGGING_RATE_SUCCESS_PARAM.getParamName(),
                mParamsMap.getDoubleDefault(InternalParam.LOGGING_RATE_SUCCESS_PARAM.getParamName(), mAppContext)
            );

            DeviceConfigTelemetryLogger.setSuccessLogSamplingRate(successRate);
        }

        if (mParamsMap.hasParamName(InternalParam.LOGGING_RATE_ERROR_PARAM.getParamName())) {
            final Double errorRate = mMemoryState.getDoubleValueSupplier().getValueWithoutFreezing(
                InternalParam.LOGGING_RATE_ERROR_PARAM.getParamName(),
                mParamsMap.getDoubleDefault(InternalParam.LOGGING_RATE_ERROR_PARAM.getParamName(), mAppContext)
            );

            DeviceConfigTelemetryLogger.setErrorLogSamplingRate(errorRate);
        }

        if (mParamsMap.hasParamName(InternalParam.LOGGING_RATE_EXPOSURE_PARAM.getParamName())) {
            final Double exposureRate = mMemoryState.getDoubleValueSupplier().getValueWithoutFreezing(
                InternalParam.LOGGING_RATE_EXPOSURE_PARAM.getParamName(),
                mParamsMap.getDoubleDefault(InternalParam.LOGGING_RATE_EXPOSURE_PARAM.getParamName(), mAppContext)
            );

            DeviceConfigTelemetryLogger.setExposureLogSamplingRate(exposureRate);
        }

        if (mParamsMap.hasParamName(InternalParam.LOGGING_RATE_FRESHNESS_PARAM.getParamName())) {
            final Double freshnessRate = mMemoryState.getDoubleValueSupplier().getValueWithoutFreezing(
                InternalParam.LOGGING_RATE_FRESHNESS_PARAM.getParamName(),
                mParamsMap.getDoubleDefault(InternalParam.LOGGING_RATE_FRESHNESS_PARAM.getParamName(), mAppContext)
            );
            DeviceConfigTelemetryLogger.setFreshnessLogSamplingRate(freshnessRate);
        }
    }

    /**
     * Computed once here and pushed to both the memory state and the fetcher; later changes to the
     * employee param or build type are not re-read.
     */
    private void setDebugEnvironment() {

        final boolean isDebugEnvironment = isDebugEnvironment();

        mMemoryState.setIsDebugEnvironment(isDebugEnvironment);
        mParamFetcher.setIsDebugEnvironment(isDebugEnvironment);
    }

    /**
     * Non-"user" builds always count as debug; on user builds the IS_EMPLOYEE param, read without
     * freezing, decides.
     */
    public boolean isDebugEnvironment() {
        // Treat all non-user (userdebug/eng) builds as developer environment.
        if (!"user".equals(Build.TYPE)) return true;

        // IsEmployee param determines the behavior to be considered the same with
        // a developer environment.
        return mMemoryState.getBooleanValueSupplier().getValueWithoutFreezing(InternalParam.IS_EMPLOYEE_PARAM.getParamName(),
            mParamsMap.getBooleanDefault(InternalParam.IS_EMPLOYEE_PARAM.getParamName(), mAppContext));
    }

    /**
     * Reads the memory state without ever writing a default, returning the value without marking
     * it returned; a miss or an exception yields the supplied default. Exposure is still sent for
     * non-default entries, using the latest value type.
     */
    private <T> T getValueWithoutFreezing(
            TypeInfo<T> typeInfo, String paramName,
            MemoryStateValueSupplier<T> memoryStateValueSupplier, T defaultValue) {
        try {
            ValueInfo<T> memoryStateValueInfo = getFromMemoryState(
                memoryStateValueSupplier, paramName,
                MemoryStateValueSourceType.ANY, true, typeInfo.getLatestValueType());
            if (memoryStateValueInfo != null) {
                return memoryStateValueInfo.getValueOnly();
            }
        } catch (Exception e) {
            DeviceConfigTelemetryLogger.logGetValueFailure(mAppContext, typeInfo.getOnTheFlyValueType(), paramName, e);
        }

        return defaultValue;
    }

    @VisibleForTesting
    boolean getBooleanWithoutFreezing(String paramName) {
        TypeInfo<Boolean> booleanTypeInfo = mMDCTypes.getBooleanInfo();
        MemoryStateValueSupplier<Boolean> booleanValueSupplier = mMemoryState.getBooleanValueSupplier();
        return getValueWithoutFreezing(booleanTypeInfo, paramName,
                booleanValueSupplier, mParamsMap.getBooleanDefault(paramName, mAppContext));
    }

    @VisibleForTesting
    double getDoubleWithoutFreezing(String paramName) {
        TypeInfo<Double> doubleTypeInfo = mMDCTypes.getDoubleInfo();
        MemoryStateValueSupplier<Double> doubleValueSupplier = mMemoryState.getDoubleValueSupplier();
        return getValueWithoutFreezing(doubleTypeInfo, paramName,
                doubleValueSupplier, mParamsMap.getDoubleDefault(paramName, mAppContext));
    }

    @VisibleForTesting
    long getLongWithoutFreezing(String paramName) {
        TypeInfo<Long> longTypeInfo = mMDCTypes.getLongInfo();
        MemoryStateValueSupplier<Long> longValueSupplier = mMemoryState.getLongValueSupplier();
        return getValueWithoutFreezing(longTypeInfo, paramName,
                longValueSupplier, mParamsMap.getLongDefault(paramName, mAppContext));
    }

    @VisibleForTesting
    String getStringWithoutFreezing(String paramName) {
        TypeInfo<String> stringTypeInfo = mMDCTypes.getStringInfo();
        MemoryStateValueSupplier<String> stringValueSupplier = mMemoryState.getStringValueSupplier();
        return getValueWithoutFreezing(stringTypeInfo, paramName,
                stringValueSupplier, mParamsMap.getStringDefault(paramName, mAppContext));
    }

    @Nullable
    private <Type> ValueInfo<Type> getFromMemoryState(
            MemoryStateValueSupplier<Type> memoryStateValueSupplier, String paramName,
            MemoryStateValueSourceType memoryStateValueSourceType, boolean shouldLogExposure, ValueType valueType) {
        // Returns null when the param has no entry, and returns default entries as they are, with
        // no exposure and no source check. SERVICE_CACHED rejects non-default entries not set from
        // the service; accepted entries send an exposure when asked.
        ValueInfo<Type> result = memoryStateValueSupplier.getValueInfo(paramName);

        if (result == null) {
            return null;
        }

        if (result.isDefaultValue()) {
            return result;
        }

        if (memoryStateValueSourceType == MemoryStateValueSourceType.SERVICE_CACHED
                && !result.hasValueSetFromService()) {
            return null;
        }

        if (shouldLogExposure) {
            mExposureHandler.sendExposureToService(
                paramName, result.getLoggingId(), result.getValueOnly(), valueType);
        }

        return result;
    }

    /**
     * Writes a service answer with the GET_DEVICE flow; only when the updater reports a change is
     * a storage write requested, with the GET_DEVICE_VALUE delay so several device reads within
     * that delay share one write.
     */
    private <Type> void updateMemoryStateValueDirectlyFromService(
            MemoryStateValueUpdater<Type> memoryStateValueUpdater,
            String paramName,
            Type value,
            long serverTimestampMs,
            MobileConfigValueSource valueSource) {
        MemoryStateValueUpdater.UpdateFlow updateFlow = MemoryStateValueUpdater.UpdateFlow.GET_DEVICE;
        boolean updatedMemoryState = memoryStateValueUpdater.update(
            updateFlow,
            paramName,
            value,
            /*loggingId*/null,
            serverTimestampMs,
            valueSource,
            /*consistencyData*/null).first;
        if (updatedMemoryState) {
            StorageCacheWriter storageCacheWriter = mAsyncWorkManager.getStorageCacheWriter();
            storageCacheWriter.writeToStorageAsync(StorageCacheWriteReason.GET_DEVICE_VALUE, /*callback*/null);
        }
    }

    /**
     * Offers a fetched value to the futures waiting on this param. The first containsKey skips the
     * lock for params nobody waits on; the check is repeated under the lock because the list may
     * have been drained meanwhile. Done futures and futures that accept the value are removed; the
     * rest wait for a later value, and an empty list removes the key.
     */
    private <T> void updateIncompleteGetServerRequests(String paramName, ValueLoggingIdPair<T> valueInfo, boolean isSessionless, @Nullable Map<String, LinkedList<MDCFuture<T>>> incompleteGetServerRequests) {
        if (incompleteGetServerRequests == null || !incompleteGetServerRequests.containsKey(paramName)) {
            return;
        }
        synchronized (mIncompleteGetServerRequestsLocker) {
            if (!incompleteGetServerRequests.containsKey(paramName)) {
                return;
            }
            LinkedList<MDCFuture<T>> subscribers = incompleteGetServerRequests.get(paramName);
            subscribers.removeIf(new Predicate<MDCFuture<T>>() {
                @Override
                public boolean test(MDCFuture<T> mdcFuture) {
                    if (mdcFuture.isDone()) {
                        return true;
                    }
                    return mdcFuture.tryComplete(valueInfo, isSessionless);
                }
            });

            if (subscribers.isEmpty()) {
                incompleteGetServerRequests.remove(paramName);
            }
        }
    }

    /**
     * Without a pending write, a full fetch signals at once. With one, a FETCH write with no delay
     * is requested, and for a full fetch the signal fires from the write's callback, so waiters
     * see the storage cache already updated.
     */
    private void notifyStorageCacheWriter(boolean isStorageCacheWriteRequested, boolean fetchAll) {
        BLog.d(TAG, "notifyStorageCacheWriter: has pending write = %s, fetch all = %s", isStorageCacheWriteRequested, fetchAll);

        if (!isStorageCacheWriteRequested) {
            if (fetchAll) {
                signalFullStorageCacheUpdate();
            }
            return;
        }

        StorageCacheWriteCallback callback = null;
        if (fetchAll) {
            callback = new StorageCacheWriteCallback() {
                @Override
                public void onComplete() {
                    signalFullStorageCacheUpdate();
                }
            };
        }

        StorageCacheWriter storageCacheWriter = mAsyncWorkManager.getStorageCacheWriter();
        storageCacheWriter.writeToStorageAsync(StorageCacheWriteReason.FETCH, callback);
    }

    /**
     * complete() does nothing on an already-completed future, so repeated full fetches leave the
     * signal true; the flag is used only to log the first signal.
     */
    private void signalFullStorageCacheUpdate() {
        boolean isFirstTime = !mFullStorageCacheUpdateComplete.getAndSet(true);
        BLog.d(TAG, "signalFullStorageCacheUpdate: updated full storage cache. first time = %s", isFirstTime);

        mFullStorageCacheUpdateSignal.complete(true);
    }

    /**
     * Helper method used to put the value into the debug cache and return it. For
     * convenience.
     */
    <T> T putInDebugCacheAndReturn(String paramName, T valueToReturn, String source) {
        return mDebugCache.putAndReturn(paramName, valueToReturn, source);
    }

    public void setDebugCache(DebugCache debugCache) {
        mDebugCache = debugCache;
    }

    /**
     * Accepts rates in (0, 1]: 0.0 and 1.5 throw, while 0.25 and 1.0 are passed to the logger.
     */
    public void overrideFreshnessSamplingRate(final float newSamplingRate) {
        if (newSamplingRate <= 0.0 || newSamplingRate > 1.0) {
            throw new IllegalArgumentException(
                "Sampling rate must be greater than 0.0 and at most 1.0, got: " + newSamplingRate);
        }

        DeviceConfigTelemetryLogger.setFreshnessLogSamplingRate(newSamplingRate);
    }

    public String getDebugCacheDumpString() {
        return mDebugCache.dumpToString();
    }

    public DeviceConfigClientDebugHelper getDebugHelper() {
        return mDeviceConfigClientDebugHelper;
    }

    /**
     * Client-facing type of a param as reported by getParamType and used to tag InternalParam
     * entries.
     */
    public enum ParamType {
        BOOLEAN,
        LONG,
        DOUBLE,
        STRING,
        UNKNOWN
    }

    /**
     * Internal params this client reads about itself; the ParamType of each entry selects the
     * supplier used by logInternalParamsSnapshot.
     */
    enum InternalParam {
        // Limit NoParamsMap Subscribe To Allowlist
        LIMIT_NO_PARAMS_MAP_SUBSCRIBE_TO_ALLOWLIST("oculus_shared_deviceconfig_sessionless:limit_no_params_map_subscribe_to_allowlist", ParamType.BOOLEAN),
        // NoParamsMap Subscribe Allowlist
        NO_PARAMS_MAP_SUBSCRIBE_ALLOWLIST("oculus_shared_deviceconfig_sessionless:no_params_map_subscribe_allowlist", ParamType.STRING),
        // NoParamsMap Subscribe
        NO_PARAMS_MAP_SUBSCRIBE("oculus_shared_deviceconfig_sessionless:no_params_map_subscribe", ParamType.BOOLEAN),
        // UseAIDLForConfigChanges: limit rollout to allowlist
        LIMIT_USE_AIDL_FOR_CONFIG_CHANGE_NOTIFICATIONS_TO_ALLOWLIST("oculus_shared_deviceconfig_sessionless:limit_use_aidl_for_config_change_notifications_to_allowlist",  ParamType.BOOLEAN),
        // UseAIDLForConfigChanges: allowlist
        USE_AIDL_FOR_CONFIG_CHANGE_NOTIFICATIONS_ALLOWLIST("oculus_shared_deviceconfig_sessionless:use_aidl_for_config_change_notifications_allowlist", ParamType.STRING),
        // UseAIDLForConfigChanges
        USE_AIDL_FOR_CONFIG_CHANGE_NOTIFICATIONS("oculus_shared_deviceconfig_sessionless:use_aidl_for_config_change_notifications", ParamType.BOOLEAN),
        // Used for running mdcc needle checks
        SHOULD_RUN_MDCC_NEEDLE_CHECK("oculus_shared_deviceconfig_sessionless:should_run_mdcc_needle_check",  ParamType.BOOLEAN),
        // Logging Rates
        LOGGING_RATE_DEBUG_PARAM("oculus_shared_deviceconfig:logging_rate_debug", ParamType.DOUBLE),
        LOGGING_RATE_SUCCESS_PARAM("oculus_shared_deviceconfig:logging_rate_success", ParamType.DOUBLE),
        LOGGING_RATE_ERROR_PARAM("oculus_shared_deviceconfig:logging_rate_error", ParamType.DOUBLE),
        LOGGING_RATE_EXPOSURE_PARAM("oculus_shared_deviceconfig:logging_rate_exposure", ParamType.DOUBLE),
        LOGGING_RATE_FRESHNESS_PARAM("oculus_shared_deviceconfig_sessionless:logging_rate_freshness", ParamType.DOUBLE),
        LIMIT_REACT_NATIVE_OTA_PACKAGES_PARAM("oculus_shared_deviceconfig_sessionless:limit_react_native_ota_packages", ParamType.BOOLEAN),
        REACT_NATIVE_OTA_PACKAGES("oculus_shared_deviceconfig:react_native_ota_packages", ParamType.STRING),
        IS_EMPLOYEE_PARAM("oculus_shared_deviceconfig_sessionless:is_employee", ParamType.BOOLEAN),
        SHOULD_SCHEDULE_CHANGE_SAFETY_TEST_PARAM("oculus_shared_deviceconfig:should_schedule_change_safety_test_v2", ParamType.BOOLEAN),
        SHOULD_GET_DEVICE_API_WAIT_ONLY_FOR_SERVICE_CONNECTION_PARAM("oculus_shared_deviceconfig_sessionless:should_get_device_api_wait_only_for_service_connection", ParamType.BOOLEAN),
        // AIDL async flow
        AIDL_ASYNC_FETCH_DELAY("oculus_shared_deviceconfig_sessionless:aidl_async_fetch_delay_millis", ParamType.LONG),
        // Async flow
        ASYNC_FETCH_DELAY("oculus_shared_deviceconfig_sessionless:async_fetch_delay_millis", ParamType.LONG),
        MAX_FETCH_BATCH_SIZE("oculus_shared_deviceconfig_sessionless:max_fetch_batch_size", ParamType.LONG),
        FETCH_BATCH_DELAY_MILLIS("oculus_shared_deviceconfig_sessionless:fetch_batch_delay_millis", ParamType.LONG);

        private final String mParamName;
        private final ParamType mType;
        InternalParam(String paramName, ParamType type) {
            mParamName = paramName;
            mType = type;
        }
        final String getParamName() {
            return mParamName;
        }
        final ParamType getType() {
            return mType;
        }
    }

    /**
     * Each notification source names the internal param holding its base fetch delay;
     * ParamsFetcher adds random jitter only for AIDL.
     */
    enum ChangeNotificationSource {
        AIDL(InternalParam.AIDL_ASYNC_FETCH_DELAY.getParamName()),
        CONTENT_OBSERVER(InternalParam.ASYNC_FETCH_DELAY.getParamName());

        private String mFetchDelayParam;
        private ChangeNotificationSource(String fetchDelayParam) {
            this.mFetchDelayParam = fetchDelayParam;
        }

        final String getFetchDelayParam() {
            return mFetchDelayParam;
        }
    }

    /**
     * Holds the four typed callbacks ParamFetcher uses to report a fetched value; the arguments
     * are the param name, the value with its logging id, and whether the value is sessionless.
     */
    static class UpdatedValueConsumers {
        private final TriConsumer<String, ValueLoggingIdPair<Boolean>, Boolean> mBooleanConsumer;
        private final TriConsumer<String, ValueLoggingIdPair<Double>, Boolean> mDoubleConsumer;
        private final TriConsumer<String, ValueLoggingIdPair<Long>, Boolean> mLongConsumer;
        private final TriConsumer<String, ValueLoggingIdPair<String>, Boolean> mStringConsumer;

        UpdatedValueConsumers(
                TriConsumer<String, ValueLoggingIdPair<Boolean>, Boolean> booleanConsumer,
                TriConsumer<String, ValueLoggingIdPair<Double>, Boolean> doubleConsumer,
                TriConsumer<String, ValueLoggingIdPair<Long>, Boolean> longConsumer,
                TriConsumer<String, ValueLoggingIdPair<String>, Boolean> stringConsumer) {
            mBooleanConsumer = booleanConsumer;
            mDoubleConsumer = doubleConsumer;
            mLongConsumer = longConsumer;
            mStringConsumer = stringConsumer;
        }

        TriConsumer<String, ValueLoggingIdPair<Boolean>, Boolean> getBooleanConsumer() {
            return mBooleanConsumer;
        }
        TriConsumer<String, ValueLoggingIdPair<Double>, Boolean> getDoubleConsumer() {
            return mDoubleConsumer;
        }
        TriConsumer<String, ValueLoggingIdPair<Long>, Boolean> getLongConsumer() {
            return mLongConsumer;
        }
        TriConsumer<String, ValueLoggingIdPair<String>, Boolean> getStringConsumer() {
            return mStringConsumer;
        }
    }

    /**
     * Reads the system property on every call, so a changed property affects only clients created
     * afterwards.
     */
    public static class Configuration {
        public String getMobileConfigServicePackage() {
            return SystemProperties.getString(SYSPROP_SERVICE_PACKAGE, DEFAULT_SERVICE_PACKAGE);
        }
    }

    /**
     * A returned value plus its optional exposure logging id; the id is null for defaults written
     * on a miss and for invalid params.
     */
    public static class Value<T> {
        private final T mValue;
        @Nullable
        private final String mLoggingId;

        Value(T value, @Nullable String loggingId) {
            this.mValue = value;
            this.mLoggingId = loggingId;
        }

        public T getValue() {
            return mValue;
        }

        /**
         * Gets the exposure logging ID for the MDC value. When it is not null, it can be used to
         * manually log exposure when the value is used.
         */
        @Nullable
        public String getLoggingId() {
            return mLoggingId;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            Value<?> that = (Value<?>) obj;
            // Values are compared with equals and logging ids null-safely, so two Values with the
            // same value and both ids null are equal.
            return mValue.equals(that.mValue) && Objects.equals(mLoggingId, that.mLoggingId);
        }

        @Override
        public int hashCode() {
            // Arrays.hashCode tolerates null elements, so a null logging id hashes consistently
            // with equals.
            return Arrays.hashCode(new Object[]{ mValue, mLoggingId });
        }

        @Override
        public String toString() {
            return "Value{mValue=" + mValue + ", mLoggingId='" + mLoggingId + "'}";
        }
    }

    interface TriConsumer<A, B, C> {
        void accept(A  a, B b, C c);
    }

    /**
     * Delay before a requested write runs: GET_DEVICE_VALUE waits 5000 ms so nearby device reads
     * share one write, while FETCH writes at once. Only the request that schedules the run picks
     * the delay.
     */
    enum StorageCacheWriteReason {
        GET_DEVICE_VALUE(5000),
        FETCH(0);

        long mScheduledDelayMillis;
        private StorageCacheWriteReason(long scheduledDelayMillis) {
            mScheduledDelayMillis = scheduledDelayMillis;
        }

        final long getScheduledDelayMillis() {
            return mScheduledDelayMillis;
        }
    }

    interface StorageCacheWriteCallback {
        void onComplete();
    }

    /**
     * Asynchronously writes to storage cache.
     */
    class StorageCacheWriter extends AsyncWorker {
        private final Object mWorkLock = new Object();
        @GuardedBy("mWorkLock")
        private boolean mHasWork = false;
        @GuardedBy("mWorkLock")
        private List<StorageCacheWriteCallback> mCallbacks = new ArrayList<>();

        StorageCacheWriter() {
            super(DeviceConfigClient.this.mAppContext);
        }

        void writeToStorageAsync(StorageCacheWriteReason reason, @Nullable StorageCacheWriteCallback callback) {
            boolean hasPendingWork;
            synchronized (mWorkLock) {
                hasPendingWork = mHasWork;
                mHasWork = true;
                if (callback != null) {
                    mCallbacks.add(callback);
                }
            }

            // Scheduling outside the lock is fine because only the caller that flipped mHasWork
            // from false reaches this call.
            if (!hasPendingWork) {
                mAsyncWorkManager.schedule(this, reason.getScheduledDelayMillis());
                BLog.d(TAG, "StorageCacheWriter: writeToStorageAsync: scheduled");
            }
        }

        @Override
        void doWork() {
            BLog.d(TAG, "StorageCacheWriter: doWork: start");
            try {
                boolean hasWork;
                List<StorageCacheWriteCallback> callbacks;
                synchronized (mWorkLock) {
                    hasWork = mHasWork;
                    mHasWork = false;
                    callbacks = mCallbacks;
                    mCallbacks = new ArrayList<>();
                }

                // With no pending write, the taken callbacks are still run so no waiter is left
                // hanging.
                if (!hasWork) {
                    BLog.d(TAG, "StorageCacheWriter: doWork: no work, callbacks count = %d", callbacks.size());
                    triggerCallbacks(callbacks);
                } else {
                    writeToStorageSync(callbacks);
                }
            } finally {
                BLog.d(TAG, "StorageCacheWriter: doWork: end");
            }
        }

        private void writeToStorageSync(List<StorageCacheWriteCallback> callbacks) {
            // Reads the memory state through the outer field at run time, so a state replaced
            // after scheduling is the one written.
            ConfigStorageAdapter.writeMemoryStateToStorageCache(DeviceConfigClient.this.mAppContext, DeviceConfigClient.this.mMemoryState, CLIENT_VERSION);
            BLog.d(TAG, "StorageCacheWriter: writeToStorageSync: updated storage cache");
            triggerCallbacks(callbacks);
        }

        private void triggerCallbacks(List<StorageCacheWriteCallback> callbacks) {
            if (callbacks.isEmpty()) {
                return;
            }

            BLog.d(TAG, "StorageCacheWriter: triggerCallbacks: count = %d", callbacks.size());
            for (StorageCacheWriteCallback callback: callbacks) {
                callback.onComplete();
            }
        }
    }

    /**
     * Coalesces fetch requests: configs accumulate in a pending set and a fetch-all flag, and only
     * a request that finds nothing pending schedules a run. Later requests join the pending work,
     * and their delay is ignored. doWork swaps both out under the lock and fetches outside it.
     */
    class ParamsFetcher extends AsyncWorker {

        private final Object mWorkLock = new Object();
        @GuardedBy("mWorkLock")
        private Set<String> mPendingConfigs = new HashSet<>();
        @GuardedBy("mWorkLock")
        private boolean mFetchAllConfigs = false;

        ParamsFetcher() {
            super(DeviceConfigClient.this.mAppContext);
        }

        void fetchConfigsAsync(Set<String> configs, ChangeNotificationSource source) {
            // AIDL notifications add nextLong(1000) milliseconds of random jitter to the base
            // delay, so with a base of 200 ms the delay is 200 plus that draw; content observer
            // requests use the base delay unchanged.
            long baseDelay = DeviceConfigClient.this.getLongWithoutFreezing(source.getFetchDelayParam());
            long delay = source == ChangeNotificationSource.AIDL
                    ? baseDelay + StaticUtilWrapper.getThreadLocalRandomCurrent().nextLong(1000)
                    : baseDelay;

            fetchConfigsAsync(configs, delay);
        }

        void fetchConfigsAsync(Set<String> configs, long delayMillis) {
            boolean hasPendingWork;
            synchronized (mWorkLock) {
                // Work counts as pending if configs or a fetch-all are already queued; an empty
                // configs set with nothing pending still schedules a run that finds no work.
                hasPendingWork = !mPendingConfigs.isEmpty() || mFetchAllConfigs;
                mPendingConfigs.addAll(configs);
            }

            if (!hasPendingWork) {
                mAsyncWorkManager.schedule(this, delayMillis);
                BLog.d(TAG, "ParamsFetcher: fetchConfigAsync: scheduled in %d ms", delayMillis);
            }
        }

        /**
         * A fetch-all queued while specific configs are pending merges into the same run, which
         * then fetches everything.
         */
        void fetchAllConfigsAsync() {
            boolean hasPendingWork;
            synchronized (mWorkLock) {
                hasPendingWork = !mPendingConfigs.isEmpty() || mFetchAllConfigs;
                mFetchAllConfigs = true;
            }

            if (!hasPendingWork) {
                long delayMillis = DeviceConfigClient.this.getLongWithoutFreezing(InternalParam.ASYNC_FETCH_DELAY.getParamName());
                mAsyncWorkManager.schedule(this, delayMillis);
                BLog.d(TAG, "ParamsFetcher: fetchAllConfigsAsync: scheduled in %d ms", delayMillis);
            }
        }

        @Override
        void doWork() {
            Trace.beginSection("DeviceConfigParamsFetcher.doWork");
            BLog.d(TAG, "ParamsFetcher: doWork: start");
            try {
                Set<String> pendingConfigs;
                boolean fetchAllConfigs;
                synchronized (mWorkLock) {
                    pendingConfigs = mPendingConfigs;
                    mPendingConfigs = new HashSet<>();
                    fetchAllConfigs = mFetchAllConfigs;
                    mFetchAllConfigs = false;
                }

                // Reached when another run already took the queued work.
                if (pendingConfigs.isEmpty() && !fetchAllConfigs) {
                    BLog.d(TAG, "ParamsFetcher: doWork: no work");
                    return;
                }

                BLog.d(TAG, "ParamsFetcher: doWork: fetch all = %s, specific configs count = %d", fetchAllConfigs, pendingConfigs.size());
                fetchParamsSync(pendingConfigs, fetchAllConfigs);
            } finally {
                Trace.endSection();
                BLog.d(TAG, "ParamsFetcher: doWork: end");
            }
        }

        /**
         * Runs on the caller's thread and does not touch the pending set, so a queued asynchronous
         * fetch still runs later.
         */
        void fetchAllConfigsSync() {
            BLog.d(TAG, "ParamsFetcher: fetchAllConfigsSync");
            fetchParamsSync(new HashSet<String>(), true);
        }

        /**
         * A non-positive batch size from the internal param becomes Long.MAX_VALUE before being
         * passed to ParamFetcher, so 0 or -1 removes the limit. The returned flag tells
         * notifyStorageCacheWriter whether a storage write is needed.
         */
        private void fetchParamsSync(Set<String> configNames, boolean allConfigs) {
            long maxBatchSize = DeviceConfigClient.this.getLongWithoutFreezing(InternalParam.MAX_FETCH_BATCH_SIZE.getParamName());
            long fetchBatchDelayMillis = DeviceConfigClient.this.getLongWithoutFreezing(InternalParam.FETCH_BATCH_DELAY_MILLIS.getParamName());
            maxBatchSize = maxBatchSize <= 0 ? Long.MAX_VALUE : maxBatchSize;
            boolean hasPendingStorageCacheWrite = mParamFetcher.fetchConfigs(configNames, allConfigs, maxBatchSize, fetchBatchDelayMillis, mMobileConfigClient, mSessionInfo);
            BLog.d(TAG, "ParamsFetcher: fetchParamsSync: fetched params");

            notifyStorageCacheWriter(hasPendingStorageCacheWrite, allConfigs);
        }
    }

    /**
     * Owns the one executor both workers run on. Its fields build both workers, which pass the
     * outer mAppContext to AsyncWorker, so it must be created after mAppContext is assigned.
     */
    class AsyncWorkManager {
        private final ParamsFetcher mParamsFetcher = new ParamsFetcher();
        private final StorageCacheWriter mStorageCacheWriter = new StorageCacheWriter();
        private final ScheduledExecutorService mAsyncWorkExecutor = StaticUtilWrapper.createThreadExecutor(
                "AsyncWork",DeviceConfigClientUtil.getCreateThreadExecutorCallable("AsyncWork")
        );

        /**
         * After shutdown the executor rejects new work; the rejection is logged and the request is
         * dropped.
         */
        void schedule(AsyncWorker worker, long delayMillis) {
            try {
                mAsyncWorkExecutor.schedule(worker, delayMillis, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException e) {
                BLog.e(TAG, "Unable to schedule work, executor is shutting down or terminated", e);
            }
        }

        /**
         * Shuts down gracefully, then forcibly after the first timeout, logging if the executor
         * still has not stopped. On interruption it forces shutdown and restores the thread's
         * interrupt flag.
         */
        private Runnable getShutdownExecutorRunnable(Context appContext, ScheduledExecutorService executor, String executorTag) {
            return new Runnable() {
                @Override
                public void run() {
                    executor.shutdown();
                    try {
                        if (!executor.awaitTermination(ASYNC_WORKER_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                            executor.shutdownNow();
                            if (!executor.awaitTermination(ASYNC_WORKER_FORCE_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                                DeviceConfigTelemetryLogger.logInternalError(appContext, executorTag + " executor did not terminate");
                            }
                        }
                    } catch (InterruptedException e) {
                        DeviceConfigTelemetryLogger.logInternalError(appContext, executorTag + " executor got interrupted during shutdown");
                        executor.shutdownNow();
                        Thread.currentThread().interrupt();
                    }
                }
            };
        }

        /**
         * StaticUtilWrapper is given the executor and the shutdown runnable and decides where that
         * runnable runs.
         */
        void shutdown() {
            StaticUtilWrapper.shutdownExecutor(mAsyncWorkExecutor, getShutdownExecutorRunnable(mAppContext, mAsyncWorkExecutor, "AsyncWorker"));
        }

        ParamsFetcher getParamsFetcher() {
            return mParamsFetcher;
        }

        StorageCacheWriter getStorageCacheWriter() {
            return mStorageCacheWriter;
        }
    }

    /**
     * Filter for getFromMemoryState: SERVICE_CACHED accepts only non-default entries set from the
     * service, while ANY accepts every entry.
     */
    enum MemoryStateValueSourceType {
        SERVICE_CACHED,
        ANY,
    }

    /**
     * Selects whether freezeAndGetDefaultValue uses the device or the process value type.
     */
    enum ValueScope {
        PROCESS_SCOPED,
        DEVICE_SCOPED,
    }
}
