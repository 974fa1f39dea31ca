package com.lu.smartHD.sdk.pushnotifications;

import app.log.Logger;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lu.smartHD.sdk.service.PreferenceSettings;

public class RegistrationIntentService extends FirebaseMessagingService {

    private static final String[] TOPICS = {"global"};

    private boolean saveToken(String token) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        PreferenceSettings.setFcmKey(token, sharedPreferences);
        Logger.debug("MyFirebaseMsgService", "Saved FCM token to Settings");
        return true;
    }

    private void saveTokenSent(boolean token) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("sentTokenToServer", token).apply();

    }

    private void subscribeToTopics() {
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    /** A plain start by the app (no Firebase action) is handled here instead of being dropped. */
    @Override
    protected Intent getStartCommandIntent(Intent intent) {
        return intent.getAction() == null ? intent : super.getStartCommandIntent(intent);
    }

    /** On a plain start the current token is asked for and handled as a new one. */
    @Override
    public void handleIntent(Intent intent) {
        if (intent.getAction() == null) {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this::onNewToken);
        } else {
            super.handleIntent(intent);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.info("MyFirebaseMsgService", "Received FCM message: " + remoteMessage.getData().toString());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.info("MyFirebaseMsgService", "New FCM Registration Token: " + token);
        boolean saved = saveToken(token);
        boolean tokenSent = false;
        if (saved) {
            subscribeToTopics();
            tokenSent = true;
        }
        saveTokenSent(tokenSent);

        // Notify listeners that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

}
