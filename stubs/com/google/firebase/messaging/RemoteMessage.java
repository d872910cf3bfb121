package com.google.firebase.messaging;

/**
 * Stand-in for a push message.
 */
public class RemoteMessage {
}
