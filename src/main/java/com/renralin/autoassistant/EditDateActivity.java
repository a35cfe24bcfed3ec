/*
 * Edits one deadline date of a timetable. The Intent's time_object picks which node is used
 * (insurance, car tax or review) along with the titles shown. The field starts at today's date and
 * is replaced by the stored value once the one-time read returns. The date picker dialog updates
 * it through getDate. Saving sends a local broadcast, writes the string to the node and returns to
 * the existing VehicleActivity.
 */
package com.renralin.autoassistant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renralin.autoassistant.data.DatabaseHolder;
import com.renralin.autoassistant.dialogs.DateSelectDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EditDateActivity extends AppCompatActivity implements DateSelectDialog.DateSelectListener{

    /**
     * stringDate is always the text shown in the field and the exact value written on save; date
     * is its parsed form.
     */
    String timetableID, timeObj, stringDate;
    int timeIndex;
    DatabaseReference reference;
    DateFormat format;
    Date date;

    EditText editDate;
    Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_date);

        timetableID = getIntent().getStringExtra("timetable_id");
        // Only 0, 1 and 3 are mapped to a node below; timeObj is set only in those cases.
        timeIndex = getIntent().getIntExtra("time_object", -1);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View view = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_layout, null);
        TextView title = (TextView) view.findViewById(R.id.title_text);
        TextView dateTitle = (TextView) findViewById(R.id.title_date);
        switch (timeIndex) {
            case 0:
                title.setText("assicurazione");
                dateTitle.setText("Prossima scadenza assicurazione");
                timeObj = "insurance";
                break;
            case 1:
                title.setText("bollo");
                dateTitle.setText("Prossima scadenza bollo");
                timeObj = "car_tax";
                break;
            case 3:
                title.setText("revisione");
                dateTitle.setText("Prossima revisione");
                timeObj = "review";
                break;
        }
        TextView back = (TextView) view.findViewById(R.id.back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBar.setCustomView(view);
        actionBar.setDisplayShowCustomEnabled(true);

        // The date lives at timetables/<timetableID>/<timeObj> as a day/month/year string.
        reference = DatabaseHolder.getDatabase().getReference().child("timetables").child(timetableID).child(timeObj);
        // The callback runs after onCreate has returned, so format and editDate, assigned further
        // down, are already set when it runs. A stored value then replaces the today default.
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    stringDate = (String) dataSnapshot.getValue();
                    try {
                        // If parsing fails, the error is only printed: date keeps its earlier
                        // value, while stringDate and the field still show the stored string.
                        date = format.parse(stringDate);
                    } catch(ParseException e ) {
                        e.printStackTrace();
                    }
                    editDate.setText(stringDate);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Two-digit day, two-digit month and four-digit year separated by slashes. This is the
        // same pattern used to parse the stored value and to format picker results.
        format = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);
        date = new Date();
        stringDate = format.format(date);

        editDate = (EditText) findViewById(R.id.edit_date);
        editDate.setText(stringDate);
        editDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the currently shown date, and the pick comes back through
                // getDate.
                DateSelectDialog.getInstance(stringDate).show(getSupportFragmentManager(), "datepicker");
            }
        });

        saveButton = (Button) findViewById(R.id.save_time);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A REMOVE_DETAIL_LISTENER local broadcast is sent before the new date is written.
                LocalBroadcastManager.getInstance(EditDateActivity.this).sendBroadcast(new Intent("REMOVE_DETAIL_LISTENER"));
                reference.setValue(stringDate);
                Toast.makeText(EditDateActivity.this, "La nuova scadenza è stata aggiornata con successo", Toast.LENGTH_SHORT).show();
                // CLEAR_TOP with SINGLE_TOP goes back to the VehicleActivity already in the stack.
                // It closes the screens above it and hands the Intent to that instance instead of
                // creating a new one.
                Intent i = new Intent(EditDateActivity.this, VehicleActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }
        });
    }

    @Override
    public void getDate(Date date) {
        this.date = date;
        stringDate = format.format(this.date);
        editDate.setText(stringDate);
    }
}
