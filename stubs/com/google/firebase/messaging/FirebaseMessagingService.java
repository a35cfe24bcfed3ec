// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (local stand-in: the real
// client library is not available to this build). A plain Service: nothing here receives
// messages; a test builds a RemoteMessage and calls onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Subclasses are handed incoming messages through onMessageReceived. */
public class FirebaseMessagingService extends Service {

    /** Called with each message received while the app is in the foreground. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
