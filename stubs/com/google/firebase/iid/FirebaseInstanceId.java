// Stand-in for Firebase Instance ID (local stand-in: the real client library is not available to
// this build). The token is made up locally, once per process, and never sent anywhere.
package com.google.firebase.iid;

import java.security.SecureRandom;

/** This install's identity for Cloud Messaging. */
public class FirebaseInstanceId {

    private static final String TOKEN_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /** Guarded by INSTANCE. */
    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The messaging token of this install: random, made on first call, then the same for the
     * rest of the process. Shaped like a real one: an 11-character instance id, ":", and 140
     * characters.
     */
    public synchronized String getToken() {
        // Never null here; the real getToken gives null until a token has been fetched.
        if (token == null) {
            SecureRandom random = new SecureRandom();
            token = randomChars(random, 11) + ":" + randomChars(random, 140);
        }
        return token;
    }

    private static String randomChars(SecureRandom random, int count) {
        StringBuilder chars = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            chars.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
        }
        return chars.toString();
    }
}
