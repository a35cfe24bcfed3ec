// Stand-in for Firebase Realtime Database's DatabaseError (local stand-in: the real client
// library is not available to this build). The in-memory database never cancels a listener, so
// no DatabaseError is ever made; the type is here for ValueEventListener.onCancelled.
package com.google.firebase.database;

/** Why a listener was cancelled (never, with the in-memory stand-in). */
public class DatabaseError {

    private DatabaseError() {
    }
}
