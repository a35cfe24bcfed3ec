// Stand-in for Play services Tasks' OnCompleteListener (local stand-in: the real client library
// is not available to this build).
package com.google.android.gms.tasks;

/** Called once a {@link Task} has completed, successfully or not. */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
