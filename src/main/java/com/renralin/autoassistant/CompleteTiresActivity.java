/*
 * Records which tyre operations were done at a service and saves them as a new history entry for a
 * timetable. Eight checkboxes each mirror one slot of a shared boolean list, and the note field
 * scrolls into view and highlights its label while it has focus. On save, the vehicle's km is
 * raised to the service km if that is higher. The flags, date, note and service km are pushed as a
 * fresh child under the timetable's tyre history. Control then moves to EditKmDateActivity with
 * the updated km.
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

public class CompleteTiresActivity extends AppCompatActivity {

    /**
     * One flag per checkbox: slot i is true while checkN with N = i is ticked. The whole list is
     * stored as the HistoryEntry data on save.
     */
    List<Boolean> data = new ArrayList<>();
    DatabaseReference ref, serviceRef, historyRef;

    CheckBox check0, check1, check2, check3, check4, check5, check6, check7;
    EditText serviceNote;
    Button saveHistoryButton;
    TextView noteText;
    ScrollView scroll;

    /**
     * Received through the launching Intent; none of them is edited on this screen except km,
     * which may be raised on save.
     */
    String timetableID, vehicleID, serviceDate;
    int km, serviceKm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_tires);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View view = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_layout, null);
        TextView title = (TextView) view.findViewById(R.id.title_text);
        title.setText("PNEUMATICI");
        TextView back = (TextView) view.findViewById(R.id.back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBar.setCustomView(view);
        actionBar.setDisplayShowCustomEnabled(true);

        // timetable_id must be present, because it becomes part of the history path built below.
        timetableID = getIntent().getStringExtra("timetable_id");
        vehicleID = getIntent().getStringExtra("vehicle_id");
        serviceDate = getIntent().getStringExtra("service_date");
        // Both km extras fall back to -1 when the Intent does not carry them.
        km = getIntent().getIntExtra("km", -1);
        serviceKm = getIntent().getIntExtra("service_km", -1);

        // Pre-sizes the list to eight entries so the listeners below can use set(i) instead of
        // add. The all-false start matches the boxes being unchecked when the screen opens.
        for (int i = 0; i < 8; i++) {
            data.add(false);
        }

        // Labels are index-aligned with check0..check7 and with the positions in data.
        final String[] checkTexts = {"Nuove gomme", "Montaggio invernali", "Montaggio estive", "Bilanciatura", "Inversione", "Convergenza", "Controllo Pressione", "Riparazione" };

        ref = DatabaseHolder.getDatabase().getReference();
        serviceRef = ref.child("tires_array");
        // Each save adds a child under tires_history/<timetableID>, so one timetable keeps a list
        // of tyre services.
        historyRef = ref.child("tires_history").child(timetableID);

        check0 = (CheckBox) findViewById(R.id.tires_check0);
        check0.setText(checkTexts[0]);
        // Copies the box's new checked state into its slot. The seven blocks below repeat this
        // pattern and differ only in the index.
        check0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check0.isChecked()) {
                    data.set(0, true);
                } else {
                    data.set(0, false);
                }
            }
        });

        check1 = (CheckBox) findViewById(R.id.tires_check1);
        check1.setText(checkTexts[1]);
        check1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check1.isChecked()) {
                    data.set(1, true);
                } else {
                    data.set(1, false);
                }
            }
        });

        check2 = (CheckBox) findViewById(R.id.tires_check2);
        check2.setText(checkTexts[2]);
        check2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check2.isChecked()) {
                    data.set(2, true);
                } else {
                    data.set(2, false);
                }
            }
        });

        check3 = (CheckBox) findViewById(R.id.tires_check3);
        check3.setText(checkTexts[3]);
        check3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check3.isChecked()) {
                    data.set(3, true);
                } else {
                    data.set(3, false);
                }
            }
        });

        check4 = (CheckBox) findViewById(R.id.tires_check4);
        check4.setText(checkTexts[4]);
        check4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check4.isChecked()) {
                    data.set(4, true);
                } else {
                    data.set(4, false);
                }
            }
        });

        check5 = (CheckBox) findViewById(R.id.tires_check5);
        check5.setText(checkTexts[5]);
        check5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check5.isChecked()) {
                    data.set(5, true);
                } else {
                    data.set(5, false);
                }
            }
        });

        check6 = (CheckBox) findViewById(R.id.tires_check6);
        check6.setText(checkTexts[6]);
        check6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check6.isChecked()) {
                    data.set(6, true);
                } else {
                    data.set(6, false);
                }
            }
        });

        check7 = (CheckBox) findViewById(R.id.tires_check7);
        check7.setText(checkTexts[7]);
        check7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check7.isChecked()) {
                    data.set(7, true);
                } else {
                    data.set(7, false);
                }
            }
        });

        scroll = (ScrollView) findViewById(R.id.tires_scroll_view);
        serviceNote = (EditText) findViewById(R.id.tires_history_note);
        // Scrolls the note field's top into view, then requests focus in a posted Runnable so
        // focus lands after the scroll has been queued. Returning false lets the EditText still
        // handle the touch itself, for example to place the cursor and show the keyboard.
        serviceNote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scroll.smoothScrollTo(0, serviceNote.getTop());
                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        serviceNote.requestFocus();
                    }
                });
                return false;
            }
        });

        noteText = (TextView) findViewById(R.id.tires_note);
        // Tints the note label with the primary colour while the field has focus and returns it to
        // grey when focus leaves.
        serviceNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    noteText.setTextColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    noteText.setTextColor(getResources().getColor(R.color.colorGray));
                }
            }
        });

        saveHistoryButton = (Button) findViewById(R.id.save_tires_history_btn);
        saveHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the stored vehicle km from going down. For example, km 50000 and serviceKm
                // 52000 give 52000, while km 55000 and serviceKm 52000 leave 55000.
                if (serviceKm > km) km = serviceKm;
                ref.child("vehicles").child(vehicleID).child("km").setValue(km);
                // push() generates a new unique key on the client, so every save adds a separate
                // history entry instead of overwriting an earlier one.
                String id = historyRef.push().getKey();
                historyRef.child(id).setValue(new HistoryEntry(data, serviceDate, serviceNote.getText().toString(), serviceKm));
                // The next screen receives the timetable and vehicle ids, time_object 4 and the
                // possibly raised km. This activity is not finished here, so it stays on the back
                // stack.
                Intent i = new Intent(CompleteTiresActivity.this, EditKmDateActivity.class);
                i.putExtra("timetable_id", timetableID);
                i.putExtra("vehicle_id", vehicleID);
                i.putExtra("time_object", 4);
                i.putExtra("km", km);
                startActivity(i);
            }
        });
    }
}
