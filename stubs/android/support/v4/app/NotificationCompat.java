// Stand-in for the Android support library (support-v4): NotificationCompat.Builder, running on
// top of the platform android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

/** Helper for building notifications. */
public class NotificationCompat {

    /** Builds a notification through the platform builder. */
    @SuppressWarnings("deprecation")
    public static class Builder {

        /** Channel used on API 26+, created on first build() when missing. */
        private static final String DEFAULT_CHANNEL_ID = "default";

        private final Context mContext;
        private final Notification.Builder mBuilder;

        public Builder(Context context) {
            mContext = context;
            mBuilder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setSound(Uri sound) {
            mBuilder.setSound(sound);
            return this;
        }

        /** Builds the notification; on API 26+ it goes to a default channel. */
        public Notification build() {
            // Unlike support-v4, which leaves the channel unset, this creates and sets a "default"
            // channel on API 26+.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager manager =
                        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null && manager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                    manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID,
                            "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
                }
                mBuilder.setChannelId(DEFAULT_CHANNEL_ID);
            }
            return mBuilder.build();
        }
    }
}
