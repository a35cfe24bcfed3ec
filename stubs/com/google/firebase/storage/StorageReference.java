// Stand-in for Firebase Storage's StorageReference (local stand-in: the real client library is
// not available to this build). A path in the bucket; the object's bytes are the file at that
// path under the local folder named by the system property "firebase.storage.dir" (default
// "firebase-storage" under java.io.tmpdir), which FirebaseUI's FirebaseImageLoader stand-in reads.
package com.google.firebase.storage;

/** A location (folder or object) in storage. */
public class StorageReference {

    /** Without leading or trailing "/"; "" for the root. */
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** The location at a relative "/"-separated path below this one (empty segments skipped). */
    public StorageReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("childName cannot be null");
        }
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("Invalid storage path: " + pathString);
            }
            if (joined.length() > 0) {
                joined.append('/');
            }
            joined.append(segment);
        }
        return new StorageReference(joined.toString());
    }

    /** The path from the bucket's root, starting with "/", e.g. "/images/logo"; "/" for the root. */
    public String getPath() {
        return "/" + path;
    }
}
