// Stand-in for Firebase Auth's FirebaseAuthUserCollisionException (local stand-in: the real
// client library is not available to this build).
package com.google.firebase.auth;

/** An account with the given e-mail already exists. */
public class FirebaseAuthUserCollisionException extends FirebaseAuthException {

    public FirebaseAuthUserCollisionException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
