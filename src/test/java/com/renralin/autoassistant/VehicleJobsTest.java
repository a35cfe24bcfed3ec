package com.renralin.autoassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renralin.autoassistant.classes.AppUser;
import com.renralin.autoassistant.classes.Garage;
import com.renralin.autoassistant.classes.HistoryRecord;
import com.renralin.autoassistant.classes.TimetableItem;
import com.renralin.autoassistant.classes.Vehicle;
import com.renralin.autoassistant.data.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static com.renralin.autoassistant.AppTestSupport.idle;
import static com.renralin.autoassistant.AppTestSupport.put;
import static com.renralin.autoassistant.AppTestSupport.read;
import static com.renralin.autoassistant.AppTestSupport.snapshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VehicleJobsTest {

    /**
     * Set by each setUp from signUp; every users/ path in this class is keyed by it.
     */
    private String uid;
    /**
     * Captured when the test instance is built, before setUp changes them, so tearDown can put
     * back the machine's own zone and locale.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // Day counts and grouped numbers must not depend on the machine's zone and locale.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
        // Each test signs in a fresh user, and everything the screens load hangs off this uid.
        uid = AppTestSupport.signUp("mario@example.com", "secret1");
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    /**
     * Overwrites the whole user node. Called with no vehicle ids, the list is empty, not null; it
     * is null only when an explicit null array is passed.
     */
    private AppUser user(String code, boolean comunications, List<Boolean> read, String... vehicles) {
        AppUser u = new AppUser("Mario", "Rossi", "333", code, "user", comunications);
        u.setRead(read);
        u.setVehicles(vehicles == null ? null : new ArrayList<>(Arrays.asList(vehicles)));
        put("users/" + uid, u);
        return u;
    }

    /**
     * Only brand, model, plate, km and timetable are set; the other strings are empty and type is
     * 0. Writing the same id again replaces the vehicle, which is how the live-update tests change
     * it.
     */
    private static Vehicle vehicle(String id, String brand, String model, String plate, int km, String timetable) {
        Vehicle v = new Vehicle(brand, model, plate, "", "", "", "", "", 0);
        v.setKm(km);
        v.setTimetable(timetable);
        put("vehicles/" + id, v);
        return v;
    }

    /**
     * Always stores two messages, so a user who enters this garage's code ends with a read list of
     * two entries. extra is the garage's vehicle allowance, added to 10 when the user has the
     * code: with 1, ten vehicles still allow a new one and eleven do not.
     */
    private static Garage garage(String key, String code, boolean active, int extra) {
        Garage g = new Garage();
        g.setCode(code);
        g.setActive(active);
        g.setNumero_veicoli_utenti(extra);
        g.setMessages(Arrays.asList(Arrays.asList("01/01/2026", "A", "a"), Arrays.asList("02/01/2026", "B", "b")));
        put("garages/" + key, g);
        return g;
    }

    /** The controller of the screen start() opened last. */
    private static ActivityController<?> controller;

    /**
     * setup() runs create, start, resume and makes the screen visible; idle() then lets the
     * database answers arrive. The controller is kept so a test can destroy or recreate this
     * screen later; the next start replaces it.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controller = c;
        idle();
        return c.get();
    }

    /** Opens the screen without letting the database answer yet. */
    private static <T extends Activity> T opening(Class<T> type, Intent intent) {
        // Only created and started, with no idle(), so no data has reached the screen when the
        // test taps it.
        return Robolectric.buildActivity(type, intent).create().start().get();
    }

    /** How many lasting listeners the database stand-in holds at path. */
    @SuppressWarnings("unchecked")
    private static int listeners(String path) throws Exception {
        // Reads the private static registrations list of Repo by reflection; renaming that field
        // or a registration's path field breaks every listener count. Only exact path matches
        // count: a listener on users/uid/read is not one on users/uid.
        Field all = Class.forName("com.google.firebase.database.Repo").getDeclaredField("registrations");
        all.setAccessible(true);
        int n = 0;
        for (Object r : (List<Object>) all.get(null)) {
            Field p = r.getClass().getDeclaredField("path");
            p.setAccessible(true);
            n += String.join("/", (List<String>) p.get(r)).equals(path) ? 1 : 0;
        }
        return n;
    }

    /**
     * Each call removes the intent it returns, and returns null when none is left, so an
     * unexpected earlier start shifts every later check.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The most recent dialog of the whole test, possibly one from an earlier step; null if none
     * was shown.
     */
    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Lets the database writes a button makes reach their listeners before the caller asserts.
        idle();
    }

    /**
     * In the default zone, which setUp fixes to UTC, so day counts do not shift near midnight.
     * date(-3) is three days ago and shows as "scaduto da 3 giorni".
     */
    private static String date(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(c.getTime());
    }

    // ---- Job 7: Home ----

    @Test
    public void homeListsVehiclesLiveWithUnreadLabel() throws Exception {
        vehicle("v1", "Fiat", "Panda", "AB123CD", 0, null);
        // The label counts the false entries: one here, two for false, false, true.
        AppUser u = user("", true, Arrays.asList(false, true), "v1");
        HomeActivity home = start(HomeActivity.class, null);
        ListView list = home.findViewById(R.id.listview);
        TextView unread = home.findViewById(R.id.unread_message_label);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Fiat Panda", ((TextView) row.findViewById(R.id.vehicle_name)).getText().toString());
        assertEquals("AB123CD", ((TextView) row.findViewById(R.id.vehicle_plate)).getText().toString());
        assertEquals("1 Nuova comunicazione", unread.getText().toString());
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.emptyView).getVisibility());

        // No idle() is needed: the change reaches the list before put returns.
        vehicle("v1", "Fiat", "Punto", "AB123CD", 0, null);
        row = list.getAdapter().getView(0, null, list);
        assertEquals("Fiat Punto", ((TextView) row.findViewById(R.id.vehicle_name)).getText().toString());

        u.setRead(Arrays.asList(false, false, true));
        put("users/" + uid, u);
        assertEquals("2 Nuove comunicazioni", unread.getText().toString());
        // With comunications off the label hides whatever the count.
        u.setComunications(false);
        put("users/" + uid, u);
        assertEquals(View.GONE, unread.getVisibility());

        shadowOf(list).performItemClick(0);
        Intent open = nextStarted();
        assertEquals(VehicleActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("v1", open.getStringExtra("vehicle_id"));
        assertEquals("Fiat Punto", open.getStringExtra("vehicle"));

        // Destroyed (as on rotation), Home leaves neither its receiver nor its user listener.
        controller.destroy();
        assertEquals(0, listeners("users/" + uid));
        // sendBroadcast gives false only when no receiver is registered for the action.
        assertFalse(LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("REMOVE_LISTENER")));
    }

    @Test
    public void homeVehicleLimitDialogInvitesOrContacts() {
        // Taps before the garage and the user have loaded are ignored; with no garage stored at
        // all, the new vehicle button works once they have.
        user("", false, null);
        // Opened without idle(): neither the garage nor the user has answered, so the first taps
        // must start nothing.
        HomeActivity early = opening(HomeActivity.class, null);
        early.findViewById(R.id.new_vehicle_btn).performClick();
        early.onOptionsItemSelected(new RoboMenuItem(R.id.action_contacts));
        idle();
        assertNull(nextStarted());
        // After the idle() above the loads have finished, and with no garage stored a new vehicle
        // is allowed.
        early.findViewById(R.id.new_vehicle_btn).performClick();
        assertEquals(EditVehicleActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Without a code on the user the garage is not used: two vehicles allow a third, while
        // three bring up the invite dialog.
        garage("g1", "OFF1", true, 0);
        user("", false, null, "v1", "v2");
        vehicle("v1", "Fiat", "Panda", "A1", 0, null);
        vehicle("v2", "Fiat", "Uno", "A2", 0, null);
        HomeActivity home = start(HomeActivity.class, null);
        home.findViewById(R.id.new_vehicle_btn).performClick();
        idle();
        assertEquals(EditVehicleActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The vehicle is stored before the user lists it, so Home can load it when the list
        // changes.
        vehicle("v3", "Fiat", "Tipo", "A3", 0, null);
        user("", false, null, "v1", "v2", "v3");
        home.findViewById(R.id.new_vehicle_btn).performClick();
        idle();
        AlertDialog dialog = latestDialog();
        TextView send = dialog.findViewById(R.id.car_send_btn);
        assertEquals("INVITA", send.getText().toString());
        send.performClick();
        idle();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("www.garagepal.example"));

        // With a garage code: the garage's allowance (1) + 10.
        garage("g1", "OFF1", true, 1);
        // Makes g1 the garage Home reads for its allowance.
        PreferenceHelper.setGarage(RuntimeEnvironment.getApplication(), "g1");
        String[] ids = new String[11];
        for (int i = 0; i < 11; i++) {
            ids[i] = "w" + i;
            vehicle(ids[i], "Fiat", "N" + i, "P" + i, 0, null);
        }
        // Ten of the eleven ids: still under the limit of 11; all eleven at 240 reach it.
        user("OFF1", false, null, Arrays.copyOf(ids, 10));
        HomeActivity home2 = start(HomeActivity.class, null);
        home2.findViewById(R.id.new_vehicle_btn).performClick();
        idle();
        assertEquals(EditVehicleActivity.class.getName(), nextStarted().getComponent().getClassName());
        user("OFF1", false, null, ids);
        home2.findViewById(R.id.new_vehicle_btn).performClick();
        idle();
        send = latestDialog().findViewById(R.id.car_send_btn);
        assertEquals("CONTATTACI", send.getText().toString());
        send.performClick();
        idle();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertNotNull(view.getData());
    }

    @Test
    public void homeMenuInfoContactsAndGarageCode() {
        garage("g1", "OFF1", true, 0);
        garage("g2", "OFF2", false, 0);
        user("", true, null);
        HomeActivity home = start(HomeActivity.class, null);
        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(R.id.action_info)));
        assertEquals(UserInfoActivity.class.getName(), nextStarted().getComponent().getClassName());

        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_contacts));
        idle();
        // The share chooser opens from the dialog, which exit_code_btn then closes before the code
        // cases.
        latestDialog().findViewById(R.id.send_btn).performClick();
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Buongiorno"));
        latestDialog().findViewById(R.id.exit_code_btn).performClick();
        idle();

        // Lowercase entries still match OFF1 and OFF2, and OFF1 is what gets saved, so the case
        // typed does not matter. An inactive garage gets a notice dialog and no code saved, rather
        // than a toast.
        String[][] cases = {{"nope", "Il codice officina non è valido!"}, {"off2", null}, {"off1", "Hai inserito con successo il codice officina"}};
        for (String[] c : cases) {
            home.onOptionsItemSelected(new RoboMenuItem(R.id.action_contacts));
            idle();
            AlertDialog dialog = latestDialog();
            ((EditText) dialog.findViewById(R.id.insert_code)).setText(c[0]);
            dialog.findViewById(R.id.save_code_btn).performClick();
            idle();
            if (c[1] != null) {
                assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            } else {
                AlertDialog notice = latestDialog();
                assertEquals("Codice Officina non attivo", shadowOf(notice).getTitle().toString());
                assertEquals("", read("users/" + uid, AppUser.class).getCode());
                click(notice, DialogInterface.BUTTON_POSITIVE);
                assertFalse(home.isFinishing());
            }
        }
        AppUser saved = read("users/" + uid, AppUser.class);
        assertEquals("OFF1", saved.getCode());
        // One true per garage message: the garage helper stores two.
        assertEquals(Arrays.asList(true, true), saved.getRead());

        // The garage posts a third message: none of the past code checks runs again.
        int toasts = ShadowToast.shownToastCount();
        AlertDialog last = latestDialog();
        saved.setRead(Arrays.asList(true, true, false));
        put("users/" + uid, saved);
        // Index 2, the third message. The user's read list already has a third, false entry, so
        // only the label changes.
        put("garages/g1/messages/2", Arrays.asList("03/01/2026", "C", "c"));
        TextView unread = home.findViewById(R.id.unread_message_label);
        assertEquals("1 Nuova comunicazione", unread.getText().toString());
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals(Arrays.asList(true, true, false), read("users/" + uid, AppUser.class).getRead());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertSame(last, latestDialog());
        assertEquals("OFF1", PreferenceHelper.getCode(home));
        assertEquals("g1", PreferenceHelper.getGarage(home));

        // Once a code is saved, the contacts item opens the garage info screen instead of the code
        // dialog.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_contacts));
        assertEquals(GarageInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // ---- Job 8: add and edit a vehicle ----

    @Test
    public void addAndEditVehicle() {
        // The new vehicle must be appended after this id, not replace it.
        user("", false, null, "old");
        EditVehicleActivity edit = start(EditVehicleActivity.class, null);
        // Brand, model, plate, year, then the toast expected. Each row fails one check, so none
        // may write a vehicle.
        String[][] steps = {
                {"", "Panda", "AB123CD", "", "Inserisci la Marca per continuare."},
                {"Fiat", "Panda", "AB123CDEF", "", "La Targa inserita non è valida!"},
                {"Fiat", "Panda", "AB123CD", "1800", "L'anno inserito non è valido."}};
        for (String[] s : steps) {
            ((EditText) edit.findViewById(R.id.brand_text)).setText(s[0]);
            ((EditText) edit.findViewById(R.id.model_text)).setText(s[1]);
            ((EditText) edit.findViewById(R.id.plate_text)).setText(s[2]);
            ((EditText) edit.findViewById(R.id.year_text)).setText(s[3]);
            edit.findViewById(R.id.save_vehicle_btn).performClick();
            idle();
            assertEquals(s[4], ShadowToast.getTextOfLatestToast());
        }
        assertNull(snapshot("vehicles").getValue());

        edit.findViewById(R.id.type_text).performClick();
        idle();
        AlertDialog picker = latestDialog();
        NumberPicker np = picker.findViewById(R.id.type_picker);
        // setValue does not call the value-change listener, so the test calls it by hand. Index 3
        // shows as Camion and is stored as type 3.
        np.setValue(3);
        shadowOf(np).getOnValueChangeListener().onValueChange(np, 0, 3);
        click(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Camion", ((EditText) edit.findViewById(R.id.type_text)).getText().toString());

        ((EditText) edit.findViewById(R.id.year_text)).setText("2015");
        ((EditText) edit.findViewById(R.id.frame_text)).setText("ZFA1");
        edit.findViewById(R.id.save_vehicle_btn).performClick();
        idle();
        assertTrue(edit.isFinishing());
        List<String> ids = read("users/" + uid, AppUser.class).getVehicles();
        assertEquals(2, ids.size());
        assertEquals("old", ids.get(0));
        Vehicle v = read("vehicles/" + ids.get(1), Vehicle.class);
        assertEquals("Fiat", v.getBrand());
        assertEquals("Panda", v.getModel());
        assertEquals("AB123CD", v.getPlate());
        assertEquals("2015", v.getYear());
        assertEquals("ZFA1", v.getFrame());
        assertEquals(3, v.getType());

        // Saving a vehicle that is gone, or not loaded yet, writes nothing.
        Intent gone = new Intent(RuntimeEnvironment.getApplication(), EditVehicleActivity.class).putExtra("vehicle_id", "gone");
        // The first screen has loaded and found no vehicle; the second has not loaded yet. Neither
        // save may finish the screen or write.
        EditVehicleActivity[] early = {start(EditVehicleActivity.class, gone),
                opening(EditVehicleActivity.class, new Intent(gone).putExtra("vehicle_id", ids.get(1)))};
        for (EditVehicleActivity e : early) {
            ((EditText) e.findViewById(R.id.brand_text)).setText("Lancia");
            ((EditText) e.findViewById(R.id.model_text)).setText("Y");
            ((EditText) e.findViewById(R.id.plate_text)).setText("XY");
            e.findViewById(R.id.save_vehicle_btn).performClick();
            assertFalse(e.isFinishing());
        }
        // Only now does the second screen load its vehicle, filling the fields the early tap had
        // typed over.
        idle();
        assertFalse(snapshot("vehicles/gone").exists());
        EditVehicleActivity edit2 = early[1];
        assertEquals("Camion", ((EditText) edit2.findViewById(R.id.type_text)).getText().toString());
        EditText model = edit2.findViewById(R.id.model_text);
        assertEquals("Panda", model.getText().toString());
        assertEquals("2015", ((EditText) edit2.findViewById(R.id.year_text)).getText().toString());
        model.setText("Panda Cross");
        edit2.findViewById(R.id.save_vehicle_btn).performClick();
        idle();
        v = read("vehicles/" + ids.get(1), Vehicle.class);
        assertEquals("Panda Cross", v.getModel());
        // Editing keeps the fields not on screen and does not add the id to the user a second
        // time.
        assertEquals("ZFA1", v.getFrame());
        assertEquals(2, read("users/" + uid, AppUser.class).getVehicles().size());
    }

    // ---- Job 9: vehicle screen ----

    private VehicleActivity vehicleScreen(String id, String title) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VehicleActivity.class)
                .putExtra("vehicle_id", id).putExtra("vehicle", title);
        return start(VehicleActivity.class, i);
    }

    private static String row(VehicleActivity a, int position) {
        ListView list = a.findViewById(R.id.timetable_list);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.time_name)).getText() + ": "
                + ((TextView) row.findViewById(R.id.time_detail)).getText();
    }

    @Test
    public void vehicleScreenFromHomeDetailsEditAndDelete() {
        Vehicle v = new Vehicle("Fiat", "Panda", "AB123CD", "", "2015", "", "ZFA1", "", 1);
        v.setTimetable("t1");
        put("vehicles/v1", v);
        user("", false, null, "v1");
        // A timetable and a history under t1, so the delete can be seen to remove both.
        put("timetables/t1/insurance", date(40));
        put("history/t1/h1/note", "x");
        // Deletion confirmed before the vehicle and the user's list have loaded: nothing goes.
        VehicleActivity early = opening(VehicleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VehicleActivity.class).putExtra("vehicle_id", "v1"));
        early.findViewById(R.id.delete_button).performClick();
        // The confirm dialog is a support fragment carried by a platform one, so it is added only
        // after the platform manager runs its pending transactions.
        early.getFragmentManager().executePendingTransactions();
        // Delivers the positive answer straight to the target fragment, the same as confirming,
        // before any data has arrived.
        early.getSupportFragmentManager().findFragmentByTag("confirm_dialog").getTargetFragment()
                .onActivityResult(1, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(Arrays.asList("v1"), read("users/" + uid, AppUser.class).getVehicles());
        assertTrue(snapshot("vehicles/v1").exists());
        assertFalse(early.isFinishing());
        HomeActivity home = start(HomeActivity.class, null);
        shadowOf((ListView) home.findViewById(R.id.listview)).performItemClick(0);
        // Opens the intent Home fired, so the extras are exactly those Home sends.
        VehicleActivity a = start(VehicleActivity.class, nextStarted());
        TextView title = a.getActionBar().getCustomView().findViewById(R.id.title_text);
        assertEquals("Fiat Panda", title.getText().toString());
        assertEquals("Motoveicolo", ((TextView) a.findViewById(R.id.txtType)).getText().toString());
        assertEquals("AB123CD", ((TextView) a.findViewById(R.id.txtPlate)).getText().toString());
        assertEquals("2015", ((TextView) a.findViewById(R.id.txtYear)).getText().toString());
        assertEquals("-", ((TextView) a.findViewById(R.id.txtAidNumber)).getText().toString());
        assertEquals("-", ((TextView) a.findViewById(R.id.txtNote)).getText().toString());

        a.findViewById(R.id.edit_button).performClick();
        Intent edit = nextStarted();
        assertEquals(EditVehicleActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("v1", edit.getStringExtra("vehicle_id"));

        a.findViewById(R.id.delete_button).performClick();
        idle();
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(snapshot("vehicles/v1").exists());
        a.findViewById(R.id.delete_button).performClick();
        idle();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(snapshot("vehicles/v1").exists());
        assertFalse(snapshot("timetables/t1").exists());
        assertFalse(snapshot("history/t1").exists());
        // Removing the user's last vehicle leaves no list at all, not an empty one.
        assertNull(read("users/" + uid, AppUser.class).getVehicles());
        assertTrue(a.isFinishing());
        // Back on Home, the last vehicle gone: the empty view shows again.
        assertEquals(View.VISIBLE, home.findViewById(R.id.emptyView).getVisibility());
        assertEquals(0, ((ListView) home.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void deadlinesGetTimetableAndStatusBands() {
        // Italian grouping gives "12.500 Km"; tearDown puts the locale back.
        Locale.setDefault(Locale.ITALY);
        vehicle("v1", "Fiat", "Panda", "AB123CD", 12500, null);
        user("", false, null, "v1");
        VehicleActivity a = vehicleScreen("v1", "Fiat Panda");
        // A vehicle with no timetable gets one created and stored when its screen opens.
        String t = read("vehicles/v1", Vehicle.class).getTimetable();
        assertNotNull(t);
        assertEquals("12.500 Km", ((TextView) a.findViewById(R.id.km_label)).getText().toString());
        String[] names = {"ASSICURAZIONE", "BOLLO", "TAGLIANDO", "REVISIONE", "PNEUMATICI"};
        for (int i = 0; i < 5; i++) assertEquals(names[i] + ": Imposta", row(a, i));

        put("timetables/" + t + "/insurance", date(30));
        put("timetables/" + t + "/car_tax", date(5));
        put("timetables/" + t + "/review", date(-3));
        // The km target minus the vehicle's 12,500: 30,000 leaves 17,500 Km and 12,800 leaves 300
        // Km.
        put("timetables/" + t + "/car_service", new HistoryRecord(date(60), 30000));
        put("timetables/" + t + "/tires", new HistoryRecord(date(1), 12800));
        assertEquals("ASSICURAZIONE: scade tra 30 giorni", row(a, 0));
        assertEquals("BOLLO: scade tra 5 giorni", row(a, 1));
        assertEquals("TAGLIANDO: scade tra 60 giorni/17.500 Km", row(a, 2));
        assertEquals("REVISIONE: scaduto da 3 giorni", row(a, 3));
        assertEquals("PNEUMATICI: scade tra 1 giorno/300 Km", row(a, 4));
        ListView list = a.findViewById(R.id.timetable_list);
        TimetableItem[] items = new TimetableItem[5];
        // Taken once: the checks below pass only because the screen updates these same items
        // rather than replacing them.
        for (int i = 0; i < 5; i++) items[i] = (TimetableItem) list.getAdapter().getItem(i);
        assertEquals(R.drawable.checkmark, items[0].getImageRes());
        assertEquals(R.color.colorPrimary, items[0].getTimeRes());
        assertEquals(R.drawable.warning, items[1].getImageRes());
        assertEquals(R.color.colorOrange, items[1].getTimeRes());
        assertEquals(R.drawable.error, items[3].getImageRes());
        assertEquals(R.color.colorRed, items[3].getTimeRes());
        assertEquals(R.color.colorOrange, items[4].getKmRes());

        // Band edges: 16 green, 15 orange, today, one day late; a passed km target turns red.
        String[][] edges = {{"16", "scade tra 16 giorni"}, {"15", "scade tra 15 giorni"},
                {"0", "scade oggi"}, {"-1", "scaduto da 1 giorno"}};
        int[] icons = {R.drawable.checkmark, R.drawable.warning, R.drawable.warning, R.drawable.error};
        for (int i = 0; i < edges.length; i++) {
            put("timetables/" + t + "/insurance", date(Integer.parseInt(edges[i][0])));
            assertEquals("ASSICURAZIONE: " + edges[i][1], row(a, 0));
            assertEquals(icons[i], items[0].getImageRes());
        }
        // A km target below the current 12,500 is 500 Km late and turns the row red though the
        // date is 60 days off.
        put("timetables/" + t + "/car_service", new HistoryRecord(date(60), 12000));
        assertEquals("TAGLIANDO: scade tra 60 giorni/scaduto da 500 Km", row(a, 2));
        assertEquals(R.drawable.error, items[2].getImageRes());
        assertEquals(R.color.colorRed, items[2].getKmRes());
    }

    @Test
    public void kmEditSavesHigherConfirmsLowerRefusesOverLimit() throws Exception {
        vehicle("v1", "Fiat", "Panda", "AB123CD", 12500, "t1");
        user("", false, null, "v1");
        // No such vehicle: a tap on the km area does nothing.
        vehicleScreen("none", "").findViewById(R.id.km_layout).performClick();
        idle();
        // Relies on no dialog having been shown earlier in this test.
        assertNull(latestDialog());
        // Closes the empty screen so its listeners do not add to the counts at the end.
        controller.destroy();
        VehicleActivity a = vehicleScreen("v1", "Fiat Panda");
        // Held so recreate and destroy act on this screen whatever start is called later.
        ActivityController<?> screen = controller;
        TextView label = a.findViewById(R.id.km_label);

        a.findViewById(R.id.km_layout).performClick();
        idle();
        AlertDialog dialog = latestDialog();
        EditText km = dialog.findViewById(R.id.edit_km);
        // US grouping, applied as the user types: 2000001 becomes 2,000,001.
        assertEquals("12,500", km.getText().toString());
        km.setText("");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        km.setText("2000001");
        assertEquals("2,000,001", km.getText().toString());
        // 2,000,001 km is over the limit: only a toast, and the stored km stays as it was.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ehi!"));
        assertEquals(12500, read("vehicles/v1", Vehicle.class).getKm());

        a.findViewById(R.id.km_layout).performClick();
        idle();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edit_km)).setText("15000");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(15000, read("vehicles/v1", Vehicle.class).getKm());
        assertEquals("15,000 Km", label.getText().toString());

        a.findViewById(R.id.km_layout).performClick();
        idle();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edit_km)).setText("9000");
        // Lower than the saved 15,000, so nothing is written until it is confirmed.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        AlertDialog confirm = latestDialog();
        assertEquals("Salvataggio chilometri", shadowOf(confirm).getTitle().toString());
        assertEquals(15000, read("vehicles/v1", Vehicle.class).getKm());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(9000, read("vehicles/v1", Vehicle.class).getKm());
        assertEquals("9,000 Km", label.getText().toString());

        // The km edits left one listener per timetable entry; recreating the screen (as on
        // rotation), then closing it, leaves none of the old screen's behind.
        assertEquals(1, listeners("timetables/t1/insurance"));
        screen.recreate();
        idle();
        // These counts are the new screen's own; any left over from the old one would raise them.
        assertEquals(2, listeners("vehicles/v1"));
        assertEquals(1, listeners("users/" + uid));
        assertEquals(1, listeners("timetables/t1/tires"));
        screen.destroy();
        assertEquals(0, listeners("vehicles/v1") + listeners("users/" + uid) + listeners("timetables/t1/tires"));
    }
}
