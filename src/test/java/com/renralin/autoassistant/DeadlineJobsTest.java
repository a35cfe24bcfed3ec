package com.renralin.autoassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renralin.autoassistant.classes.Garage;
import com.renralin.autoassistant.classes.HistoryEntry;
import com.renralin.autoassistant.classes.HistoryRecord;
import com.renralin.autoassistant.classes.Vehicle;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static com.renralin.autoassistant.AppTestSupport.awaitLoaded;
import static com.renralin.autoassistant.AppTestSupport.idle;
import static com.renralin.autoassistant.AppTestSupport.put;
import static com.renralin.autoassistant.AppTestSupport.read;
import static com.renralin.autoassistant.AppTestSupport.snapshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10-16: deadline detail, date and km edits, past services and tyre jobs, histories. */
@RunWith(RobolectricTestRunner.class)
public class DeadlineJobsTest {

    /**
     * A fresh directory for each test; the first test writes the garage logo under it and names it
     * in the firebase.storage.dir property.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Saved by setUp so tearDown can restore them; otherwise US and UTC would stay in force for
     * later tests in the same JVM.
     */
    private Locale locale;
    private TimeZone zone;

    /**
     * The US locale makes the grouping separator a comma, which expected strings such as "10,000"
     * rely on; UTC fixes where a day starts for the day() helpers.
     */
    @Before
    public void setUp() {
        locale = Locale.getDefault();
        zone = TimeZone.getDefault();
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Only the km and the timetable id matter to these tests; t1 is the id every intent below
        // carries.
        Vehicle vehicle = new Vehicle("Fiat", "Panda", "AB123CD", "", "2015", "", "", "", 0);
        vehicle.setKm(10000);
        vehicle.setTimetable("t1");
        // put idles after writing, so the vehicle is already stored when the first screen reads
        // it.
        put("vehicles/v1", vehicle);
    }

