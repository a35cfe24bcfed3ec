/*
 * Ties a Firebase messaging token to the signed-in user's record in the users node. On refresh,
 * the token is stored in the preferences and then passed to saveDeviceToken. That method reads the
 * whole users node once, strips the token from each record that lists it, and appends it to the
 * signed-in user's record. The fields user, userRef and appUser are shared between saveDeviceToken
 * and the listener it registers.
 */
package com.renralin.autoassistant.classes;

import com.renralin.autoassistant.data.DatabaseHolder;
import com.renralin.autoassistant.data.PreferenceHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.ArrayList;
import java.util.List;

public class NotificationInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "NotificationIIDService";
    FirebaseUser user;
    DatabaseReference userRef;
    AppUser appUser;

    @Override
    public void onTokenRefresh() {
        String deviceToken = FirebaseInstanceId.getInstance().getToken();
        PreferenceHelper.setDevice(this, deviceToken);
        saveDeviceToken(deviceToken);
    }

    /**
     * Runs asynchronously: the method returns once the single-value listener is registered, and
     * every read and write happens later in onDataChange.
     */
    public void saveDeviceToken(final String token) {
        user = FirebaseAuth.getInstance().getCurrentUser();
        userRef = DatabaseHolder.getDatabase().getReference().child("users");

        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot userSnapshot : dataSnapshot.getChildren()) {

                    //controlla se ci sono vecchi record che contengono lo stesso deviceToken e cancellali per evitare doppioni
                    AppUser storedUser = userSnapshot.getValue(AppUser.class);
                    // Each record holding the token is rewritten without it, the signed-in user's
                    // own record included. A token already stored there is therefore removed and
                    // then appended again below; for example, devices [t1, tok] becomes [t1] and
                    // then [t1, tok].
                    List<String> devices = storedUser.getDevices();
                    if(devices != null && devices.contains(token)) {
                        devices.remove(token);
                        storedUser.setDevices(devices);
                        userRef.child(userSnapshot.getKey()).setValue(storedUser);
                    }

                    //estraggo l'utente loggato dal dataSnapshot
                    if(user != null && userSnapshot.getKey().equals(user.getUid())) {
                        // This is the same object edited above, so the later append starts from
                        // the already cleaned list.
                        appUser = storedUser;
                    }
                }

                // The token is only added when a signed-in user has a record; otherwise it is
                // still removed from every record and kept in the preferences.
                if(user != null && appUser != null) {
                    List<String> devices = appUser.getDevices();
                    // A record with no devices list gets a new one holding only this token.
                    if(devices == null) devices = new ArrayList<>();
                    devices.add(token);
                    appUser.setDevices(devices);
                    userRef.child(user.getUid()).setValue(appUser);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

        });

    }

}
