// Stand-in for Play services Tasks' OnFailureListener (local stand-in: the real client library
// is not available to this build).
package com.google.android.gms.tasks;

/** Called when a {@link Task} has failed, with the exception it failed with. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
