/*
 * Logs each incoming FCM message and ignores its content, so such messages cause no further work.
 */
package com.lu.smartHD.pushnotifications;

import app.log.Logger;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives FCM messages and discards them
 * */
public class MyFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message){
        Logger.debug("BEFIRST_FCMListServ","Received BeFirst message, discarding...");
    }
}
