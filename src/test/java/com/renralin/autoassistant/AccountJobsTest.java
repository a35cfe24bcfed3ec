/*
 * Robolectric tests that drive the account screens from end to end. Each job builds stored records
 * with the support helpers signUp and put, starts a screen, types into fields, clicks and answers
 * dialogs. It then checks which screen opens next, what the toasts and dialogs say, and what was
 * written to the database and to preferences. Screens that depend on timing are advanced with idle
 * and idleFor, so the asserted delays act as bounds on the screens' timers.
 */
package com.renralin.autoassistant;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.renralin.autoassistant.classes.AppUser;
import com.renralin.autoassistant.classes.Garage;
import com.renralin.autoassistant.data.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.renralin.autoassistant.AppTestSupport.awaitLoaded;
import static com.renralin.autoassistant.AppTestSupport.idle;
import static com.renralin.autoassistant.AppTestSupport.idleFor;
import static com.renralin.autoassistant.AppTestSupport.put;
import static com.renralin.autoassistant.AppTestSupport.read;
import static com.renralin.autoassistant.AppTestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-6: start, log in, password reset, register, confirm, slogan. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Folder used as the local storage root for Job 6; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * The application context that the screens under test share, so preference reads here see what
     * the screens saved.
     */
    private final android.content.Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds the screen with an empty intent and runs its lifecycle up to resumed through setup().
     * It then idles, so the screen's first callbacks run before the test looks.
     */
    private static <T extends Activity> T start(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, new Intent()).setup().get();
        idle();
        return activity;
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each launch can be
     * checked only once; null means nothing was started.
     */
    private static Class<?> next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : classOf(intent);
    }

    /**
     * Resolves the started component back to a Class so tests can compare classes with
     * assertEquals. An unknown class name fails the test.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks, then idles, so the handler's asynchronous work finishes before the next assertion.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * The most recently shown dialog, which can still be one shown earlier if nothing newer has
     * appeared.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The dialog must be an AlertDialog, and which is one of the DialogInterface.BUTTON_
     * constants.
     */
    private static void press(Dialog dialog, int which) {
        ((android.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** A user record with a garage code and the confirm flag, signed up and signed out again. */
    private String account(String email, String password, String code, boolean confirm) {
        // Signs out right after writing, so the screen under test starts with no session and has
        // to log in itself.
        String uid = signUp(email, password);
        AppUser user = new AppUser("Mario", "Rossi", "3331234567", code, "USER", false);
        user.setMail(email);
        user.setConfirm(confirm);
        put("users/" + uid, user);
        FirebaseAuth.getInstance().signOut();
        return uid;
    }

    private void saveLogin(String email, String password) {
        PreferenceHelper.setEmail(app, email);
        PreferenceHelper.setPassword(app, password);
    }

    /**
     * Sets only code, active and slogan; the other fields stay null or false.
     */
    private static Garage garage(String code, boolean active, String slogan) {
        Garage garage = new Garage();
        garage.setCode(code);
        garage.setActive(active);
        garage.setSlogan(slogan);
        return garage;
    }

    // Job 1
    @Test
    public void startRoutesBySavedAccountAndRecord() {
        // With no saved login, the splash opens the login screen straight away.
        assertEquals(LoginActivity.class, next(start(SplashActivity.class)));

        account("nocode@mail.it", "secret1", null, false);
        saveLogin("nocode@mail.it", "secret1");
        SplashActivity noCode = start(SplashActivity.class);
        // A record whose code is null reaches Home once 2.5 s of scheduled time have passed.
        idleFor(2500);
        assertEquals(HomeActivity.class, next(noCode));

        account("home@mail.it", "secret1", "", false);
        saveLogin("home@mail.it", "secret1");
        SplashActivity splash = start(SplashActivity.class);
        // With code "", nothing has started at 2.0 s but Home has started by 2.6 s, so the splash
        // delay lies between those bounds.
        idleFor(2000);
        assertNull(next(splash));
        idleFor(600);
        assertEquals(HomeActivity.class, next(splash));

        account("slogan@mail.it", "secret1", "OFF1", false);
        saveLogin("slogan@mail.it", "secret1");
        // Code "OFF1" with confirm false goes to the slogan screen and saves the code in
        // preferences.
        assertEquals(SloganActivity.class, next(start(SplashActivity.class)));
        assertEquals("OFF1", PreferenceHelper.getCode(app));

        account("confirm@mail.it", "secret1", "OFF1", true);
        saveLogin("confirm@mail.it", "secret1");
        // With confirm true, the same code leads to the confirm screen instead.
        assertEquals(ConfirmActivity.class, next(start(SplashActivity.class)));

        // The saved password no longer matches, so the splash shows the wrong-password dialog, and
        // its positive button leads to login.
        saveLogin("confirm@mail.it", "wrong12");
        splash = start(SplashActivity.class);
        Dialog error = dialog();
        assertEquals("La password inserita non è corretta!", message(error));
        press(error, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class, next(splash));
    }

    // Job 2
    @Test
    public void logInSavesCredentialsMovesTokenAndRoutes() {
        // The token of this device. The other account's list starts with this token plus
        // "phone-2", so the login has to move the token.
        String token = FirebaseInstanceId.getInstance().getToken();
        String other = account("other@mail.it", "secret1", "", false);
        AppUser otherUser = read("users/" + other, AppUser.class);
        otherUser.setDevices(Arrays.asList("phone-2", token));
        put("users/" + other, otherUser);
        String uid = account("mario@mail.it", "secret1", "", false);

        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.email_text, "mario@mail.it");
        // Only the email is filled, so the missing-field toast appears.
        click(login, R.id.login_btn);
        assertEquals("Email o password non inserite", ShadowToast.getTextOfLatestToast());

        type(login, R.id.password_text, "secret1");
        click(login, R.id.login_btn);
        assertEquals(HomeActivity.class, next(login));
        assertEquals("mario@mail.it", PreferenceHelper.getEmail(app));
        assertEquals("secret1", PreferenceHelper.getPassword(app));
        // After login the token belongs only to mario, and the other account keeps just "phone-2".
        assertEquals(Collections.singletonList(token), read("users/" + uid, AppUser.class).getDevices());
        assertEquals(Collections.singletonList("phone-2"), read("users/" + other, AppUser.class).getDevices());
    }

    @Test
    public void logInRefusalsShowTheirDialogsAndGarageUsersGoOn() {
        account("mario@mail.it", "secret1", "OFF1", true);
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.email_text, "nobody@mail.it");
        type(login, R.id.password_text, "secret1");
        click(login, R.id.login_btn);
        // An unknown email gives the invalid-address dialog, and dismissing it leaves the login
        // screen open for the next try.
        assertTrue(message(dialog()).startsWith("Indirizzo email non valido. "));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        type(login, R.id.email_text, "mario@mail.it");
        type(login, R.id.password_text, "secret2");
        click(login, R.id.login_btn);
        assertEquals("La password inserita non è corretta!", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // A wrong password opens no screen.
        assertNull(next(login));

        type(login, R.id.password_text, "secret1");
        click(login, R.id.login_btn);
        // A garage user with confirm true goes to the confirm screen, and the code is saved, as in
        // Job 1.
        assertEquals(ConfirmActivity.class, next(login));
        assertEquals("OFF1", PreferenceHelper.getCode(app));
    }

    // Job 3
    @Test
    public void passwordResetNeedsWellFormedMailAndKnownAccount() {
        account("mario@mail.it", "secret1", "", false);
        LoginActivity login = start(LoginActivity.class);
        // The reset dialog is opened once per mail, first for a known account, then for an unknown
        // one.
        for (String mail : new String[]{"mario@mail.it", "nobody@mail.it"}) {
            click(login, R.id.lost_psw_btn);
            Dialog reset = dialog();
            EditText field = reset.findViewById(R.id.change_pass_email);
            android.widget.Button send = ((android.app.AlertDialog) reset).getButton(DialogInterface.BUTTON_POSITIVE);
            // Send starts disabled and stays disabled for "mario@mail", which is refused as
            // incomplete; it is enabled only for the full address.
            assertFalse(send.isEnabled());
            field.setText("mario@mail");
            assertFalse(send.isEnabled());
            field.setText(mail);
            assertTrue(send.isEnabled());
            press(reset, DialogInterface.BUTTON_POSITIVE);
        }
        // The known account produced the sent toast, and the unknown one left the invalid-address
        // dialog as the latest dialog.
        assertEquals("La mail è stata inviata, controlla la tua posta.", ShadowToast.getTextOfLatestToast());
        assertEquals("Indirizzo email non valido!", message(dialog()));
    }

    /**
     * Fills every register field with valid values, so a test can break one field at a time.
     */
    private RegisterActivity fillRegister(String email, String password, String code) {
        RegisterActivity register = start(RegisterActivity.class);
        type(register, R.id.name_text, "Mario");
        type(register, R.id.surname_text, "Rossi");
        type(register, R.id.email_text, email);
        type(register, R.id.phone_text, "3331234567");
        type(register, R.id.password_text, password);
        type(register, R.id.repeat_text, password);
        type(register, R.id.code_text, code);
        return register;
    }

    /**
     * Register opens a dialog that the test answers. Going by the checks in Job 4 and the test
     * after it, the negative answer stores comunications false and the positive one stores true.
     */
    private static void answer(RegisterActivity register, int which) {
        click(register, R.id.register_btn);
        press(dialog(), which);
    }

    // Job 4
    @Test
    public void registerWithActiveGarageCodeStoresRecordAndShowsSlogan() {
        List<String> message = Arrays.asList("01/02/2024", "Oggetto", "Testo");
        Garage active = garage("OFF1", true, "Sempre con te");
        active.setMessages(Arrays.asList(message, message, message));
        // Both garages are active, so code OFF1 has to be matched to key g2 rather than to the
        // first garage.
        put("garages/g1", garage("OFF0", true, "Altra"));
        put("garages/g2", active);

        RegisterActivity register = fillRegister("mario@mail.it", "secret1", "OFF1");
        type(register, R.id.name_text, "");
        click(register, R.id.register_btn);
        assertEquals("Inserisci il Nome per continuare.", ShadowToast.getTextOfLatestToast());
        type(register, R.id.name_text, "Mario");
        click(register, R.id.state_text);
        Dialog picker = dialog();
        NumberPicker wheel = picker.findViewById(R.id.type_picker);
        // setValueInternal is private in NumberPicker, hence the reflection; true asks it to
        // notify the change listener, and 33 is the index of Firenze.
        ReflectionHelpers.callInstanceMethod(wheel, "setValueInternal",
                ClassParameter.from(int.class, 33), ClassParameter.from(boolean.class, true));
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Firenze", ((EditText) register.findViewById(R.id.state_text)).getText().toString());

        // Negative answer: the record is stored with comunications false and the slogan screen
        // opens.
        answer(register, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(SloganActivity.class, next(register));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        AppUser user = read("users/" + uid, AppUser.class);
        assertEquals("Mario", user.getName());
        assertEquals("Rossi", user.getSurname());
        assertEquals("3331234567", user.getPhone());
        assertEquals("mario@mail.it", user.getMail());
        // Position 33 plus 1, the form in which the province list is stored.
        assertEquals(34, user.getState());
        assertEquals("OFF1", user.getCode());
        assertFalse(user.isComunications());
        assertEquals(Collections.singletonList(FirebaseInstanceId.getInstance().getToken()), user.getDevices());
        // One read flag per message of g2, which has three messages.
        assertEquals(3, user.getRead().size());
        assertEquals("OFF1", PreferenceHelper.getCode(app));
        assertEquals("g2", PreferenceHelper.getGarage(app));
        assertEquals("mario@mail.it", PreferenceHelper.getEmail(app));
        // The password must not be written into the user record.
        assertNull(read("users/" + uid + "/password", String.class));
    }

    @Test
    public void registerChecksFieldsAndGarageCodes() {
        put("garages/g1", garage("OFF1", false, "Chiusa"));
        // Once the passwords agree, "ADMIN" is refused by a toast before any dialog.
        RegisterActivity register = fillRegister("anna@mail.it", "secret1", "ADMIN");
        type(register, R.id.repeat_text, "secret2");
        click(register, R.id.register_btn);
        assertEquals("Le due password non corrispondono!", ShadowToast.getTextOfLatestToast());
        type(register, R.id.repeat_text, "secret1");
        click(register, R.id.register_btn);
        assertEquals("Il codice officina non è valido!", ShadowToast.getTextOfLatestToast());

        // Inactive and unknown codes both still create the account. After the info dialog the user
        // reaches Home with an empty code and no province.
        String[][] cases = {{"OFF1", "Codice Officina non attivo"}, {"OFF9", "Codice Officina non valido"}};
        for (String[] c : cases) {
            register = fillRegister(c[0] + "@mail.it", "secret1", c[0]);
            answer(register, DialogInterface.BUTTON_POSITIVE);
            Dialog info = dialog();
            assertEquals(c[1], shadowOf(info).getTitle().toString());
            assertNull(next(register));
            press(info, DialogInterface.BUTTON_POSITIVE);
            assertEquals(HomeActivity.class, next(register));
            AppUser user = read("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid(), AppUser.class);
            assertEquals("", user.getCode());
            assertEquals(0, user.getState());
            // Positive answer, so comunications is true.
            assertTrue(user.isComunications());
            assertEquals("", PreferenceHelper.getCode(app));
        }

        register = fillRegister("OFF1@mail.it", "secret1", "");
        answer(register, DialogInterface.BUTTON_POSITIVE);
        assertTrue(message(dialog()).startsWith("La mail inserita è già stata utilizzata. "));
        // "pass1" has five characters, under Firebase Auth's six-character minimum, hence the
        // weak-password dialog.
        register = fillRegister("new@mail.it", "pass1", "");
        answer(register, DialogInterface.BUTTON_POSITIVE);
        assertTrue(message(dialog()).startsWith("La password utilizzata è troppo debole. "));
        assertNull(next(register));
    }

    // Job 5
    @Test
    public void confirmFillsFormChangesPasswordAndSavesRecord() {
        // The test signs in before starting the confirm screen, which then shows that record's
        // values.
        String uid = account("mario@mail.it", "temp123", "OFF1", true);
        FirebaseAuth.getInstance().signInWithEmailAndPassword("mario@mail.it", "temp123");
        idle();
        ConfirmActivity confirm = start(ConfirmActivity.class);
        int[] ids = {R.id.confirm_name_text, R.id.confirm_surname_text, R.id.confirm_phone_text,
                R.id.confirm_email_text, R.id.confirm_code_text};
        String[] shown = {"Mario", "Rossi", "3331234567", "mario@mail.it", "OFF1"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], ((EditText) confirm.findViewById(ids[i])).getText().toString());
        }
        type(confirm, R.id.confirm_password_text, "nuova123");
        type(confirm, R.id.confirm_repeat_text, "nuova124");
        click(confirm, R.id.confirm_register_btn);
        assertEquals("Le due password non corrispondono!", ShadowToast.getTextOfLatestToast());
        type(confirm, R.id.confirm_repeat_text, "nuova123");
        type(confirm, R.id.confirm_phone_text, "3339999999");
        Dialog before = dialog();
        click(confirm, R.id.confirm_register_btn);
        assertEquals("Leggi e accetta le condizioni prima di continuare", ShadowToast.getTextOfLatestToast());
        // No new dialog: the missing privacy check stops the flow before any confirmation is
        // shown.
        assertSame(before, dialog());
        click(confirm, R.id.confirm_check_privacy);

        type(confirm, R.id.confirm_password_text, "nuova");
        type(confirm, R.id.confirm_repeat_text, "nuova");
        click(confirm, R.id.confirm_register_btn);
        // A positive answer on the confirmation dialog starts the password change, which fails
        // because the password is too weak.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(message(dialog()).startsWith("La password utilizzata è troppo debole. "));
        // No progress dialog may still be showing after the failure.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof android.app.ProgressDialog && d.isShowing());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(next(confirm));

        type(confirm, R.id.confirm_password_text, "nuova123");
        type(confirm, R.id.confirm_repeat_text, "nuova123");
        click(confirm, R.id.confirm_register_btn);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // Success clears confirm, sets comunications, saves the edited phone and the new password,
        // and the new password signs in.
        assertEquals(SloganActivity.class, next(confirm));
        AppUser user = read("users/" + uid, AppUser.class);
        assertFalse(user.isConfirm());
        assertTrue(user.isComunications());
        assertEquals("3339999999", user.getPhone());
        assertEquals("nuova123", PreferenceHelper.getPassword(app));
        FirebaseAuth.getInstance().signOut();
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("mario@mail.it", "nuova123").isSuccessful());
    }

    // Job 6
    @Test
    public void sloganShowsGarageSloganAndLogoThenHome() throws Exception {
        // The storage root is a system property. The old value is restored in finally, so later
        // tests are not pointed at the deleted temporary folder.
        String storageDir = System.getProperty("firebase.storage.dir");
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
        try {
            showSlogan();
        } finally {
            if (storageDir == null) System.clearProperty("firebase.storage.dir");
            else System.setProperty("firebase.storage.dir", storageDir);
        }
    }

    private void showSlogan() throws Exception {
        // An 8x8 PNG at images/g2, the logo path for garage key g2.
        File logoFile = new File(storage.newFolder("images"), "g2");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(logoFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        put("garages/g1", garage("OFF0", true, "Altra"));
        put("garages/g2", garage("OFF1", true, "Sempre con te"));
        // Only the code is saved, so the screen itself has to find and store key g2.
        PreferenceHelper.setCode(app, "OFF1");

        SloganActivity slogan = start(SloganActivity.class);
        assertEquals("Sempre con te", ((TextView) slogan.findViewById(R.id.splash_slogan)).getText().toString());
        assertEquals("g2", PreferenceHelper.getGarage(app));
        ImageView logo = slogan.findViewById(R.id.splash_logo);
        // No screen may open before the logo has loaded, and Home follows after 5 s.
        awaitLoaded(logo);
        assertNull(next(slogan));
        idleFor(5000);
        assertEquals(HomeActivity.class, next(slogan));
    }
}
