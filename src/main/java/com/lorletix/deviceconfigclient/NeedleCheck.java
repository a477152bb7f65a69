/*
 * Verifies that a handful of fixed config params read through the client return their expected
 * values, and reports a mismatch only on devices where such a check has passed before. The
 * schedule method picks one of the two check types at random and queues a NeedleCheck with that
 * type's delay. When the job runs, doWork runs one randomly chosen test from that type's suite,
 * and the test appends a line to a shared StringBuilder if the value differs. The only state kept
 * between runs is whether a marker file exists in the app's files directory: a passing run creates
 * it, and a failing run logs telemetry only if it is already there.
 */
package com.lorletix.deviceconfigclient;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.facebook.debug.log.BLog;
import com.facebook.infer.annotation.Nullsafe;
import com.lorletix.deviceconfigclient.shared.logging.DeviceConfigTelemetryLogger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * NeedleCheck is a job that verifies that certain hard coded MDC params match the expected value.
 */
@SuppressLint({"ExperimentalMethod", "DeviceConfigNonDcSymbolInput"})
@Nullsafe(Nullsafe.Mode.LOCAL)
public class NeedleCheck extends AsyncWorker {

  private static final String TAG = "NeedleCheck";
  // Only the existence of this file is checked, never its content, so an empty file created by
  // createNewFile is enough to count as a pass.
  private static final String PASSED_NEEDLE_CHECK_BEFORE_FILENAME = "passed_needle_check_before";
  // Sent with every error event so the logged rows can be told apart from events that use another
  // code.
  private static final String VERSION_CODE = "v1";
  // Passed both to the server getters and to the tests, so the mode and the 1000 ms timeout also
  // appear in error details; getTimeoutInMs reports this value.
  private static final MDCGetPolicy STANDARD_GET_POLICY =
      MDCGetPolicy.withTimeout(MDCGetPolicy.Mode.ANY_SERVER_VALUE_OK, 1000);

  // Each entry pairs a getter lambda with the value that getter must return; the policy is null
  // for all five, so their error lines carry no policy fields.
  private static final List<NeedleCheckTest<? extends Object>> ON_INIT_TEST_SUITE =
      Arrays.asList(
          new NeedleCheckTest<>(
              "getBoolean", "mdcc_needle_check:boolean_1", null, c -> c.getBoolean(
                  "mdcc_needle_check:boolean_1"), true),
          new NeedleCheckTest<>(
              "getBoolean", "mdcc_needle_check:boolean_1_false", null, c -> c.getBoolean(
                  "mdcc_needle_check:boolean_1_false"), false),
          new NeedleCheckTest<>(
              "getLong", "mdcc_needle_check:long_1", null, c -> c.getLong(
                  "mdcc_needle_check:long_1"), 1L),
          new NeedleCheckTest<>(
              "getDouble", "mdcc_needle_check:double_1", null, c -> c.getDouble(
                  "mdcc_needle_check:double_1"), 0.1),
          new NeedleCheckTest<>(
              "getString", "mdcc_needle_check:string_1", null, c -> c.getString(
                  "mdcc_needle_check:string_1"), "some string 1"));

