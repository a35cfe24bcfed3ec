// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException (local stand-in: the real
// client library is not available to this build).
package com.google.firebase.auth;

/** The credentials are malformed or wrong: a badly formed e-mail or a wrong password. */
public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
