package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;

/**
 * Firebase's own steps when its server gives the app a new token, as on a phone (FirebaseMessaging
 * keeps it in its token store, then hands it to the app's messaging service through ServiceStarter).
 * The server's answer is the one part that is not Firebase's; this package gives access to its classes.
 */
public final class NewToken {

    public static void deliver(Context context, String token) {
        new Store(context).saveToken("", Metadata.getDefaultSenderId(FirebaseApp.getInstance()), token,
                new Metadata(context).getAppVersionCode());
        ServiceStarter.getInstance().startMessagingService(context,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
    }
}
