// Stand-in for the Android support library (support-v4): LocalBroadcastManager, running on top
// of the platform (BroadcastReceiver, IntentFilter matching, the main Looper).
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends intents to receivers registered in the same process. Delivery: sendBroadcast called on
 * the main thread calls the matching receivers at once, before it returns (no looper idling
 * needed); called from another thread it posts the delivery to the main looper. Receivers get
 * the application context.
 */
public final class LocalBroadcastManager {

    private static final String TAG = "LocalBroadcastManager";
    private static final Object LOCK = new Object();
    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> mReceivers = new ArrayList<>();
    private final List<IntentFilter> mFilters = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        mAppContext = appContext;
    }

    /** The instance for the application of the given context (a new application gets a new one). */
    public static LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        synchronized (LOCK) {
            // A new application context replaces the instance; support-v4 keeps the first one for
            // the whole process.
            if (sInstance == null || sInstance.mAppContext != app) {
                sInstance = new LocalBroadcastManager(app);
            }
            return sInstance;
        }
    }

    /** Registers a receiver for intents matching the filter. */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mReceivers) {
            mReceivers.add(receiver);
            mFilters.add(filter);
        }
    }

    /** Removes every registration of the receiver. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mReceivers) {
            for (int i = mReceivers.size() - 1; i >= 0; i--) {
                if (mReceivers.get(i) == receiver) {
                    mReceivers.remove(i);
                    mFilters.remove(i);
                }
            }
        }
    }

    /** Delivers the intent to matching receivers; returns whether any matched. */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matched = new ArrayList<>();
        String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
        synchronized (mReceivers) {
            for (int i = 0; i < mReceivers.size(); i++) {
                if (mFilters.get(i).match(intent.getAction(), type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), TAG) >= 0) {
                    matched.add(mReceivers.get(i));
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        // Inline on the main thread; support-v4 always posts, and only its sendBroadcastSync
        // delivers at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(matched, intent);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(matched, intent);
                }
            });
        }
        return true;
    }

    private void deliver(List<BroadcastReceiver> receivers, Intent intent) {
        for (BroadcastReceiver receiver : receivers) {
            receiver.onReceive(mAppContext, intent);
        }
    }
}
