package com.renralin.autoassistant;

import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.renralin.autoassistant.data.DatabaseHolder;

import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the job tests: the database and the accounts live in the stand-ins, whose
 * answers arrive on the main looper.
 */
public final class AppTestSupport {

    /**
     * Only static helpers; no instances.
     */
    private AppTestSupport() {
    }

    /** Runs everything posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper (delayed screen changes). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static DatabaseReference ref(String path) {
        return DatabaseHolder.getDatabase().getReference().child(path);
    }

    public static void put(String path, Object value) {
        // The write completes through the main looper, so idle before returning; screens already
        // listening on the path get the change before the caller asserts.
        ref(path).setValue(value);
        idle();
    }

    /** The value stored at path, as the database client reads it. */
    public static <T> T read(String path, Class<T> type) {
        return snapshot(path).getValue(type);
    }

    public static DataSnapshot snapshot(String path) {
        // A one-element array because the anonymous listener can only capture effectively final
        // locals. It stays null if the read is cancelled or no answer arrives during idle.
        final DataSnapshot[] result = new DataSnapshot[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                result[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return result[0];
    }

    /** Waits until Glide has put a loaded image in place of the layout's placeholder. */
    public static void awaitLoaded(ImageView view) throws InterruptedException {
        // Glide decodes off the main thread, so sleep and then idle to deliver its result. This
        // gives at most 100 tries of 50 ms, about 5 s.
        for (int i = 0; i < 100 && !(view.getDrawable() instanceof GlideBitmapDrawable); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(view.getDrawable() instanceof GlideBitmapDrawable);
    }

    /** Creates an account and leaves it signed in; returns its uid. */
    public static String signUp(String email, String password) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        idle();
        // Throws NullPointerException if creating the account left no user signed in.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }
}
