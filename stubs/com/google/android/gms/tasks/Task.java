// Stand-in for Play services Tasks' Task (local stand-in: the real client library is not
// available to this build). Tasks made here are complete from the start (see Tasks); as with the
// real client, listeners are still never called inline: each is posted to the main looper, so a
// Robolectric test has to idle the main looper to see them run.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The outcome of an asynchronous operation: either a success (with a result) or a failure (with
 * an exception).
 */
public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** True when the task completed without an exception. */
    public boolean isSuccessful() {
        return exception == null;
    }

    /** The exception the task failed with, or null when it succeeded. */
    public Exception getException() {
        return exception;
    }

    /** Calls the listener on the main thread with this task. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(null, listener);
    }

    /**
     * Calls the listener on the main thread with this task, unless the activity has been destroyed
     * by then (the real client drops activity-scoped listeners when the activity stops).
     */
    public Task<TResult> addOnCompleteListener(Activity activity,
            final OnCompleteListener<TResult> listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        post(activity, new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /**
     * Calls the listener on the main thread with the exception if this task failed (unless the
     * activity has been destroyed by then); does nothing for a successful task.
     */
    public Task<TResult> addOnFailureListener(Activity activity, final OnFailureListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        if (exception != null) {
            post(activity, new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            });
        }
        return this;
    }

    private static void post(final Activity activity, final Runnable delivery) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked at delivery, so a listener still runs after onStop until the activity is
                // destroyed; the real client drops it at onStop.
                if (activity != null && activity.isDestroyed()) {
                    return;
                }
                delivery.run();
            }
        });
    }
}
