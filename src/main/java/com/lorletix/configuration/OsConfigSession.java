package com.lorletix.configuration;

import com.facebook.infer.annotation.Nullsafe;

/** Helper class to keep track of sync sessions */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class OsConfigSession {

  /** Defines the status of a session */
  public @interface SessionStatusType {}

  /** Defines possible values of who starts the session */
  public @interface SessionStarter {}

  /**
   * Id and starter are fixed per session. Status, message and metadata are mutated by the worker
   * and logger before each event.
   */
  final String mSessionId;
  final @SessionStarter String mSessionStartBy;
  @SessionStatusType String mStatus;
  String mMessage;
  String[] mConfigs;

  // session metadata fields
  long mMdcFetchDurationMs;
  long mAdcWriteDurationMs;
  long mTotalDurationMs;
  int mNumRetryAttempts;

  /**
   * Defaults keep every logged field non-null: status "None", an empty message, no configs and
   * zero durations.
   */
  public OsConfigSession(String sessionId, @SessionStarter String sessionStartBy) {
    mSessionId = sessionId;
    mSessionStartBy = sessionStartBy;
    mStatus = "None";
    mMessage = "";
    mConfigs = new String[0];

    // metadata
    mMdcFetchDurationMs = 0;
    mAdcWriteDurationMs = 0;
    mTotalDurationMs = 0;
    mNumRetryAttempts = 0;
  }

  public OsConfigSession(@SessionStarter String sessionStartBy) {
    // The id is empty; the worker replaces this session once input data supplies an id.
    this("", sessionStartBy);
  }

  /**
   * The elements are copied, so later writes to the caller's array do not change the session. A
   * null array throws NullPointerException.
   */
  public final void setConfigs(String[] configs) {
    mConfigs = new String[configs.length];
    for (int i = 0; i < configs.length; i++) {
      mConfigs[i] = configs[i];
    }
  }
}
