/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService: pushes come
 * from Google's server, which is not here. A plain Service base class; the host (a test) delivers
 * a push by calling onMessageReceived(new RemoteMessage(data)) on the app's subclass.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
