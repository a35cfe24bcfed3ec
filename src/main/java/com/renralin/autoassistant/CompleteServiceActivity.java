/*
 * Records a completed service for a vehicle. The user ticks which of 16 maintenance items were
 * done and adds a note. Saving writes the vehicle's km and a new history entry to the Firebase
 * database, then opens EditKmDateActivity. Identifiers, the service date and both km values arrive
 * as intent extras. Each checkbox click mirrors its state into the shared data list at the same
 * index, and that list is what the saved HistoryEntry receives.
 */
package com.renralin.autoassistant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renralin.autoassistant.classes.HistoryEntry;
import com.renralin.autoassistant.data.DatabaseHolder;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.List;

public class CompleteServiceActivity extends AppCompatActivity {

    /**
     * Root of the database from DatabaseHolder; the vehicle km write goes through it directly.
     */
    DatabaseReference ref;
    Button saveHistoryButton;
    /**
     * checkN is tied to index N of both checkTexts and data, so the three must stay aligned in
     * order and length.
     */
    CheckBox check0,check1,check2,check3,check4,check5,check6,check7,check8,check9,check10,check11,check12,check13,check14,check15;
    /**
     * Read from the launching intent; timetableID also selects the history branch and is passed on
     * to the next screen.
     */
    String timetableID,vehicleID,serviceDate;
    /**
     * One flag per service item, all false until the user ticks a box; it is passed to
     * HistoryEntry in this order.
     */
    List<Boolean> data = new ArrayList<>();
    DatabaseReference serviceRef;
    EditText serviceNote;
    TextView noteText;
    DatabaseReference historyRef;
    ScrollView scroll;
    /**
     * km is the vehicle's reading and serviceKm the reading at this service; both default to -1
     * when the extra is missing.
     */
    int km,serviceKm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_service);

        // Same custom action bar setup as the other screens: default home and title are hidden,
        // and an inflated layout supplies the title and a back button that finishes.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View customView = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_layout, null);

        TextView title = (TextView) customView.findViewById(R.id.title_text);
        title.setText("TAGLIANDO");

        final TextView backButton = (TextView) customView.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);

        // Read once here; vehicle_id and timetable_id are used to build database paths, so the
        // caller has to supply them.
        timetableID = getIntent().getStringExtra("timetable_id");
        vehicleID = getIntent().getStringExtra("vehicle_id");
        serviceDate = getIntent().getStringExtra("service_date");
        km = getIntent().getIntExtra("km",-1);
        serviceKm = getIntent().getIntExtra("service_km",-1);

        // Sixteen entries must exist before any listener runs, because data.set on a missing index
        // would throw.
        for (int i=0;i<16;i++){
            data.add(false);
        }

        // Labels for the sixteen checkboxes; each label's position is the index its checkbox
        // writes in data.
        String[] checkTexts = {"Olio motore e filtro","Candele/lette","Cinghia servizi","Cinghia distribuzione","Pastiglie e liquido freni","Filtro aria motore","Filtro carburante","Ammortizzatori","Luci","Filtro abitacolo","Tergicristalli","Liquido lavavetro","Liquido antigelo","Dischi freni","Condizionatore","Batteria"};

        ref = DatabaseHolder.getDatabase().getReference();
        serviceRef = ref.child("service_array");
        // History entries are grouped under the timetable id, so each timetable gets its own list
        // of pushed records.
        historyRef = ref.child("history").child(timetableID);

        check0 = (CheckBox) findViewById(R.id.check0);
        check0.setText(checkTexts[0]);
        // Each listener reads the box state after the click and writes it to the matching slot, so
        // the list follows the ticks; the next fifteen blocks repeat this for indices 1 to 15.
        check0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check0.isChecked()) {
                    data.set(0,true);
                } else {
                    data.set(0,false);
                }
            }
        });
        check1 = (CheckBox) findViewById(R.id.check1);
        check1.setText(checkTexts[1]);
        check1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check1.isChecked()) {
                    data.set(1,true);
                } else {
                    data.set(1,false);
                }
            }
        });
        check2 = (CheckBox) findViewById(R.id.check2);
        check2.setText(checkTexts[2]);
        check2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check2.isChecked()) {
                    data.set(2,true);
                } else {
                    data.set(2,false);
                }
            }
        });
        check3 = (CheckBox) findViewById(R.id.check3);
        check3.setText(checkTexts[3]);
        check3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check3.isChecked()) {
                    data.set(3,true);
                } else {
                    data.set(3,false);
                }
            }
        });
        check4 = (CheckBox) findViewById(R.id.check4);
        check4.setText(checkTexts[4]);
        check4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check4.isChecked()) {
                    data.set(4,true);
                } else {
                    data.set(4,false);
                }
            }
        });
        check5 = (CheckBox) findViewById(R.id.check5);
        check5.setText(checkTexts[5]);
        check5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check5.isChecked()) {
                    data.set(5,true);
                } else {
                    data.set(5,false);
                }
            }
        });
        check6 = (CheckBox) findViewById(R.id.check6);
        check6.setText(checkTexts[6]);
        check6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check6.isChecked()) {
                    data.set(6,true);
                } else {
                    data.set(6,false);
                }
            }
        });
        check7 = (CheckBox) findViewById(R.id.check7);
        check7.setText(checkTexts[7]);
        check7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check7.isChecked()) {
                    data.set(7,true);
                } else {
                    data.set(7,false);
                }
            }
        });
        check8 = (CheckBox) findViewById(R.id.check8);
        check8.setText(checkTexts[8]);
        check8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check8.isChecked()) {
                    data.set(8,true);
                } else {
                    data.set(8,false);
                }
            }
        });
        check9 = (CheckBox) findViewById(R.id.check9);
        check9.setText(checkTexts[9]);
        check9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check9.isChecked()) {
                    data.set(9,true);
                } else {
                    data.set(9,false);
                }
            }
        });
        check10 = (CheckBox) findViewById(R.id.check10);
        check10.setText(checkTexts[10]);
        check10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check10.isChecked()) {
                    data.set(10,true);
                } else {
                    data.set(10,false);
                }
            }
        });
        check11 = (CheckBox) findViewById(R.id.check11);
        check11.setText(checkTexts[11]);
        check11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check11.isChecked()) {
                    data.set(11,true);
                } else {
                    data.set(11,false);
                }
            }
        });
        check12 = (CheckBox) findViewById(R.id.check12);
        check12.setText(checkTexts[12]);
        check12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check12.isChecked()) {
                    data.set(12,true);
                } else {
                    data.set(12,false);
                }
            }
        });
        check13 = (CheckBox) findViewById(R.id.check13);
        check13.setText(checkTexts[13]);
        check13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check13.isChecked()) {
                    data.set(13,true);
                } else {
                    data.set(13,false);
                }
            }
        });
        check14 = (CheckBox) findViewById(R.id.check14);
        check14.setText(checkTexts[14]);
        check14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check14.isChecked()) {
                    data.set(14,true);
                } else {
                    data.set(14,false);
                }
            }
        });
        // Index 15 is the last slot; adding an item needs a new checkbox, a new label and one more
        // initial false.
        check15 = (CheckBox) findViewById(R.id.check15);
        check15.setText(checkTexts[15]);
        check15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check15.isChecked()) {
                    data.set(15,true);
                } else {
                    data.set(15,false);
                }
            }
        });

        // Used by the note field's touch handler to scroll the form.
        scroll = (ScrollView) findViewById(R.id.scroll_view);

        serviceNote = (EditText) findViewById(R.id.service_note);
        // Touching the note field scrolls the form toward the field's top and requests focus in a
        // posted task, so the focus change runs after the scroll call has been queued.
        serviceNote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                scroll.smoothScrollTo(0, serviceNote.getTop());
                scroll.post(new Runnable() {
                    public void run() {
                        serviceNote.requestFocus();
                    }
                });
                // Returning false leaves the touch unconsumed, so the EditText still handles it
                // normally, for example cursor placement and the keyboard.
                return false;
            }
        });

        noteText = (TextView) findViewById(R.id.note);
        // The note label turns the primary color while the field has focus and gray when it loses
        // focus.
        serviceNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus){
                    noteText.setTextColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    noteText.setTextColor(getResources().getColor(R.color.colorGray));
                }
            }
        });

        saveHistoryButton = (Button) findViewById(R.id.save_history_btn);
        saveHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The vehicle km only grows here: with km 50000 and serviceKm 60000 it becomes
                // 60000, while with km 70000 it stays 70000.
                if (serviceKm > km){
                    km = serviceKm;
                }
                // Written before the history entry; neither write is awaited, so the next screen
                // opens right away.
                ref.child("vehicles").child(vehicleID).child("km").setValue(km);
                // push() creates a new unique child key, so every save adds another entry rather
                // than overwriting one.
                String id = historyRef.push().getKey();
                // The entry stores the raw serviceKm, not the possibly raised km, plus the date,
                // the note text and the 16 flags.
                historyRef.child(id).setValue(new HistoryEntry(data,serviceDate,serviceNote.getText().toString(),serviceKm));
                // Opens the next screen without finishing this one, so going back returns to this
                // form.
                Intent intent = new Intent(CompleteServiceActivity.this,EditKmDateActivity.class);
                intent.putExtra("timetable_id",timetableID);
                intent.putExtra("vehicle_id",vehicleID);
                intent.putExtra("time_object",2);
                // The km sent on is the value after the increase check, matching what was just
                // written to the vehicle.
                intent.putExtra("km",km);
                startActivity(intent);
            }
        });

    }
}
