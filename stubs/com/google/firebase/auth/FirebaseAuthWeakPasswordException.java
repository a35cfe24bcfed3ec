// Stand-in for Firebase Auth's FirebaseAuthWeakPasswordException (local stand-in: the real client
// library is not available to this build). As in the real hierarchy it is a kind of
// invalid-credentials exception, so it has to be caught before that one.
package com.google.firebase.auth;

/** The password is too weak: shorter than 6 characters. */
public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {

    /**
     * No reason string or getReason here, unlike the real class.
     */
    public FirebaseAuthWeakPasswordException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
