// Stand-in for Firebase Storage (local stand-in: the real client library is not available to this
// build). Objects are plain files in a local folder; see StorageReference.
package com.google.firebase.storage;

/** The entry point of storage. */
public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** A reference to the root of the bucket. */
    public StorageReference getReference() {
        return new StorageReference("");
    }
}
