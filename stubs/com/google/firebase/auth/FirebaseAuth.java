// Stand-in for Firebase Authentication (local stand-in: the real client library is not available
// to this build). E-mail/password accounts live in memory for the life of the process; nothing is
// sent anywhere. Results come back as already-completed Tasks whose listeners run on the main
// looper.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * E-mail/password authentication against accounts kept in memory.
 *
 * <p>Accounts belong to the running process, which is taken to be the current
 * {@link Application}: when a different Application object shows up (as Robolectric makes one for
 * every test) all accounts are forgotten and nobody is signed in, as after a fresh install.
 *
 * <p>Unlike the real client, empty e-mails or passwords do not throw: they fail the task like any
 * other malformed e-mail or wrong password.
 */
public class FirebaseAuth {

    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");
    private static final String UID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int UID_LENGTH = 28;

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Accounts by lower-cased e-mail. Guarded by LOCK. */
    private static Map<String, Account> accounts = new HashMap<>();
    /** The signed-in user, or null. Guarded by LOCK. */
    private static FirebaseUser currentUser;
    /** The Application the state above belongs to. Guarded by LOCK. */
    private static WeakReference<Application> owner;

    private static final class Account {
        final FirebaseUser user;
        String password;

        Account(FirebaseUser user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    private FirebaseAuth() {
    }

    /**
     * Needs no FirebaseApp initialisation here, unlike the real getInstance, which throws
     * IllegalStateException when the default FirebaseApp has not been initialised.
     */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Signs in. Fails with FirebaseAuthInvalidCredentialsException for a malformed e-mail or a
     * wrong password, FirebaseAuthInvalidUserException when no account has this e-mail.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        synchronized (LOCK) {
            checkProcess();
            if (!isWellFormed(email)) {
                return Tasks.forException(badEmail());
            }
            Account account = accounts.get(normalize(email));
            if (account == null) {
                return Tasks.forException(new FirebaseAuthInvalidUserException(
                        "ERROR_USER_NOT_FOUND", "There is no user record corresponding to this"
                        + " identifier. The user may have been deleted."));
            }
            if (password == null || !password.equals(account.password)) {
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                        "ERROR_WRONG_PASSWORD",
                        "The password is invalid or the user does not have a password."));
            }
            currentUser = account.user;
            return Tasks.forResult(result());
        }
    }

    /**
     * Creates an account and signs it in. Fails with FirebaseAuthInvalidCredentialsException for a
     * malformed e-mail, FirebaseAuthWeakPasswordException for a password under 6 characters,
     * FirebaseAuthUserCollisionException when the e-mail is already taken.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        synchronized (LOCK) {
            checkProcess();
            if (!isWellFormed(email)) {
                return Tasks.forException(badEmail());
            }
            if (isWeak(password)) {
                return Tasks.forException(weakPassword());
            }
            String key = normalize(email);
            if (accounts.containsKey(key)) {
                return Tasks.forException(new FirebaseAuthUserCollisionException(
                        "ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account."));
            }
            FirebaseUser user = new FirebaseUser(newUid(), email);
            accounts.put(key, new Account(user, password));
            currentUser = user;
            return Tasks.forResult(result());
        }
    }

    /** The signed-in user, or null when signed out. */
    public FirebaseUser getCurrentUser() {
        synchronized (LOCK) {
            checkProcess();
            return currentUser;
        }
    }

    public void signOut() {
        synchronized (LOCK) {
            checkProcess();
            currentUser = null;
        }
    }

    /**
     * Pretends to send a password-reset mail: succeeds for a known e-mail (nothing is sent), fails
     * with FirebaseAuthInvalidUserException for an unknown one and
     * FirebaseAuthInvalidCredentialsException for a malformed one.
     */
    public Task<Void> sendPasswordResetEmail(String email) {
        synchronized (LOCK) {
            checkProcess();
            if (!isWellFormed(email)) {
                return Tasks.forException(badEmail());
            }
            if (!accounts.containsKey(normalize(email))) {
                return Tasks.forException(new FirebaseAuthInvalidUserException(
                        "ERROR_USER_NOT_FOUND", "There is no user record corresponding to this"
                        + " identifier. The user may have been deleted."));
            }
            return Tasks.forResult(null);
        }
    }

    /** Backs FirebaseUser.updatePassword. */
    static Task<Void> updatePassword(FirebaseUser user, String password) {
        // A sign-in of any age is accepted here, unlike the real client, which can fail this with
        // FirebaseAuthRecentLoginRequiredException.
        synchronized (LOCK) {
            checkProcess();
            if (isWeak(password)) {
                return Tasks.forException(weakPassword());
            }
            Account account = accounts.get(normalize(user.getEmail()));
            if (account == null || account.user != user) {
                return Tasks.forException(new FirebaseAuthInvalidUserException(
                        "ERROR_USER_NOT_FOUND", "This user's account no longer exists."));
            }
            account.password = password;
            return Tasks.forResult(null);
        }
    }

    /** Forgets every account when the process (the current Application) is a new one. */
    private static void checkProcess() {
        Application app = currentApplication();
        if (app == null) {
            return;
        }
        Application previous = owner == null ? null : owner.get();
        if (previous == app) {
            return;
        }
        if (owner != null) {
            accounts = new HashMap<>();
            currentUser = null;
        }
        owner = new WeakReference<>(app);
    }

    private static Application currentApplication() {
        try {
            return ActivityThread.currentApplication();
        } catch (Throwable notOnAndroid) {
            return null;
        }
    }

    private static AuthResult result() {
        return new AuthResult() {
        };
    }

    private static boolean isWellFormed(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    private static boolean isWeak(String password) {
        return password == null || password.length() < MIN_PASSWORD_LENGTH;
    }

    private static String normalize(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    private static FirebaseAuthInvalidCredentialsException badEmail() {
        return new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL",
                "The email address is badly formatted.");
    }

    private static FirebaseAuthWeakPasswordException weakPassword() {
        return new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                "The given password is invalid. [ Password should be at least "
                + MIN_PASSWORD_LENGTH + " characters ]");
    }

    private static String newUid() {
        while (true) {
            StringBuilder uid = new StringBuilder(UID_LENGTH);
            for (int i = 0; i < UID_LENGTH; i++) {
                uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
            }
            String candidate = uid.toString();
            boolean taken = false;
            for (Account account : accounts.values()) {
                if (account.user.getUid().equals(candidate)) {
                    taken = true;
                    break;
                }
            }
            if (!taken) {
                return candidate;
            }
        }
    }
}
