package com.lu.smartHD;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** The system's answer to a receiver's peekService: the binder of that service if it runs and is bound. */
@Implements(BroadcastReceiver.class)
public class ShadowServicePeek extends ShadowBroadcastReceiver {

    @Implementation
    protected IBinder peekService(Context context, Intent service) {
        return AppRunner.running == null ? null : AppRunner.running.peek(service);
    }
}
