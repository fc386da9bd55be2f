// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (served only as AARs that need
// a FirebaseApp and Google's push server). Android starts the service with the intent that
// carries a push (action com.google.firebase.MESSAGING_EVENT, the message's fields as extras) or
// a new token (action com.google.firebase.messaging.NEW_TOKEN, extra "token"); it hands them to
// onMessageReceived or onNewToken on the main thread and stops.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else if (intent != null) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}
}