  // Thirteen tests: five generic getters, four device getters and four server getters; the server
  // lambdas call get() on what the getter returns to unwrap the value before it is compared.
  private static final List<NeedleCheckTest<? extends Object>> AFTER_FETCH_TEST_SUITE =
      Arrays.asList(
          new NeedleCheckTest<>(
              "getBoolean", "mdcc_needle_check:boolean_2", null, c -> c.getBoolean(
                  "mdcc_needle_check:boolean_2"), true),
          new NeedleCheckTest<>(
              "getBoolean", "mdcc_needle_check:boolean_2_false", null, c -> c.getBoolean(
                  "mdcc_needle_check:boolean_2_false"), false),
          new NeedleCheckTest<>(
              "getLong", "mdcc_needle_check:long_2", null, c -> c.getLong(
                  "mdcc_needle_check:long_2"), 2L),
          new NeedleCheckTest<>(
              "getDouble", "mdcc_needle_check:double_2", null, c -> c.getDouble(
                  "mdcc_needle_check:double_2"), 0.2),
          new NeedleCheckTest<>(
              "getString", "mdcc_needle_check:string_2", null, c -> c.getString(
                  "mdcc_needle_check:string_2"), "some string 2"),
          new NeedleCheckTest<>(
              "getDeviceBoolean", "mdcc_needle_check:boolean_3", null,
              c -> c.getDeviceBoolean("mdcc_needle_check:boolean_3"), true),
          new NeedleCheckTest<>(
              "getDeviceLong", "mdcc_needle_check:long_3", null,
              c -> c.getDeviceLong("mdcc_needle_check:long_3"), 3L),
          new NeedleCheckTest<>(
              "getDeviceDouble", "mdcc_needle_check:double_3", null,
              c -> c.getDeviceDouble("mdcc_needle_check:double_3"), 0.3),
          new NeedleCheckTest<>(
              "getDeviceString", "mdcc_needle_check:string_3", null,
              c -> c.getDeviceString("mdcc_needle_check:string_3"), "some string 3"),
          new NeedleCheckTest<>(
              "getServerBoolean", "mdcc_needle_check:boolean_4", STANDARD_GET_POLICY,
              c -> c.getServerBoolean("mdcc_needle_check:boolean_4", STANDARD_GET_POLICY).get(), true),
          new NeedleCheckTest<>(
              "getServerLong", "mdcc_needle_check:long_4", STANDARD_GET_POLICY,
              c -> c.getServerLong("mdcc_needle_check:long_4", STANDARD_GET_POLICY).get(), 4L),
          new NeedleCheckTest<>(
              "getServerDouble", "mdcc_needle_check:double_4", STANDARD_GET_POLICY,
              c -> c.getServerDouble("mdcc_needle_check:double_4", STANDARD_GET_POLICY).get(), 0.4),
          new NeedleCheckTest<>(
              "getServerString", "mdcc_needle_check:string_4", STANDARD_GET_POLICY,
              c -> c.getServerString("mdcc_needle_check:string_4", STANDARD_GET_POLICY).get(), "some string 4"));

  private final DeviceConfigClient mClient;
  private final NeedleCheckType mNeedleCheckType;

  // Either type can be chosen on every call, so the checks that run after a fetch get sampled on
  // roughly half of the scheduled jobs.
  static void schedule(
      final Context context,
      final DeviceConfigClient.AsyncWorkManager asyncWorkManager,
      final DeviceConfigClient client) {
    // nextInt(length) yields an index in [0, length); with two enum constants each type is drawn
    // with equal chance.
    final NeedleCheckType needleCheckType =
        NeedleCheckType.values()[StaticUtilWrapper.getThreadLocalRandomCurrent().nextInt(
          NeedleCheckType.values().length)];
    // The delay comes from the chosen type: 0 ms for ON_INIT and 10000 ms for AFTER_FETCH.
    asyncWorkManager.schedule(
        new NeedleCheck(context, client, needleCheckType), needleCheckType.getJobDelayMs());
  }

  @VisibleForTesting
  NeedleCheck(
      final Context context,
      final DeviceConfigClient client,
      final NeedleCheckType needleCheckType) {
    super(context);
    this.mClient = client;
    this.mNeedleCheckType = needleCheckType;
  }

  @VisibleForTesting
  NeedleCheckType getNeedleCheckType() {
    return mNeedleCheckType;
  }

  private boolean passedNeedleCheckBefore() {
    return new File(mContext.getFilesDir(), PASSED_NEEDLE_CHECK_BEFORE_FILENAME).exists();
  }

  // If the file already exists, createNewFile returns false and nothing changes; an IOException is
  // only logged, so the marker stays absent and a later passing run will try to create it again.
  @VisibleForTesting
  void markAsPassedNeedleCheckBefore() {
    try {
      new File(mContext.getFilesDir(), PASSED_NEEDLE_CHECK_BEFORE_FILENAME).createNewFile();
    } catch (IOException e) {
      BLog.e(TAG, "Wasn't able to markAsPassedNeedleCheckBefore(), due to IOException.", e);
    }
  }

