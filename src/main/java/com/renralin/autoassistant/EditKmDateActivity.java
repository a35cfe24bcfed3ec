/*
 * Lets the user set the next deadline, a date plus a kilometre target, for one timetable entry and
 * save it to the Firebase database. The entry kind comes from the intent: index 2 maps to
 * "car_service" and 4 to "tires" under timetables/<timetableID>. On start it seeds a default
 * record one month ahead at km + 1000, opens the kilometre dialog, and then reads the stored
 * record once to take its date and note. The dialog callbacks all change the shared timetable,
 * date, km and position fields, and changed odometer values are also written to
 * vehicles/<vehicleID>/km. The save button writes the whole record and returns to VehicleActivity.
 */
package com.renralin.autoassistant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renralin.autoassistant.classes.HistoryRecord;
import com.renralin.autoassistant.data.DatabaseHolder;
import com.renralin.autoassistant.dialogs.ConfirmDialog;
import com.renralin.autoassistant.dialogs.DateSelectDialog;
import com.renralin.autoassistant.dialogs.EditKmDialog;
import com.renralin.autoassistant.dialogs.KmPickerDialog;
import com.renralin.autoassistant.dialogs.MonthListDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EditKmDateActivity extends AppCompatActivity
        implements ConfirmDialog.ConfirmListener,
        EditKmDialog.EditKmListener, KmPickerDialog.KmSelectListener,
        MonthListDialog.MonthSelectListener, DateSelectDialog.DateSelectListener {

    String timetableID, vehicleID, timeObj;
    int timeIndex;
    EditText nextDate, nextMonth, nextKm, timeNote;
    Button saveButton;
    ScrollView scroll;
    TextView noteText;
    /**
     * km is the vehicle's current odometer, position is the selected kmArray index, and tmpKM
     * holds a lower reading while the user is asked to confirm it.
     */
    int km = 0, position = 0, tmpKM;
    /**
     * Holds the fixed kilometre steps offered by the picker; index i maps to (i + 1) * 1000, so 0
     * gives 1000 and 49 gives 50000.
     */
    int[] kmArray = new int[50];
    HistoryRecord timetable;
    Date date;
    DateFormat format;
    DatabaseReference vehicleRef;
    DatabaseReference reference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_km_date);

        timetableID = getIntent().getStringExtra("timetable_id");
        vehicleID = getIntent().getStringExtra("vehicle_id");
        // Both extras fall back to -1. A missing km would therefore give a default target of 999.
        timeIndex = getIntent().getIntExtra("time_object", -1);
        km = getIntent().getIntExtra("km", -1);

        setListenerToRootView();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View customView = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_layout, null);
        TextView title = customView.findViewById(R.id.title_text);
        TextView kmDate = findViewById(R.id.title_km_date);
        switch (timeIndex) {
            case 2:
                title.setText("tagliando");
                kmDate.setText("Prossimo tagliando");
                timeObj = "car_service";
                break;
            case 4:
                title.setText("pneumatici");
                kmDate.setText("Prossimo controllo pneumatici");
                timeObj = "tires";
                break;
        }

        TextView backButton = customView.findViewById(R.id.back_button);
        // CLEAR_TOP with SINGLE_TOP reuses a running TimeDetailActivity and closes the activities
        // above it, including this one, instead of stacking a new copy.
        backButton.setOnClickListener((v) -> {
            Intent intent = new Intent(EditKmDateActivity.this, TimeDetailActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        });
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);

        // The kilometre dialog opens at once with the current reading, and its answer arrives in
        // getNewKm.
        EditKmDialog.getInstance(km).show(getSupportFragmentManager(), "edit_dialog");

        format = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);
        date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, +1);
        date = cal.getTime();
        // The default record falls due one month from today at 1000 km past the current reading.
        // For example, km 45000 gives a target of 46000.
        timetable = new HistoryRecord(format.format(date), km + 1000);

        for (int i = 0; i < 50; i++)
            kmArray[i] = (i + 1) * 1000;

        nextDate = findViewById(R.id.next_date);
        nextDate.setText(timetable.getDate());
        nextDate.setOnClickListener((v) -> DateSelectDialog.getInstance(timetable.getDate())
                .show(getSupportFragmentManager(), "datepicker"));

        nextMonth = findViewById(R.id.next_month);
        nextMonth.setOnClickListener((v) -> MonthListDialog.getInstance()
                .show(getSupportFragmentManager(), "list_dialog"));

        nextKm = findViewById(R.id.next_km);

        String kmValue = "";
        try {
            // The field shows the distance still to go rather than the absolute target: 46000 -
            // 45000 is shown as 1,000, with the grouping separator taken from the default locale.
            kmValue = String.format("%,d", timetable.getKm() - km);
        } catch (NumberFormatException ignored) {
        }
        nextKm.setText(kmValue);
        nextKm.setOnClickListener((v) -> KmPickerDialog.getInstance(position)
                .show(getSupportFragmentManager(), "kmpicker"));

        vehicleRef = DatabaseHolder.getDatabase().getReference()
                .child("vehicles").child(vehicleID);
        reference = DatabaseHolder.getDatabase().getReference()
                .child("timetables").child(timetableID).child(timeObj);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    timetable = dataSnapshot.getValue(HistoryRecord.class);
                    try {
                        // A stored record with an empty date keeps the one-month-ahead default
                        // instead of being parsed.
                        if (timetable.getDate().length() > 0)
                            date = format.parse(timetable.getDate());
                        else
                            timetable.setDate(format.format(date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    nextDate.setText(timetable.getDate());
                    // The save writes the note field back, so it starts from the stored note.
                    timeNote.setText(timetable.getUserNote());
                    // The stored kilometre target is always replaced by km + 1000. The picker
                    // position stays 0, so it matches this value.
                    timetable.setKm(km + 1000);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        scroll = findViewById(R.id.edit_note);
        timeNote = findViewById(R.id.km_date_note);
        // Touching the note scrolls it into view and then requests focus on the next frame.
        // Returning false lets the touch reach the EditText.
        timeNote.setOnTouchListener((v, event) -> {
            scroll.smoothScrollTo(0, timeNote.getTop());
            scroll.post(() -> timeNote.requestFocus());
            return false;
        });
        timeNote.setOnFocusChangeListener((v, hasFocus) -> {
        });

        saveButton = findViewById(R.id.save_date_km);
        // Broadcasting before the write lets the detail screen drop its listener before the node
        // changes.
        saveButton.setOnClickListener((v) -> {
            //ask the detail screen to remove its listener
            LocalBroadcastManager.getInstance(EditKmDateActivity.this)
                    .sendBroadcast(new Intent("REMOVE_DETAIL_LISTENER"));
            //save record in firebase db
            timetable.setUserNote(timeNote.getText().toString());
            // setValue replaces the entire timetable node with the in-memory record, including the
            // note set just above.
            reference.setValue(timetable);
            //show confirmation
            Toast.makeText(EditKmDateActivity.this,"La nuova scadenza è stata aggiornata con successo", Toast.LENGTH_SHORT).show();
            //launch vehicle activity
            Intent intent = new Intent(EditKmDateActivity.this, VehicleActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        });
    }

    public void setListenerToRootView() {
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The difference between the window root's height and the content view's height is
                // read as the on-screen keyboard. Above 350 px the save button is removed from
                // layout, and it reappears once the keyboard closes.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > 350) { // if more than 350 pixels, it's probably a keyboard...
                    saveButton.setVisibility(View.GONE);
                } else
                    saveButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void getDate(Date d) {
        // The picked date replaces both the stored string and the date shown, in dd/MM/yyyy form.
        date = d;
        timetable.setDate(format.format(date));
        nextDate.setText(timetable.getDate());
    }

    @Override
    public void onBackPressed() {
        // Back navigation does not call super. It goes to TimeDetailActivity with the same flags
        // as the action bar button.
        Intent intent = new Intent(EditKmDateActivity.this, TimeDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void getMonth(int position) {
        // Picker positions are zero-based month counts minus one. Position 0 shows "1 mese" and
        // position 2 shows "3 mesi".
        if (position != 0)
            nextMonth.setText((position + 1) + " mesi");
        else
            nextMonth.setText("1 mese");

        // The count is added to today, not to the previously chosen date. Position 2 picked on
        // 10/01 gives 10/04.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, +(position + 1));
        date = cal.getTime();
        timetable.setDate(format.format(date));
        nextDate.setText(format.format(date));
    }

    @Override
    public void getNextKm(int position) {
        this.position = position;
        // The target is the current reading plus the chosen step. With km 45000 and position 2,
        // the target is 48000 and 3,000 is shown.
        timetable.setKm(km + kmArray[position]);
        String kmValue = "";
        try {
            kmValue = String.format("%,d", timetable.getKm() - km);
        } catch (NumberFormatException ignored) {
        }
        nextKm.setText(kmValue);
    }

    @Override
    public void getNewKm(boolean saved, int kilometers) {
        // Only a saved dialog is handled. Readings above 2,000,000 or below 0 show a toast and
        // reopen the dialog with the old value.
        if (saved) {
            if (kilometers > 2000000) {
                Toast.makeText(this, "Ehi! Sembra che sia tempo di cambiare questo veicolo! " +
                        "I chilometri inseriti sono molto elevati, controlla!", Toast.LENGTH_LONG)
                        .show();
                EditKmDialog.getInstance(km).show(getSupportFragmentManager(), "edit_dialog");
            } else if (kilometers < 0) {
                Toast.makeText(this, "Valore dei chilometri non valido", Toast.LENGTH_LONG).show();
                EditKmDialog.getInstance(km).show(getSupportFragmentManager(), "edit_dialog");
            } else {
                // An equal or higher reading is accepted at once, written to the vehicle, and used
                // to reset the target to reading + 1000 with the picker back at position 0.
                if (km <= kilometers) {
                    km = kilometers;
                    vehicleRef.child("km").setValue(km);
                    timetable.setKm(km + 1000);
                    position = 0;
                } else {
                    // A lower reading is parked in tmpKM until dialogResult learns whether the
                    // user confirms it.
                    tmpKM = kilometers;
                    ConfirmDialog.getInstance("Salvataggio chilometri", "Stai inserendo un valore " +
                            "inferiore ai chilometri attuali. Vuoi proseguire?")
                            .show(getSupportFragmentManager(), "confirm_edit_km");
                }
            }
        }
    }

    @Override
    public void dialogResult(boolean confirmed) {
        // On confirmation the parked reading is applied exactly as an accepted higher one would
        // be. A refusal reopens the kilometre dialog with the unchanged km.
        if (confirmed) {
            km = tmpKM;
            vehicleRef.child("km").setValue(km);
            timetable.setKm(km + 1000);
            position = 0;
        } else {
            EditKmDialog.getInstance(km).show(getSupportFragmentManager(), "edit_dialog");
        }
    }
}
