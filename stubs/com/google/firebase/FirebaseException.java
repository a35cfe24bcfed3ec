// Stand-in for Firebase's base FirebaseException (local stand-in: the real client library is not
// available to this build).
package com.google.firebase;

/** Base class of the exceptions that Firebase services report through failed tasks. */
public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
