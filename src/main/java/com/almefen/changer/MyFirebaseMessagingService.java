/*
 * Receives Firebase Cloud Messaging messages; onMessageReceived only passes each one to the
 * library's default handling and adds nothing.
 */
package com.almefen.changer;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

}
