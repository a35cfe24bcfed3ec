// Stand-in for Play services Tasks' Tasks factory (local stand-in: the real client library is
// not available to this build). Only the two factories that the other local stand-ins (Firebase
// Auth, Realtime Database) use to hand back already-completed tasks.
package com.google.android.gms.tasks;

/** Makes tasks that are already complete. */
public final class Tasks {

    private Tasks() {
    }

    /** A task that has completed successfully with the given result. */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    /** A task that has failed with the given exception. */
    public static <TResult> Task<TResult> forException(Exception e) {
        if (e == null) {
            throw new NullPointerException("Exception must not be null");
        }
        return new Task<>(null, e);
    }
}
