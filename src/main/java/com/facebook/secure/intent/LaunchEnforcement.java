package com.facebook.secure.intent;

import com.facebook.infer.annotation.Nullsafe;

/**
 * How strictly an intent scope enforces launches. BaseIntentScope only stores it; nothing reads it
 * yet.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class LaunchEnforcement {}
