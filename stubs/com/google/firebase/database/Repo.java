// Part of the local stand-in for Firebase Realtime Database (the real client library is not
// available to this build): the in-memory tree and the value listeners on it.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * The one database of the process. It starts from the JSON seed on the class path
 * ({@value #SEED}) and is started afresh, with every listener dropped, when a different
 * {@link Application} shows up (as Robolectric makes one for every test): state lasts as long as
 * the process, as an in-memory database would.
 *
 * <p>Every delivery is posted to the main looper and carries the data as it was when the listener
 * was added or when the change was made; a registration removed before its delivery runs is not
 * called.
 */
final class Repo {

    static final String SEED = "/firebase-database-seed.json";

    private static final Object LOCK = new Object();

    /** Guarded by LOCK. */
    private static Object root;
    private static boolean started;
    private static WeakReference<Application> owner;
    private static final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final boolean once;
        /** Written under LOCK, read on the main thread. */
        volatile boolean active = true;

        Registration(List<String> path, ValueEventListener listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }
    }

    private Repo() {
    }

    /** Puts node (null removes) at path and tells the lasting listeners whose data changed. */
    static void write(List<String> path, Object node) {
        synchronized (LOCK) {
            checkProcess();
            Object before = root;
            // Unlike the real client, which also sends each write to the server and to other
            // clients, this changes only the in-memory tree and this process's listeners.
            Object after = Nodes.set(root, path, 0, node);
            if (after == before) {
                return;
            }
            root = after;
            for (Registration registration : registrations) {
                if (registration.once) {
                    continue;
                }
                Object was = Nodes.get(before, registration.path);
                Object is = Nodes.get(after, registration.path);
                if (was != is && !Objects.equals(was, is)) {
                    deliver(registration, is);
                }
            }
        }
    }

    /** Registers the listener at path and delivers the data there now (posted). */
    static void listen(List<String> path, ValueEventListener listener, boolean once) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        synchronized (LOCK) {
            checkProcess();
            Registration registration = new Registration(path, listener, once);
            registrations.add(registration);
            deliver(registration, Nodes.get(root, path));
        }
    }

    /** Removes every registration of the listener at path, so pending deliveries are dropped. */
    static void unlisten(List<String> path, ValueEventListener listener) {
        synchronized (LOCK) {
            checkProcess();
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration registration = it.next();
                if (registration.listener == listener && registration.path.equals(path)) {
                    registration.active = false;
                    it.remove();
                }
            }
        }
    }

    private static void deliver(final Registration registration, final Object node) {
        final String key = registration.path.isEmpty()
                ? null : registration.path.get(registration.path.size() - 1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!registration.active) {
                    return;
                }
                if (registration.once) {
                    synchronized (LOCK) {
                        registration.active = false;
                        registrations.remove(registration);
                    }
                }
                registration.listener.onDataChange(new DataSnapshot(key, node));
            }
        });
    }

    /** Loads the seed the first time, and starts afresh for a new Application. */
    private static void checkProcess() {
        Application app = currentApplication();
        Application previous = owner == null ? null : owner.get();
        if (started && (app == null || app == previous)) {
            return;
        }
        if (started && owner == null) {
            owner = new WeakReference<>(app); // the first Application seen keeps what was there
            return;
        }
        for (Registration registration : registrations) {
            registration.active = false;
        }
        registrations.clear();
        root = loadSeed();
        started = true;
        owner = app == null ? null : new WeakReference<>(app);
    }

    private static Application currentApplication() {
        try {
            return ActivityThread.currentApplication();
        } catch (Throwable notOnAndroid) {
            return null;
        }
    }

    private static Object loadSeed() {
        try (InputStream in = Repo.class.getResourceAsStream(SEED)) {
            if (in == null) {
                Log.w("FirebaseDatabase", "No seed " + SEED + " on the class path: starting empty");
                return null;
            }
            return Nodes.fromJson(Nodes.MAPPER.readTree(in));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the database seed " + SEED, e);
        }
    }
}
