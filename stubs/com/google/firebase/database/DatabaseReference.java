// Stand-in for Firebase Realtime Database's DatabaseReference (local stand-in: the real client
// library is not available to this build). A path into the in-memory JSON tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.List;

/** A location in the database, to read, write and listen to. */
public class DatabaseReference {

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object PUSH_LOCK = new Object();
    /** Guarded by PUSH_LOCK. */
    private static long lastPushTime = Long.MIN_VALUE;
    private static final int[] lastPushTail = new int[12];

    private final List<String> path;

    DatabaseReference(List<String> path) {
        this.path = path;
    }

    /**
     * The location at a relative "/"-separated path below this one; empty segments are skipped,
     * so child("") is this same location.
     */
    public DatabaseReference child(String pathString) {
        // Invalid keys throw IllegalArgumentException here, where the real client throws
        // DatabaseException.
        List<String> more = Nodes.parsePath(pathString);
        if (more.isEmpty()) {
            return this;
        }
        return new DatabaseReference(Nodes.append(path, more));
    }

    /**
     * A new child location with a unique 20-character key that sorts after every key pushed
     * before it (8 characters of time, then 12 that are random, or one more than the previous
     * key's within the same millisecond). Nothing is written.
     */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    /**
     * Replaces the data here: a String, Number, Boolean, Map, List or object (read through its
     * public getters and fields); null removes it. Lists are kept as children keyed "0", "1", ...
     * Lasting listeners whose data changes are told (on the main looper).
     */
    public Task<Void> setValue(Object value) {
        // Unstorable values throw IllegalArgumentException here, where the real client throws
        // DatabaseException.
        Repo.write(path, Nodes.fromJava(value));
        return Tasks.forResult(null);
    }

    /** Removes the data here (and below). */
    public Task<Void> removeValue() {
        Repo.write(path, null);
        return Tasks.forResult(null);
    }

    /**
     * Tells the listener the data here on the main looper now, and again after every change to
     * it, until removed. Returns the listener.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Repo.listen(path, listener, false);
        return listener;
    }

    /** Tells the listener the data here once, on the main looper. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Repo.listen(path, listener, true);
    }

    /**
     * Stops telling the listener about this location (deliveries not yet run are dropped). As in
     * the real client, a null listener throws.
     */
    public void removeEventListener(ValueEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        Repo.unlisten(path, listener);
    }

    /** The last key of the path, null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Nothing to do: all the data is always here. */
    public void keepSynced(boolean keepSynced) {
    }

    private static String nextPushKey() {
        synchronized (PUSH_LOCK) {
            long now = System.currentTimeMillis();
            if (now > lastPushTime) {
                lastPushTime = now;
                for (int i = 0; i < lastPushTail.length; i++) {
                    lastPushTail[i] = RANDOM.nextInt(PUSH_CHARS.length());
                }
            } else {
                // Same millisecond (or the clock went back): keep the time, count the tail up.
                int i = lastPushTail.length - 1;
                while (i >= 0 && lastPushTail[i] == PUSH_CHARS.length() - 1) {
                    lastPushTail[i] = 0;
                    i--;
                }
                if (i >= 0) {
                    lastPushTail[i]++;
                } else {
                    lastPushTime++;
                }
            }
            char[] key = new char[20];
            long time = lastPushTime;
            for (int i = 7; i >= 0; i--) {
                key[i] = PUSH_CHARS.charAt((int) (time % PUSH_CHARS.length()));
                time /= PUSH_CHARS.length();
            }
            for (int i = 0; i < lastPushTail.length; i++) {
                key[8 + i] = PUSH_CHARS.charAt(lastPushTail[i]);
            }
            return new String(key);
        }
    }
}
