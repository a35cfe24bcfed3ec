// Stand-in for Firebase Auth's FirebaseAuthInvalidUserException (local stand-in: the real client
// library is not available to this build).
package com.google.firebase.auth;

/** No account matches the given e-mail (or the account no longer exists). */
public class FirebaseAuthInvalidUserException extends FirebaseAuthException {

    public FirebaseAuthInvalidUserException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
