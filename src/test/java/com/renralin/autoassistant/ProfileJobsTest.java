/*
 * Runs the profile-side screens end to end under Robolectric against the backend set up by
 * AppTestSupport. Each test seeds records with put, then drives activities by clicking views and
 * following the intent each screen started. It checks shown texts, toasts, dialogs, stored
 * preferences and the records read back. setUp signs up one account and stores its credentials in
 * the preferences, and every user helper writes at that account's users/<uid>. The helpers call
 * idle after each action so asynchronous callbacks settle before any assertion, and tearDown puts
 * back the storage directory property that one test redirects.
 */
package com.renralin.autoassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.renralin.autoassistant.classes.AppUser;
import com.renralin.autoassistant.classes.Garage;
import com.renralin.autoassistant.classes.NotificationInstanceIDService;
import com.renralin.autoassistant.classes.NotificationMessagingService;
import com.renralin.autoassistant.data.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.renralin.autoassistant.AppTestSupport.awaitLoaded;
import static com.renralin.autoassistant.AppTestSupport.idle;
import static com.renralin.autoassistant.AppTestSupport.put;
import static com.renralin.autoassistant.AppTestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17-20: garage messages, garage info, profile and logout, push services. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * A fresh directory per test, removed afterwards; the logo test uses it as the Storage root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private String uid;
    /**
     * Value of the property before any test changes it, or null when it was unset.
     */
    private String oldStorageDir;

    @Before
    public void setUp() {
        uid = AppTestSupport.signUp("mario@example.com", "password1");
        PreferenceHelper.setEmail(app, "mario@example.com");
        PreferenceHelper.setPassword(app, "password1");
        oldStorageDir = System.getProperty("firebase.storage.dir");
    }

    @After
    public void tearDown() {
        // System.setProperty rejects a null value, so a property that was unset is cleared instead
        // of restored.
        if (oldStorageDir == null)
            System.clearProperty("firebase.storage.dir");
        else
            System.setProperty("firebase.storage.dir", oldStorageDir);
    }

    /**
     * Writes a full profile for the signed-up uid and returns it, so a test can change it and
     * write it again. The read flags are positional, one per garage message: user("ABC", true,
     * false, true, false) stores [false, true, false]. Passing no flags stores null rather than an
     * empty list.
     */
    private AppUser user(String code, boolean comunications, Boolean... read) {
        AppUser u = new AppUser("Mario", "Rossi", "3331234567", code, "user", comunications);
        u.setMail("mario@example.com");
        u.setState(3);
        u.setLicense("AB123");
        u.setLicenseTime("01/02/2030");
        u.setRead(read.length == 0 ? null : new ArrayList<>(Arrays.asList(read)));
        put("users/" + uid, u);
        return u;
    }

    /**
     * Writes a garage whose message i is [date, subject, text], with day i+1: with three messages,
     * message 2 is dated 03/03/2024 and has subject "Oggetto 2". A count of zero stores null
     * instead of an empty list.
     */
    private void garage(String key, String code, boolean active, int messages) {
        Garage g = new Garage();
        g.setCode(code);
        g.setActive(active);
        g.setName("Officina " + code);
        g.setAddress("Via Roma 1");
        g.setSlogan("Sempre in strada");
        g.setPhone("+390612345");
        g.setHours("8-18");
        g.setMail("info@officina.example");
        g.setWebsite("www.officina.example");
        List<List<String>> list = new ArrayList<>();
        for (int i = 0; i < messages; i++)
            list.add(Arrays.asList("0" + (i + 1) + "/03/2024", "Oggetto " + i, "Testo " + i));
        g.setMessages(messages == 0 ? null : list);
        put("garages/" + key, g);
    }

    /**
     * Puts the garage key and code into the preferences, where the screens look for the linked
     * garage.
     */
    private void link(String key, String code) {
        PreferenceHelper.setGarage(app, key);
        PreferenceHelper.setCode(app, code);
    }

    /**
     * setup() runs create, start, resume and visible; idle then lets the screen's database reads
     * arrive.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each started screen can be followed
     * only once. Starting with that same intent carries its extras over.
     */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * Opens the garage-code dialog, types the code into its field and presses its save button.
     */
    private void enterCode(EditUserActivity edit, String code) {
        click(edit, R.id.cambia_codice_offina);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit_code)).setText(code);
        d.findViewById(R.id.save_code_btn).performClick();
        idle();
    }

    /**
     * A view with no typeface counts as not bold.
     */
    private boolean bold(View row, int id) {
        Typeface t = ((TextView) row.findViewById(id)).getTypeface();
        return t != null && (t.getStyle() & Typeface.BOLD) != 0;
    }

    // Job 17: Home's unread label -> messages newest first, unread bold -> detail, flag set in place.
    @Test
    public void messagesFromHomeMarkReadAtStoredPlace() {
        // Flags [false, true, false] leave messages 0 and 2 unread, which gives the plural label
        // of two.
        garage("g1", "ABC", true, 3);
        link("g1", "ABC");
        user("ABC", true, false, true, false);
        HomeActivity home = start(HomeActivity.class, null);
        assertEquals("2 Nuove comunicazioni", text(home, R.id.unread_message_label));
        click(home, R.id.unread_message_label);
        MessagesListActivity list = follow(home, MessagesListActivity.class);

        ListView lv = list.findViewById(R.id.messages_listview);
        assertEquals(3, lv.getAdapter().getCount());
        // Rows are newest first, so row i shows message 2 - i. Rows 0 and 2 hold messages 2 and 0,
        // both unread, hence bold.
        boolean[] boldRows = {true, false, true};
        for (int i = 0; i < 3; i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            assertEquals("Oggetto " + (2 - i), ((TextView) row.findViewById(R.id.message_object)).getText().toString());
            assertEquals(boldRows[i], bold(row, R.id.message_object));
        }

        // Row 0 is message 2, so the flag that flips is the one at stored index 2, not index 0.
        lv.performItemClick(null, 0, 0);
        idle();
        assertEquals(Arrays.asList(false, true, true), read("users/" + uid, AppUser.class).getRead());
        MessageDetailActivity detail = follow(list, MessageDetailActivity.class);
        assertEquals("Oggetto 2", text(detail, R.id.object));
        assertEquals("03/03/2024", text(detail, R.id.date));
        assertEquals("Testo 2", text(detail, R.id.message_text));
        // Home stays open underneath and its label follows the record, now with only message 0
        // unread.
        assertEquals("1 Nuova comunicazione", text(home, R.id.unread_message_label));

        // The oldest row is last; a read row writes nothing but still opens.
        assertFalse(bold(lv.getAdapter().getView(0, null, lv), R.id.message_object));
        // Row 2 is message 0, so index 0 flips and every flag is now true.
        lv.performItemClick(null, 2, 2);
        idle();
        assertEquals(Arrays.asList(true, true, true), read("users/" + uid, AppUser.class).getRead());
        assertEquals("Testo 0", follow(list, MessageDetailActivity.class).text.getText().toString());
        // Row 1 is message 1, already read: the record is left as it was and the detail still
        // opens.
        lv.performItemClick(null, 1, 1);
        idle();
        assertEquals("Testo 1", follow(list, MessageDetailActivity.class).text.getText().toString());
    }

    // Job 17: communications off -> opt-in layout; its button turns them on and the list shows.
    @Test
    public void messagesOptInWhenCommunicationsOff() {
        garage("g1", "ABC", true, 2);
        link("g1", "ABC");
        // Communications off, with flags [true, false]: message 0 is read and message 1 is unread.
        user("ABC", false, true, false);
        MessagesListActivity list = start(MessagesListActivity.class, null);
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_comunication_layout).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.messages_listview).getVisibility());

        // The opt-in button writes comunications = true, which hides the opt-in layout and shows
        // the list on the same screen.
        click(list, R.id.active_btn);
        assertTrue(read("users/" + uid, AppUser.class).isComunications());
        assertEquals(View.GONE, list.findViewById(R.id.no_comunication_layout).getVisibility());
        ListView lv = list.findViewById(R.id.messages_listview);
        assertEquals(View.VISIBLE, lv.getVisibility());
        assertEquals(2, lv.getAdapter().getCount());
        // Each item is the raw [date, subject, text] list; row 0 is the newest, message 1.
        assertEquals("Oggetto 1", ((List<?>) lv.getAdapter().getItem(0)).get(1));
        assertTrue(bold(lv.getAdapter().getView(0, null, lv), R.id.message_date));
        // A change of the garage alone keeps each flag with its message.
        put("garages/g1/messages/0/2", "Testo 0 bis");
        // After the write to message 0's text, the rows are re-rendered. Row 0 (message 1, unread)
        // stays bold and row 1 (message 0, read) stays plain, so flags follow stored positions and
        // not row order.
        assertTrue(bold(lv.getAdapter().getView(0, null, lv), R.id.message_date));
        assertFalse(bold(lv.getAdapter().getView(1, null, lv), R.id.message_date));
    }

    // Job 18: Home's contacts menu -> garage info with the logo from Storage; phone -> dialer.
    @Test
    public void garageInfoShowsGarageLogoAndDials() throws Exception {
        garage("g7", "XYZ", true, 0);
        link("g7", "XYZ");
        user("XYZ", true);
        // Pointing firebase.storage.dir at the temp folder makes the logo read come from
        // images/<garage key> under it.
        File dir = tmp.newFolder("storage");
        System.setProperty("firebase.storage.dir", dir.getPath());
        new File(dir, "images").mkdirs();
        // An 8x8 PNG is written under the garage key g7, the same key the preferences link to.
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "images/g7"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        HomeActivity home = start(HomeActivity.class, null);
        shadowOf(home).clickMenuItem(R.id.action_contacts);
        GarageInfoActivity info = follow(home, GarageInfoActivity.class);
        assertEquals("Officina XYZ", text(info, R.id.name));
        assertEquals("Via Roma 1", text(info, R.id.address));
        assertEquals("Sempre in strada", text(info, R.id.slogan));
        assertEquals("8-18", text(info, R.id.hours));
        assertEquals("info@officina.example", text(info, R.id.email));
        assertEquals("www.officina.example", text(info, R.id.website));
        ImageView logo = info.findViewById(R.id.logo);
        awaitLoaded(logo);

        click(info, R.id.call_button);
        // The call button opens the dialer with ACTION_DIAL and the garage phone as a tel: URI; it
        // does not place the call.
        Intent dial = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+390612345", dial.getDataString());

        // A garage no longer in the database leaves the screen open with its layout texts.
        link("g8", "XYZ");
        // The preferences now link key g8, which has no record, so the view fields keep their
        // layout texts: the slogan stays empty and the activity does not finish.
        info = start(GarageInfoActivity.class, null);
        assertFalse(info.isFinishing());
        assertEquals("", text(info, R.id.slogan));
    }

    // Job 19: profile -> edit (checks, pickers, active garage code) -> save; app info; logout.
    @Test
    public void profileEditWithActiveCodeAppInfoAndLogout() {
        // Garage g2 has code NEW but is not linked; the user's empty code is shown as "-".
        garage("g2", "NEW", true, 2);
        user("", true);
        HomeActivity home = start(HomeActivity.class, null);
        shadowOf(home).clickMenuItem(R.id.action_info);
        UserInfoActivity info = follow(home, UserInfoActivity.class);
        assertEquals("Mario Rossi", text(info, R.id.user_name));
        assertEquals("mario@example.com", text(info, R.id.user_email));
        assertEquals("-", text(info, R.id.user_code));

        click(info, R.id.edit_user_btn);
        EditUserActivity edit = follow(info, EditUserActivity.class);
        assertEquals("Mario", text(edit, R.id.edit_name));
        // Stored state 3 shows as Ancona, while the picker below starts at 2: the picker index is
        // the state minus one.
        assertEquals("Ancona", text(edit, R.id.edit_state));
        assertEquals("01/02/2030", text(edit, R.id.edit_license_time));
        type(edit, R.id.edit_name, "");
        click(edit, R.id.save_user_btn);
        assertEquals("Il campo Nome non è valido!", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.edit_name, "Luigi");

        click(edit, R.id.edit_state);
        AlertDialog states = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = states.findViewById(R.id.type_picker);
        assertEquals(2, picker.getValue());
        // setValue does not fire the change listener, so the listener is invoked by hand with old
        // value 2 and new value 55. After OK this shows Milano and saves state 56.
        picker.setValue(55);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 2, 55);
        states.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Milano", text(edit, R.id.edit_state));

        click(edit, R.id.edit_license_time);
        DatePickerDialog dates = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May and the field reads 09/05/2031.
        dates.updateDate(2031, 4, 9);
        dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("09/05/2031", text(edit, R.id.edit_license_time));

        // Lowercase "new" is accepted for the garage coded NEW and saved in upper case. The read
        // list is reset to one true flag per g2 message, giving [true, true].
        enterCode(edit, "new");
        click(edit, R.id.save_user_btn);
        assertEquals("Il tuo utente è stato aggiornato con successo", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        AppUser saved = read("users/" + uid, AppUser.class);
        assertEquals("Luigi", saved.getName());
        assertEquals(56, saved.getState());
        assertEquals("09/05/2031", saved.getLicenseTime());
        assertEquals("NEW", saved.getCode());
        assertEquals(Arrays.asList(true, true), saved.getRead());
        // Saving also stores the new code and the garage key g2 in the preferences.
        assertEquals("NEW", PreferenceHelper.getCode(app));
        assertEquals("g2", PreferenceHelper.getGarage(app));
        // The profile screen underneath shows the saved name and code without being reopened.
        assertEquals("Luigi Rossi", text(info, R.id.user_name));
        assertEquals("NEW", text(info, R.id.user_code));

        click(info, R.id.app_info_btn);
        AppInfoActivity about = follow(info, AppInfoActivity.class);
        assertEquals("v. 1.0", text(about, R.id.version));
        // The three links pair by index with the three URLs; each must start ACTION_VIEW on its
        // URL.
        int[] links = {R.id.site_button, R.id.tos_info, R.id.privacy_info};
        String[] urls = {"http://app-site.example", "http://www.app-site.example/Tos.html",
                "http://www.app-site.example/Privacy.html"};
        for (int i = 0; i < 3; i++) {
            click(about, links[i]);
            Intent view = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }

        // Logout: Home stops listening to the user record.
        put("users/" + uid + "/read", Arrays.asList(false, false));
        // Before logout, Home's label still follows writes to the read flags.
        assertEquals("2 Nuove comunicazioni", text(home, R.id.unread_message_label));
        click(info, R.id.logout_btn);
        // After logout this write would make the count one, yet the label keeps two: Home has
        // stopped listening. Logout also signs out, clears both stored credentials and starts
        // LoginActivity.
        put("users/" + uid + "/read", Arrays.asList(false, true));
        assertEquals("2 Nuove comunicazioni", text(home, R.id.unread_message_label));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", PreferenceHelper.getEmail(app));
        assertEquals("", PreferenceHelper.getPassword(app));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 19: garage code changes: empty unlinks; inactive and unknown codes save nothing;
    // a garage's later message runs none of the past checks again.
    @Test
    public void garageCodeUnlinkInactiveAndUnknown() {
        garage("g1", "ABC", true, 1);
        garage("g3", "OFF", false, 0);
        user("", true);
        // One intent is reused below; putExtra replaces the garageCode value on that same object
        // before each start.
        Intent intent = new Intent(app, EditUserActivity.class).putExtra("garageCode", "-");
        ActivityController<EditUserActivity> opening = Robolectric.buildActivity(EditUserActivity.class, intent).create();
        // The code button is pressed after create only, before the profile has loaded, and the
        // flow below must still work afterwards.
        opening.get().findViewById(R.id.cambia_codice_offina).performClick(); // profile not loaded yet
        EditUserActivity edit = opening.start().resume().visible().get();
        idle();
        // "abc" matches active garage g1 regardless of case, and saving links g1 in the
        // preferences.
        enterCode(edit, "abc");
        click(edit, R.id.save_user_btn);
        assertEquals("g1", PreferenceHelper.getGarage(app));
        edit = start(EditUserActivity.class, intent.putExtra("garageCode", "ABC"));
        // An empty code unlinks: the record keeps code "" and no read list, and both preference
        // values become "".
        enterCode(edit, "");
        click(edit, R.id.save_user_btn);
        assertTrue(edit.isFinishing());
        AppUser saved = read("users/" + uid, AppUser.class);
        assertEquals("", saved.getCode());
        assertNull(saved.getRead());
        assertEquals("", PreferenceHelper.getCode(app));
        assertEquals("", PreferenceHelper.getGarage(app));

        edit = start(EditUserActivity.class, intent.putExtra("garageCode", "-"));
        // "off" matches garage g3, which is inactive, so an alert with this title is shown and
        // nothing is saved.
        enterCode(edit, "off");
        click(edit, R.id.save_user_btn);
        assertEquals("Codice Officina non attivo",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A code matching no garage gives a toast, and the screen stays open for another try.
        enterCode(edit, "NOPE");
        click(edit, R.id.save_user_btn);
        assertEquals("Il codice officina non è valido!", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        // The toast count and the latest dialog are taken before a new message lands in g1. The
        // asserts that follow show that none of the earlier code checks reacts to it: no write, no
        // link, no toast and no dialog.
        int toasts = ShadowToast.shownToastCount();
        Dialog last = ShadowDialog.getLatestDialog();
        put("garages/g1/messages/1", Arrays.asList("02/03/2024", "Oggetto 1", "Testo 1"));
        saved = read("users/" + uid, AppUser.class);
        assertEquals("", saved.getCode());
        assertNull(saved.getRead());
        assertEquals("", PreferenceHelper.getCode(app));
        assertEquals("", PreferenceHelper.getGarage(app));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    // Job 19: change password: each check its toast, then a good one changes the account.
    @Test
    public void changePasswordChecksAndSaves() {
        user("", true);
        EditUserActivity edit = start(EditUserActivity.class, new Intent().putExtra("garageCode", "-"));
        click(edit, R.id.change_password);
        ChangePasswordActivity pwd = follow(edit, ChangePasswordActivity.class);
        // Each row holds the current password, the new one, its confirmation and the expected
        // toast. The first four each fail one check in turn; the last passes them all.
        String[][] cases = {
                {"password1", "", "", "Campi mancanti, ricontrolla tutti i campi"},
                {"sbagliata", "nuovapass1", "nuovapass1", "La password attuale non corrisponde"},
                {"password1", "corta", "corta", "La nuova password è troppo corta"},
                {"password1", "nuovapass1", "nuovapass2", "La nuova password non corrisponde"},
                {"password1", "nuovapass1", "nuovapass1", "La tua password è stata aggiornata con successo"}};
        // The fields are retyped on each pass because a failed attempt leaves the screen open with
        // its fields as they were.
        for (String[] c : cases) {
            type(pwd, R.id.actual_pwd, c[0]);
            type(pwd, R.id.new_pwd, c[1]);
            type(pwd, R.id.confirm_pwd, c[2]);
            click(pwd, R.id.save_password);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(pwd.isFinishing());
        assertEquals("nuovapass1", PreferenceHelper.getPassword(app));
        // Signing out and back in with the new password must return the same uid, so the account
        // itself changed, not just the stored preference.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("mario@example.com", "nuovapass1");
        idle();
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    // Job 20: a refreshed token moves to the signed-in user; messages are logged.
    @Test
    public void pushTokenMovesToSignedInUserAndMessagesAreLogged() {
        String token = FirebaseInstanceId.getInstance().getToken();
        AppUser me = user("", true);
        // Before the refresh the signed-in user holds ["old"], while the other user holds the
        // current token and "tablet".
        me.setDevices(new ArrayList<>(Arrays.asList("old")));
        put("users/" + uid, me);
        AppUser other = new AppUser("Anna", "Bianchi", "", "", "user", true);
        other.setDevices(new ArrayList<>(Arrays.asList(token, "tablet")));
        put("users/other", other);

        // A refresh strips the token from the other user, appends it to the signed-in user's list
        // and stores it in the preferences.
        Robolectric.setupService(NotificationInstanceIDService.class).onTokenRefresh();
        idle();
        assertEquals(token, PreferenceHelper.getDevice(app));
        assertEquals(Arrays.asList("tablet"), read("users/other", AppUser.class).getDevices());
        assertEquals(Arrays.asList("old", token), read("users/" + uid, AppUser.class).getDevices());
        // With nobody signed in the token is added to no record.
        put("users/" + uid, me);
        FirebaseAuth.getInstance().signOut();
        // Signed out: the refresh leaves both records as they are.
        Robolectric.setupService(NotificationInstanceIDService.class).onTokenRefresh();
        idle();
        assertEquals(Arrays.asList("old"), read("users/" + uid, AppUser.class).getDevices());
        assertEquals(Arrays.asList("tablet"), read("users/other", AppUser.class).getDevices());
        // A signed-in account with no record yet keeps the token in the preferences only.
        String fresh = AppTestSupport.signUp("anna@example.com", "password2");
        // After the sign-up above, the token is put back at index 1 of the other user's list. The
        // refresh removes it again but creates no record for the new account.
        put("users/other/devices/1", token);
        Robolectric.setupService(NotificationInstanceIDService.class).onTokenRefresh();
        idle();
        assertNull(read("users/" + fresh, AppUser.class));
        assertEquals(Arrays.asList("tablet"), read("users/other", AppUser.class).getDevices());
        assertEquals(token, PreferenceHelper.getDevice(app));

        // "from" becomes the sender, "gcm.notification.body" becomes the notification body, and
        // the remaining key "tipo" is the data payload.
        Bundle b = new Bundle();
        b.putString("from", "/topics/officina");
        b.putString("tipo", "scadenza");
        b.putString("gcm.notification.body", "Revisione in scadenza");
        NotificationMessagingService service = Robolectric.setupService(NotificationMessagingService.class);
        service.onMessageReceived(new RemoteMessage(b));
        // A message with only a sender logs just its From line, with no payload or body lines.
        Bundle bare = new Bundle();
        bare.putString("from", "12345");
        service.onMessageReceived(new RemoteMessage(bare));
        List<String> logs = new ArrayList<>();
        // Only entries under this tag are collected, in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyFirebaseMsgService"))
            logs.add(item.msg);
        assertEquals(Arrays.asList("From: /topics/officina", "Message data payload: {tipo=scadenza}",
                "Message Notification Body: Revisione in scadenza", "From: 12345"), logs);
    }
}
