// Stand-in for Firebase Auth's FirebaseAuthException (local stand-in: the real client library is
// not available to this build).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * An authentication failure. The error code (e.g. "ERROR_USER_NOT_FOUND") is taken as the real
 * constructor takes it, but since no caller reads it back it is not kept.
 */
public class FirebaseAuthException extends FirebaseException {

    public FirebaseAuthException(String errorCode, String detailMessage) {
        // errorCode is ignored here, unlike the real class, whose getErrorCode returns it.
        super(detailMessage);
    }
}
