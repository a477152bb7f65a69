/*
 * Holds one namespace's sync result: its name, a status string and a message. The two-argument
 * constructor delegates with an empty message, so mMessage is null only when a caller passes null.
 */
package com.lorletix.configuration;

import androidx.annotation.Nullable;

import com.facebook.infer.annotation.Nullsafe;

/**
 * Contains basic information regarding the sync of a namespace.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
final class NamespaceSyncInfo {

    /**
     * Statuses for namespace sync
     */
    public @interface Status {}

    @Status
    String mStatus;

    String mNamespace;

    String mMessage;

    public NamespaceSyncInfo(String namespace, @Status String status) {
        this(namespace, status, "");
    }

    /**
     * Message may be null here, unlike the two-argument path, which always stores an empty string.
     */
    public NamespaceSyncInfo(String namespace, @Status String status, @Nullable String message) {
        mNamespace = namespace;
        mStatus = status;
        mMessage = message;
    }
}
