package com.facebook.secure.receiver;

/**
 * Handle on the receiver that got the intent, passed to doReceive. Receivers use no member of it
 * yet.
 */
public interface BroadcastReceiverLike {}
