// Stand-in for Firebase Realtime Database: an in-memory JSON tree for this process (local
// stand-in: the real client library is not available to this build). It starts from the seed
// /firebase-database-seed.json on the class path; see Repo for how long data lasts and how
// listeners are told.
package com.google.firebase.database;

import java.util.Collections;

/** The entry point of the database. */
public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    /**
     * Needs no FirebaseApp initialisation here, unlike the real getInstance, which throws
     * IllegalStateException when the default FirebaseApp has not been initialised.
     */
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** A reference to the root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }
}