  // Runs exactly one test per job, e.g. an AFTER_FETCH job draws an index from nextInt(13), so
  // covering a suite takes many runs across devices.
  @Override
  void doWork() {
    final StringBuilder errorDetails = new StringBuilder();
    List<NeedleCheckTest<? extends Object>> testSuite = mNeedleCheckType.getTestSuite();
    NeedleCheckTest test = testSuite.get(
      StaticUtilWrapper.getThreadLocalRandomCurrent().nextInt(testSuite.size()));
    test.run(mClient, errorDetails);

    // A test appends only on mismatch, so an empty buffer means the single test passed.
    final boolean passed = errorDetails.length() == 0;
    final boolean passedBefore = passedNeedleCheckBefore();

    // A device that has never passed logs nothing on failure, so failures seen before the first
    // pass are not reported; a failure without the marker and a pass with it both leave the state
    // unchanged.
    if (!passed && passedBefore) {
      DeviceConfigTelemetryLogger.logClientNeedleCheckError(
          mContext, VERSION_CODE, mNeedleCheckType.toString(), errorDetails.toString());
    } else if (passed && !passedBefore) {
      markAsPassedNeedleCheckBefore();
    }
  }

  // Binds one param read to its expected value; the name, API label and policy are used only to
  // build the error text.
  @SuppressLint("JavatestsIncorrectFolder")
  static class NeedleCheckTest<T> {

    private final String mAPI;
    private final String mParamName; // just for logging
    private final @Nullable MDCGetPolicy mGetPolicy; // just for logging
    private final T mExpectedValue;
    private final MDCGetCall<T> mGetCall;

    NeedleCheckTest(
        final String api,
        final String paramName,
        final @Nullable MDCGetPolicy getPolicy,
        final MDCGetCall<T> getCall,
        final T expectedValue) {
      this.mAPI = api;
      this.mParamName = paramName;
      this.mGetPolicy = getPolicy;
      this.mExpectedValue = expectedValue;
      this.mGetCall = getCall;
    }

    /**
     * For a failed long test the appended line looks like "api=getLong,
     * param=mdcc_needle_check:long_1, expected=1, actual=0", plus policyMode and policyTimeout for
     * server tests.
     */
    void run(final DeviceConfigClient client, final StringBuilder errorDetails) {
      final T actualValue = mGetCall.get(client);
      // equals is called on the expected value, which is never null in the suites, so a null
      // actual value simply fails and prints as "null"; boxed Long 1L only equals another Long,
      // and Double compares exactly.
      if (!mExpectedValue.equals(actualValue)) {
        errorDetails.append("api=").append(mAPI);
        errorDetails.append(", param=").append(mParamName);
        errorDetails.append(", ").append("expected=").append(String.valueOf(mExpectedValue));
        errorDetails.append(", ").append("actual=").append(String.valueOf(actualValue));

        if (mGetPolicy != null) {
          errorDetails.append(", ").append("policyMode=").append(mGetPolicy.getMode().toString());
          errorDetails
              .append(", ")
              .append("policyTimeout=")
              .append(String.valueOf(mGetPolicy.getTimeoutInMs()));
        }
        // Each failure ends with a newline, so the buffer stays line-delimited if it collects
        // several records.
        errorDetails.append("\n");
      }
    }
  }

  // Lets a lambda choose which typed getter of the client to call and with which param name and
  // policy.
  interface MDCGetCall<T> {
    T get(DeviceConfigClient client);
  }

  // Each constant ties a test suite to the delay used when scheduling a job of that type; the
  // constant's name is sent as the check type in error telemetry.
  @VisibleForTesting
  enum NeedleCheckType {
    ON_INIT(ON_INIT_TEST_SUITE, 0),
    AFTER_FETCH(AFTER_FETCH_TEST_SUITE, 10_000),
    ;

    private final List<NeedleCheckTest<? extends Object>> mTestSuite;
    private final int mJobDelayMs;

    NeedleCheckType(
        final List<NeedleCheckTest<? extends Object>> testSuite, final int jobDelayMs) {
      this.mTestSuite = testSuite;
      this.mJobDelayMs = jobDelayMs;
    }

    final List<NeedleCheckTest<? extends Object>> getTestSuite() {
      return mTestSuite;
    }

    final int getJobDelayMs() {
      return mJobDelayMs;
    }
  }
}
