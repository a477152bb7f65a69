package com.lorletix.configuration;

public final class OsConfigConstants$$ExternalSyntheticBackport0 {
}
