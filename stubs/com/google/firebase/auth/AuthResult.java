// Stand-in for Firebase Auth's AuthResult (local stand-in: the real client library is not
// available to this build). Only the type of the sign-in and create-user tasks; the callers read
// the signed-in user from FirebaseAuth.getCurrentUser() instead, so it has no members here.
package com.google.firebase.auth;

/** The result of a successful sign-in or account creation. */
public interface AuthResult {
}
