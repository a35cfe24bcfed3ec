// Stand-in for Firebase Cloud Messaging's RemoteMessage (local stand-in: the real client library
// is not available to this build). A message read from a Bundle laid out as the messaging
// intent's extras: "from" is the sender, "gcm.notification.body" the notification's body, and
// every other string entry (except "collapse_key", "message_type" and keys starting with
// "google." or "gcm.") is the data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A Cloud Messaging message. */
public class RemoteMessage {

    private static final String FROM = "from";
    private static final String NOTIFICATION_BODY = "gcm.notification.body";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : new Bundle(bundle);
    }

    /** The sender ("from"), or null. */
    public String getFrom() {
        return bundle.getString(FROM);
    }

    /** The data payload: the message's own string entries; empty when there are none. */
    @SuppressWarnings("deprecation") // Bundle.get: the entries' types are not known beforehand
    public Map<String, String> getData() {
        Map<String, String> data = new LinkedHashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !isReserved(key)) {
                data.put(key, (String) value);
            }
        }
        return Collections.unmodifiableMap(data);
    }

    /** The notification part, or null when the message has no "gcm.notification.body". */
    public Notification getNotification() {
        String body = bundle.getString(NOTIFICATION_BODY);
        return body == null ? null : new Notification(body);
    }

    private static boolean isReserved(String key) {
        return key.equals(FROM) || key.equals("collapse_key") || key.equals("message_type")
                || key.startsWith("google.") || key.startsWith("gcm.");
    }

    /** The notification part of a message. */
    public static class Notification {

        /**
         * Holds only the body; the real Notification also gives the title, icon, tag, color and
         * sound.
         */
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
