package com.lorletix.configuration;

/**
 * Declares no members, so it adds nothing to the worker's behaviour.
 */
public final class OsConfigWorker$$ExternalSyntheticBackport0 {}
