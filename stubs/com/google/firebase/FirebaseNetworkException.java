// Stand-in for Firebase's FirebaseNetworkException (local stand-in: the real client library is not
// available to this build). The in-memory stand-ins never use a network, so nothing here raises
// it; it exists for callers that catch it.
package com.google.firebase;

/** A Firebase operation failed because the network could not be reached. */
public class FirebaseNetworkException extends FirebaseException {

    public FirebaseNetworkException(String message) {
        super(message);
    }
}
