// Stand-in for Firebase Instance ID's FirebaseInstanceIdService (local stand-in: the real client
// library is not available to this build). A plain Service: nothing here starts it or calls
// onTokenRefresh, since the local token never changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Subclasses are told, through onTokenRefresh, when the install's token changes. */
public class FirebaseInstanceIdService extends Service {

    /** Called when the token has changed; read the new one from FirebaseInstanceId. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
