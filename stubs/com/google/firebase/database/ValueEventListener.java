// Stand-in for Firebase Realtime Database's ValueEventListener (local stand-in: the real client
// library is not available to this build).
package com.google.firebase.database;

/** Told the data at a location, on the main thread, when added and (if lasting) on each change. */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    /** Never called by the in-memory stand-in: it has no permissions to be refused. */
    void onCancelled(DatabaseError error);
}
