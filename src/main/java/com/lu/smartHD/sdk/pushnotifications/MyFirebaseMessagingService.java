package com.lu.smartHD.sdk.pushnotifications;

import app.log.Logger;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.debug("NEW_TOKEN",token);
        Intent resultIntent = new Intent(this, RegistrationIntentService.class);
        startService(resultIntent);

    }
}