    /**
     * Runs even when a test fails, so a changed default or the storage property cannot leak into
     * the next test.
     */
    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
        // The temporary folder is deleted after the test, so leaving the property set would point
        // later code at a directory that no longer exists.
        System.clearProperty("firebase.storage.dir");
    }

    /**
     * Today shifted by any Calendar field, formatted dd/MM/yyyy, the same form the screens show
     * and store. Calendar.add clamps the day: on 31/01, a shift of three months gives 30/04.
     */
    private static String day(int field, int amount) {
        // Uses the default zone, which setUp makes UTC; the Rome case in the bands test does not
        // call this helper after it switches zones.
        Calendar cal = Calendar.getInstance();
        cal.add(field, amount);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(cal.getTime());
    }

    /**
     * Shorthand for whole days: day(0) is today, day(-1) is yesterday.
     */
    private static String day(int days) {
        return day(Calendar.DAY_OF_MONTH, days);
    }

    /**
     * Every screen gets the same vehicle, timetable and km. In these tests time_object 0 reads
     * insurance, 2 reads car_service, 3 reads review and 4 reads tires.
     */
    private static Intent intent(Class<? extends Activity> screen, int timeObject) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("vehicle_id", "v1");
        intent.putExtra("timetable_id", "t1");
        // Matches the km stored in setUp, so a screen can use this extra before the vehicle's km
        // callback arrives.
        intent.putExtra("km", 10000);
        intent.putExtra("time_object", timeObject);
        return intent;
    }

    /**
     * setup() runs the screen through create, start and resume; the idle afterwards lets the
     * posted database answers land, so the first assertion sees loaded data.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Robolectric records started intents without launching them. This checks the recorded target
     * and opens the same intent, so every extra the screen passed along reaches the next one.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return open(screen, next);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The idle lets listeners and database writes set off by the click finish before the caller
     * asserts.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Only AlertDialog exposes getButton; which is a DialogInterface button constant, such as
     * BUTTON_POSITIVE.
     */
    private static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /**
     * No idle is needed: text watchers run inside setText, which is why the grouped "2,500,000"
     * can be asserted right after typing.
     */
    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Reads the intent recorded on the application rather than on one activity.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The month is zero-based, as in DatePicker: pickDate(2031, 0, 17) yields 17/01/2031. Clicking
     * the positive button delivers the picked date to the screen.
     */
    private static void pickDate(int year, int month, int dayOfMonth) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.getDatePicker().updateDate(year, month, dayOfMonth);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The phone, hours and address are the values the detail test expects to see in the garage
     * block. The bands test treats the last permission flag as the one for tyres.
     */
    private static Garage garage(boolean active, Boolean... permissions) {
        Garage garage = new Garage();
        garage.setActive(active);
        garage.setPhone("0212345678");
        garage.setHours("8-18");
        garage.setAddress("Via Roma 1");
        garage.setPermissions(Arrays.asList(permissions));
        return garage;
    }

    /**
     * Builds a false list with the given indexes set to true: flags(16, 0, 4, 15) has 16 entries,
     * true at 0, 4 and 15. This is the shape of a HistoryEntry's data.
     */
    private static List<Boolean> flags(int size, int... on) {
        List<Boolean> list = new ArrayList<>(Collections.nCopies(size, false));
        for (int i : on) list.set(i, true);
        return list;
    }

    // Job 10: status of a service deadline, note, garage block with logo, and every "imposta" path.
    @Test
    public void detailShowsStatusNoteGarageAndOpensTheEdits() throws Exception {
        // Set before any screen opens; the logo file is then written under this folder as
        // images/g1.
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
        File logo = new File(storage.getRoot(), "images/g1");
        // A fresh temporary folder has no images directory, so it is created before the file is
        // written.
        logo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(logo)) {
            // A 4x4 PNG is enough for Glide to decode and display in place of the placeholder.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An active garage with all six permissions on; setGarage makes it the garage whose block
        // the detail shows.
        put("garages/g1", garage(true, true, true, true, true, true));
        PreferenceHelper.setGarage(RuntimeEnvironment.getApplication(), "g1");
        // The deadline is 30 days away at 10300 km, with the vehicle at 10000, which leaves 300
        // km.
        put("timetables/t1/car_service", new HistoryRecord(day(30), 10300, "Portare il libretto"));

        // The broadcast, the bar's back and the back key before the first km callback; then the
        // screen destroyed (as on rotation) while the garage is still being read, and a km change.
        // No crash, nothing updated, and destroyed screens keep no receiver.
        Intent broadcast = new Intent("REMOVE_DETAIL_LISTENER");
        // Created and started but never resumed or idled, so no km callback has arrived; the
        // broadcast, the bar's back button and the back key must all cope with nothing loaded.
        ActivityController<TimeDetailActivity> early = Robolectric.buildActivity(TimeDetailActivity.class, intent(TimeDetailActivity.class, 2)).create().start();
        LocalBroadcastManager.getInstance(early.get()).sendBroadcast(broadcast);
        early.get().getActionBar().getCustomView().findViewById(R.id.back_button).performClick();
        early.get().onBackPressed();
        early.destroy();
        // Fully set up but not idled. The km write that follows is queued behind the screen's own
        // reads.
        ActivityController<TimeDetailActivity> late = Robolectric.buildActivity(TimeDetailActivity.class, intent(TimeDetailActivity.class, 2)).setup();
        AppTestSupport.ref("vehicles/v1/km").setValue(10100);
        // Runs queued main-looper tasks one at a time, at most 50, until 10300 − 10100 = 200 km
        // shows. The screen is then destroyed while later answers, such as the garage read, may
        // still be pending.
        for (int i = 0; i < 50 && !text(late.get(), R.id.time_detail_detail).endsWith("/200 Km"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        late.destroy();
        // Delivers whatever was still queued for the destroyed screen.
        idle();
        put("vehicles/v1/km", 10000);
        // Still 200 km after the km went back to 10000: the destroyed screen's listeners no longer
        // update it.
        assertEquals("scade tra 30 giorni/200 Km", text(late.get(), R.id.time_detail_detail));
        // sendBroadcast returns false when no receiver matched, so neither destroyed screen is
        // still registered.
        assertFalse(LocalBroadcastManager.getInstance(late.get()).sendBroadcast(broadcast));

        // A fresh screen reads 10000 km, leaving 300 km. The warning icon comes from the km side,
        // which warns at 500 km or less, even though 30 days alone would be green.
        TimeDetailActivity detail = open(TimeDetailActivity.class, intent(TimeDetailActivity.class, 2));
        assertEquals("scade tra 30 giorni/300 Km", text(detail, R.id.time_detail_detail));
        assertEquals(R.drawable.warning, shadowOf(((ImageView) detail.findViewById(R.id.time_detail_image)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.call_button).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.time_book).getVisibility());
        assertEquals("0212345678", text(detail, R.id.call_button));
        assertEquals("8-18", text(detail, R.id.garage_text));
        assertEquals("Via Roma 1", text(detail, R.id.garage_address));
        ImageView garageLogo = detail.findViewById(R.id.garage_logo);
        // Polls until Glide replaces the layout's placeholder with the decoded logo, or fails
        // after about five seconds.
        awaitLoaded(garageLogo);

        assertEquals(View.VISIBLE, detail.findViewById(R.id.note_btn).getVisibility());
        // The stored note appears as the message of the dialog.
        click(detail, R.id.note_btn);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Portare il libretto", message.getText().toString());
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        // For car_service, set_time_btn opens a choice dialog with three options. Each option must
        // start its own screen and pass on both the timetable id and the km.
        int[] ids = {R.id.history, R.id.new_timetable, R.id.old_timetable};
        Class<?>[] screens = {HistoryListActivity.class, EditKmDateActivity.class, OldServiceActivity.class};
        for (int i = 0; i < 3; i++) {
            click(detail, R.id.set_time_btn);
            ShadowDialog.getLatestDialog().findViewById(ids[i]).performClick();
            idle();
            Intent next = shadowOf(detail).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals("t1", next.getStringExtra("timetable_id"));
            assertEquals(10000, next.getIntExtra("km", 0));
        }

        // Tyres use their own option ids. time_object 4 is passed to EditKmDateActivity so that
        // screen edits the tyre deadline.
        TimeDetailActivity tires = open(TimeDetailActivity.class, intent(TimeDetailActivity.class, 4));
        ids = new int[]{R.id.tires_history, R.id.tires_new_timetable, R.id.tires_old_timetable};
        screens = new Class<?>[]{TiresHistoryListActivity.class, EditKmDateActivity.class, OldTiresActivity.class};
        for (int i = 0; i < 3; i++) {
            click(tires, R.id.set_time_btn);
            ShadowDialog.getLatestDialog().findViewById(ids[i]).performClick();
            idle();
            Intent next = shadowOf(tires).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (i == 1) assertEquals(4, next.getIntExtra("time_object", 0));
        }

        // Date-only deadlines skip the choice dialog and go straight to EditDateActivity, with
        // their index passed on.
        for (int index : new int[]{0, 1, 3}) {
            TimeDetailActivity dated = open(TimeDetailActivity.class, intent(TimeDetailActivity.class, index));
            click(dated, R.id.set_time_btn);
            Intent next = shadowOf(dated).getNextStartedActivity();
            assertEquals(EditDateActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(index, next.getIntExtra("time_object", -1));
        }
    }

    // Job 10 rules: the day bands of a date deadline, the km bands of a km deadline, the garage gate.
    @Test
    public void detailBandsAndGarageGate() {
        // With no review stored, the screen asks the user to set one.
        TimeDetailActivity detail = open(TimeDetailActivity.class, intent(TimeDetailActivity.class, 3));
        assertEquals("Inserisci la prossima scadenza cliccando su 'imposta'.", text(detail, R.id.time_detail_detail));
        // Date bands: 20 days is green, 15 down to 0 days is a warning, and any negative count is
        // an error. The singular "giorno" is used only for a count of 1.
        Object[][] dates = {
                {20, "scade tra 20 giorni", R.drawable.checkmark},
                {15, "scade tra 15 giorni", R.drawable.warning},
                {1, "scade tra 1 giorno", R.drawable.warning},
                {0, "scade oggi", R.drawable.warning},
                {-1, "scaduto da 1 giorno", R.drawable.error},
                {-3, "scaduto da 3 giorni", R.drawable.error}};
        ImageView icon = detail.findViewById(R.id.time_detail_image);
        for (Object[] row : dates) {
            // The screen is not reopened: each put idles, and the open screen's listener rewrites
            // the text and the icon in place.
            put("timetables/t1/review", day((Integer) row[0]));
            assertEquals(row[1], text(detail, R.id.time_detail_detail));
            assertEquals(row[2], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // The last permission is off, so tyres are not permitted for this garage.
        put("garages/g1", garage(true, true, true, true, true, false));
        PreferenceHelper.setGarage(RuntimeEnvironment.getApplication(), "g1");
        TimeDetailActivity tires = open(TimeDetailActivity.class, intent(TimeDetailActivity.class, 4));
        icon = tires.findViewById(R.id.time_detail_image);
        // With 20 days left, 10501 km leaves 501 (green) and 10500 leaves 500 (warning); 8800 is
        // 1,200 km past, an error. With 5 days left, 2,000 km still warns because of the date. The
        // icon takes the worse of the two sides.
        Object[][] kms = {
                {20, 10501, "scade tra 20 giorni/501 Km", R.drawable.checkmark},
                {20, 10500, "scade tra 20 giorni/500 Km", R.drawable.warning},
                {20, 8800, "scade tra 20 giorni/scaduto da 1,200 Km", R.drawable.error},
                {5, 12000, "scade tra 5 giorni/2,000 Km", R.drawable.warning},
                {0, 10000, "scade oggi/tra 0 Km", R.drawable.warning},
                {-2, 9000, "scaduto da 2 giorni/1,000 Km", R.drawable.error}};
        for (Object[] row : kms) {
            put("timetables/t1/tires", new HistoryRecord(day((Integer) row[0]), (Integer) row[1]));
            assertEquals(row[2], text(tires, R.id.time_detail_detail));
            assertEquals(row[3], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // No note is stored for tires, so the note button is hidden.
        assertEquals(View.GONE, tires.findViewById(R.id.note_btn).getVisibility());
        // Tyres not permitted, then garage inactive: no block even though the status is red.
        assertEquals(View.GONE, tires.findViewById(R.id.call_button).getVisibility());
        // An inactive garage hides the block as well, even with every permission on and a red
        // status.
        put("garages/g1", garage(false, true, true, true, true, true));
        put("timetables/t1/tires", new HistoryRecord(day(-1), 9000));
        assertEquals(View.GONE, tires.findViewById(R.id.call_button).getVisibility());
        // Permitted and active but all green: still no block.
        put("garages/g1", garage(true, true, true, true, true, true));
        // With 40 days and 10000 km left, both sides are green and the block stays hidden.
        put("timetables/t1/tires", new HistoryRecord(day(40), 20000));
        assertEquals(View.GONE, tires.findViewById(R.id.call_button).getVisibility());
        // 10100 km leaves 100 km, a warning, so the block and its appointment button appear.
        put("timetables/t1/tires", new HistoryRecord(day(40), 10100));
        assertEquals(View.VISIBLE, tires.findViewById(R.id.call_button).getVisibility());
        assertEquals(View.VISIBLE, tires.findViewById(R.id.appuntamento).getVisibility());

        // The hour that summer time takes away before the date doesn't cost a day.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        // April 10 of next year lies after at least one spring-forward change in Rome. ChronoUnit
        // counts calendar days, so the 23-hour day must not lower the count.
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Rome"));
        LocalDate spring = LocalDate.of(today.getYear() + 1, 4, 10);
        // Opened after the zone switch so that it computes in Rome time.
        TimeDetailActivity rome = open(TimeDetailActivity.class, intent(TimeDetailActivity.class, 3));
        put("timetables/t1/review", spring.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        assertEquals("scade tra " + ChronoUnit.DAYS.between(today, spring) + " giorni", text(rome, R.id.time_detail_detail));
    }

    // Job 11: stored date shown, picker "Fatto", save, detail listeners removed, back to the vehicle.
    @Test
    public void editDatePicksAndSaves() {
        // Nothing is stored for index 1, so the field starts at today.
        EditDateActivity fresh = open(EditDateActivity.class, intent(EditDateActivity.class, 1));
        assertEquals(day(0), text(fresh, R.id.edit_date));

        // The detail is opened first so its listener is live while the edit runs.
        put("timetables/t1/insurance", "05/03/2030");
        TimeDetailActivity detail = open(TimeDetailActivity.class, intent(TimeDetailActivity.class, 0));
        String before = text(detail, R.id.time_detail_detail);
        EditDateActivity edit = open(EditDateActivity.class, intent(EditDateActivity.class, 0));
        assertEquals("05/03/2030", text(edit, R.id.edit_date));
        // The picker opens on the stored date; month 2 is March, because months are zero-based.
        click(edit, R.id.edit_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2030, picker.getDatePicker().getYear());
        assertEquals(2, picker.getDatePicker().getMonth());
        assertEquals(5, picker.getDatePicker().getDayOfMonth());
        pickDate(2031, 0, 17);
        assertEquals("17/01/2031", text(edit, R.id.edit_date));
        click(edit, R.id.save_time);

        assertEquals("17/01/2031", read("timetables/t1/insurance", String.class));
        // The stored date changed, yet the open detail shows the old text, so its listener was
        // detached before the write landed.
        assertEquals(before, text(detail, R.id.time_detail_detail));
        assertEquals("La nuova scadenza è stata aggiornata con successo", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(VehicleActivity.class.getName(), next.getComponent().getClassName());
        // Masks out other flags and requires both of these.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                next.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    // Job 12: km check (too high, lower with confirm), months list, km picker, note, save.
    @Test
    public void editKmDateChecksKmAndSaves() {
        put("timetables/t1/car_service", new HistoryRecord(day(30), 10300, "Portare il libretto"));
        TimeDetailActivity detail = open(TimeDetailActivity.class, intent(TimeDetailActivity.class, 2));
        // The km dialog is shown as soon as the screen opens, prefilled with the vehicle's km in
        // grouped form.
        EditKmDateActivity edit = open(EditKmDateActivity.class, intent(EditKmDateActivity.class, 2));
        // Saved untouched, the stored note stays.
        assertEquals("Portare il libretto", text(edit, R.id.km_date_note));
        Dialog kmDialog = ShadowDialog.getLatestDialog();
        EditText kmField = kmDialog.findViewById(R.id.edit_km);
        assertEquals("10,000", kmField.getText().toString());
        kmField.setText("");
        // An empty field disables OK, so no empty value can be submitted.
        assertFalse(((AlertDialog) kmDialog).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The value is too high: a toast starting "Ehi!" appears and the km dialog is shown again.
        kmField.setText("2000001");
        press(kmDialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ehi!"));
        kmDialog = ShadowDialog.getLatestDialog();
        assertTrue(kmDialog.isShowing());
        ((EditText) kmDialog.findViewById(R.id.edit_km)).setText("9000");
        // A km lower than the stored one asks for confirmation. The negative answer keeps 10000,
        // and the km dialog returns for another try.
        press(kmDialog, DialogInterface.BUTTON_POSITIVE);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Integer.valueOf(10000), read("vehicles/v1/km", Integer.class));
        kmDialog = ShadowDialog.getLatestDialog();
        ((EditText) kmDialog.findViewById(R.id.edit_km)).setText("9000");
        press(kmDialog, DialogInterface.BUTTON_POSITIVE);
        // Confirming writes 9000 as the vehicle's km.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Integer.valueOf(9000), read("vehicles/v1/km", Integer.class));

        click(edit, R.id.next_month);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(null, 2, 2);
        idle();
        assertEquals("3 mesi", text(edit, R.id.next_month));
        assertEquals(day(Calendar.MONTH, 3), text(edit, R.id.next_date));

        click(edit, R.id.next_km);
        Dialog kmPicker = ShadowDialog.getLatestDialog();
        NumberPicker picker = kmPicker.findViewById(R.id.type_picker);
        // Calls the picker's internal setter with notify set to true, so its value-change listener
        // fires as if the user had scrolled. Index 4 shows as "5,000".
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, 4), ClassParameter.from(boolean.class, true));
        press(kmPicker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("5,000", text(edit, R.id.next_km));

        type(edit, R.id.km_date_note, "Cambio olio");
        // Captured after the km change, which made the detail re-read the deadline.
        String shown = text(detail, R.id.time_detail_detail);
        click(edit, R.id.save_date_km);
        // The km change re-read the deadline, yet the broadcast still detached every listener.
        assertEquals(shown, text(detail, R.id.time_detail_detail));
        HistoryRecord saved = read("timetables/t1/car_service", HistoryRecord.class);
        assertEquals(day(Calendar.MONTH, 3), saved.getDate());
        // The next km is the vehicle's 9000 plus the 5,000 chosen: 14000.
        assertEquals(14000, saved.getKm());
        assertEquals("Cambio olio", saved.getUserNote());
        // The save leaves for the vehicle screen.
        assertEquals(VehicleActivity.class.getName(), started().getComponent().getClassName());
    }

    // Job 13: km checks, date, checklist and note into history, vehicle km raised, then job 12.
    @Test
    public void pastServiceSavesHistoryAndRaisesKm() {
        OldServiceActivity old = open(OldServiceActivity.class, intent(OldServiceActivity.class, 2));
        // Prefilled from the km extra, grouped.
        assertEquals("10,000", text(old, R.id.old_service_km));
        type(old, R.id.old_service_km, "");
        click(old, R.id.next_step);
        assertEquals("Inserisci i chilometri del veicolo prima di continuare", ShadowToast.getTextOfLatestToast());
        // Grouped while typing. Too high a value gives a toast and starts no screen.
        type(old, R.id.old_service_km, "2500000");
        assertEquals("2,500,000", text(old, R.id.old_service_km));
        click(old, R.id.next_step);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ehi! Sembra che sia tempo di cambiare"));
        assertNull(shadowOf(old).getNextStartedActivity());
        // A dot is no grouping separator here: refused, not a crash.
        type(old, R.id.old_service_km, "12.500");
        click(old, R.id.next_step);
        assertEquals("Valore dei chilometri non valido", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(old).getNextStartedActivity());
        type(old, R.id.old_service_km, "12500");
        click(old, R.id.old_service_date);
        // Month 9 is October, so the field shows 08/10/2024.
        pickDate(2024, 9, 8);
        assertEquals("08/10/2024", text(old, R.id.old_service_date));
        click(old, R.id.next_step);

        CompleteServiceActivity complete = follow(old, CompleteServiceActivity.class);
        click(complete, R.id.check0);
        click(complete, R.id.check4);
        click(complete, R.id.check15);
        type(complete, R.id.service_note, "Tutto ok");
        click(complete, R.id.save_history_btn);

        // The entry is stored under a generated key, so the test reads the single child under the
        // node to find it.
        Map.Entry<String, Object> only = onlyChild("history/t1");
        HistoryEntry entry = snapshot("history/t1/" + only.getKey()).getValue(HistoryEntry.class);
        assertEquals(flags(16, 0, 4, 15), entry.getData());
        assertEquals("08/10/2024", entry.getDate());
        assertEquals("Tutto ok", entry.getNote());
        assertEquals(12500, entry.getKm());
        // The job km of 12500 is above the vehicle's 10000, so the vehicle km rises to 12500.
        assertEquals(Integer.valueOf(12500), read("vehicles/v1/km", Integer.class));
        Intent next = shadowOf(complete).getNextStartedActivity();
        assertEquals(EditKmDateActivity.class.getName(), next.getComponent().getClassName());
        // Next comes the km/date edit for car_service, carrying the new km.
        assertEquals(2, next.getIntExtra("time_object", -1));
        assertEquals(12500, next.getIntExtra("km", -1));
    }

    // Job 14: the same into tires_history; a lower job km leaves the vehicle's km as it was.
    @Test
    public void pastTyreJobSavesHistoryKeepsHigherKm() {
        OldTiresActivity old = open(OldTiresActivity.class, intent(OldTiresActivity.class, 4));
        // The dot is rejected here too.
        type(old, R.id.old_tires_km, "8.000");
        click(old, R.id.next_step_tires);
        assertEquals("Valore dei chilometri non valido", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(old).getNextStartedActivity());
        // 2000000 is accepted on this screen and passed on as service_km. The same screen is then
        // used again with 8000.
        type(old, R.id.old_tires_km, "2000000");
        click(old, R.id.next_step_tires);
        CompleteTiresActivity allowed = follow(old, CompleteTiresActivity.class);
        assertEquals(2000000, allowed.getIntent().getIntExtra("service_km", 0));
        type(old, R.id.old_tires_km, "8000");
        click(old, R.id.next_step_tires);

        CompleteTiresActivity complete = follow(old, CompleteTiresActivity.class);
        click(complete, R.id.tires_check1);
        click(complete, R.id.tires_check3);
        // A second click on check3 clears it again, so only indexes 1 and 7 are saved.
        click(complete, R.id.tires_check3);
        click(complete, R.id.tires_check7);
        type(complete, R.id.tires_history_note, "Invernali");
        click(complete, R.id.save_tires_history_btn);

        HistoryEntry entry = snapshot("tires_history/t1/" + onlyChild("tires_history/t1").getKey()).getValue(HistoryEntry.class);
        assertEquals(flags(8, 1, 7), entry.getData());
        // No date was picked, so today's date is stored.
        assertEquals(day(0), entry.getDate());
        assertEquals("Invernali", entry.getNote());
        assertEquals(8000, entry.getKm());
        // 8000 is below 10000, so the vehicle keeps its km.
        assertEquals(Integer.valueOf(10000), read("vehicles/v1/km", Integer.class));
        Intent next = shadowOf(complete).getNextStartedActivity();
        assertEquals(EditKmDateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("time_object", -1));
    }

    /**
     * For a node with children, getValue returns a Map keyed by child key. Exactly one child is
     * required, and the generated key is returned with its value.
     */
    @SuppressWarnings("unchecked")
    private static Map.Entry<String, Object> onlyChild(String path) {
        Map<String, Object> children = (Map<String, Object>) snapshot(path).getValue();
        assertEquals(1, children.size());
        return children.entrySet().iterator().next();
    }

    /**
     * Asks the adapter for the row view directly, so no layout pass is needed to read its text.
     */
    private static String row(ListView list, int position) {
        View cell = list.getAdapter().getView(position, null, list);
        return ((TextView) cell.findViewById(R.id.history_detail)).getText().toString();
    }

    // Job 15: newest first, tap into the detail with its date, km, note, distance and items done.
    @Test
    public void serviceHistoryNewestFirstAndDetail() {
        // The keys are in a different order from the dates, so the list must sort by date: b
        // (2021), then a (05/03/2020), then c (01/02/2020).
        put("history/t1/a", new HistoryEntry(flags(16, 1), "05/03/2020", "", 4000));
        put("history/t1/b", new HistoryEntry(flags(16, 0, 9), "12/11/2021", "Filtri", 8500));
        put("history/t1/c", new HistoryEntry(flags(16, 2), "01/02/2020", "", 2000));
        HistoryListActivity list = open(HistoryListActivity.class, intent(HistoryListActivity.class, 2));
        ListView view = list.findViewById(R.id.history_list);
        assertEquals(3, view.getAdapter().getCount());
        assertEquals("Il 12/11/2021 a 8,500 Km", row(view, 0));
        assertEquals("Il 05/03/2020 a 4,000 Km", row(view, 1));
        assertEquals("Il 01/02/2020 a 2,000 Km", row(view, 2));

        // Position 0 is entry b, the newest, so its key is expected as history_id.
        view.performItemClick(null, 0, 0);
        idle();
        DetailHistoryActivity detail = follow(list, DetailHistoryActivity.class);
        assertEquals("b", detail.getIntent().getStringExtra("history_id"));
        assertEquals("del 12/11/2021", text(detail, R.id.history_date));
        assertEquals("8500 Km", text(detail, R.id.history_km));
        assertEquals("Filtri", text(detail, R.id.history_note));
        // The vehicle is at 10000 km and the service at 8500, which gives 1500 km ago.
        assertEquals("1500 Km fa", text(detail, R.id.history_delta));
        // Reads the list of item names from the database. Entry b has flags 0 and 9 set, so two
        // bullet lines follow in index order.
        List<String> names = (List<String>) (Object) snapshot("service_array").getValue();
        assertEquals("\u2022 " + names.get(0) + "\n\u2022 " + names.get(9), text(detail, R.id.history_data).trim());
    }

    // Job 16: tyre history newest first.
    @Test
    public void tyreHistoryNewestFirst() {
        // Sorted by date, not by key: b (2023) comes first, then a (2022), then c (2021).
        put("tires_history/t1/a", new HistoryEntry(flags(8, 0), "20/10/2022", "", 30000));
        put("tires_history/t1/b", new HistoryEntry(flags(8, 1), "15/04/2023", "", 36000));
        put("tires_history/t1/c", new HistoryEntry(flags(8, 2), "01/12/2021", "", 21000));
        TiresHistoryListActivity list = open(TiresHistoryListActivity.class, intent(TiresHistoryListActivity.class, 4));
        ListView view = list.findViewById(R.id.history_list);
        assertEquals(3, view.getAdapter().getCount());
        assertEquals("Il 15/04/2023 a 36,000 Km", row(view, 0));
        assertEquals("Il 20/10/2022 a 30,000 Km", row(view, 1));
        assertEquals("Il 01/12/2021 a 21,000 Km", row(view, 2));
    }
}
