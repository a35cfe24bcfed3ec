// Stand-in for Firebase Auth's FirebaseUser (local stand-in: the real client library is not
// available to this build). A user of the in-memory FirebaseAuth stand-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/** A signed-up user: a unique random uid and the e-mail it signed up with. */
public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Changes the password. Fails with FirebaseAuthWeakPasswordException for a password under 6
     * characters, FirebaseAuthInvalidUserException when the account is gone.
     */
    public Task<Void> updatePassword(String password) {
        return FirebaseAuth.updatePassword(this, password);
    }
}
