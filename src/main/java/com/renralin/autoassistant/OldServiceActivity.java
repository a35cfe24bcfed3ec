/*
 * Collects the date and the odometer reading of a past service, then passes them, with the
 * incoming timetable and vehicle ids, to CompleteServiceActivity. The date starts as today and
 * changes through DateSelectDialog, which calls getDate back. The km field is pre-filled from the
 * "km" extra and is watched by DecimalTextWatcher while the user types. The next step stays on
 * this screen with a toast when the entry is empty, not a number, above 2,000,000 or below zero.
 */
package com.renralin.autoassistant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renralin.autoassistant.data.DecimalTextWatcher;
import com.renralin.autoassistant.dialogs.DateSelectDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OldServiceActivity extends AppCompatActivity implements DateSelectDialog.DateSelectListener {

    EditText editDate;
    DateFormat format;
    /**
     * The chosen service date, initially now. It seeds the dialog and is sent on as service_date.
     */
    Date date;
    EditText editKm;
    Button jumpStep;
    Button nextStep;

    /**
     * The reading received in the intent, or -1 when absent. It is forwarded unchanged as "km",
     * while the typed value travels as service_km.
     */
    int km;
    String timetableID;
    String vehicleID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_service);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View actionBar_v = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_layout, null);
        TextView actionBarTitle = (TextView) actionBar_v.findViewById(R.id.title_text);
        actionBarTitle.setText("tagliando");
        TextView backButton = (TextView) actionBar_v.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBar.setCustomView(actionBar_v);
        actionBar.setDisplayShowCustomEnabled(true);

        timetableID = getIntent().getStringExtra("timetable_id");
        vehicleID = getIntent().getStringExtra("vehicle_id");
        km = getIntent().getIntExtra("km", -1);

        date = new Date();
        // One pattern serves the field text, the dialog seed and the service_date extra, so all
        // three agree.
        format = new SimpleDateFormat("dd/MM/yyyy");

        editDate = (EditText)findViewById(R.id.old_service_date);
        editDate.setText(format.format(date));
        editDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is given the currently chosen date as dd/MM/yyyy text.
                DateSelectDialog dialog = DateSelectDialog.getInstance(format.format(date));
                dialog.show(getSupportFragmentManager(), "datepicker");
            }
        });

        //CHILOMETRI
        editKm = (EditText) findViewById(R.id.old_service_km);
        String s = "";
        try{
            // %,d groups digits with the default locale's separator, e.g. 125000 becomes "125,000"
            // or "125.000". When no km extra came in, the field shows "-1".
            s = String.format("%,d", km);
        }catch (NumberFormatException e){}
        editKm.setText(s);
        editKm.addTextChangedListener(new DecimalTextWatcher(editKm));

        jumpStep = (Button)findViewById(R.id.jump_step);
        // Starts hidden. When pressed, it opens EditKmDateActivity with time_object 2 and the
        // original km.
        jumpStep.setVisibility(View.INVISIBLE);
        jumpStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(OldServiceActivity.this, EditKmDateActivity.class);
                intent.putExtra("timetable_id", timetableID);
                intent.putExtra("vehicle_id", vehicleID);
                intent.putExtra("time_object", 2);
                intent.putExtra("km", km);
                startActivity(intent);
            }
        });

        nextStep = (Button)findViewById(R.id.next_step);
        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty field gets its own message before any parsing is tried.
                if(editKm.getText().toString().equals("")){
                    Toast.makeText(OldServiceActivity.this, "Inserisci i chilometri del veicolo prima di continuare", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Read as a long, so readings beyond int range get the too-high message below.
                // Text that is not a number, e.g. with the separator the locale does not group
                // with, is refused.
                long serviceKm;
                try{
                    serviceKm = Long.parseLong(DecimalTextWatcher.trimCommaOfString(editKm.getText().toString()));
                }catch (NumberFormatException e){
                    Toast.makeText(OldServiceActivity.this, "Valore dei chilometri non valido", Toast.LENGTH_LONG).show();
                    return;
                }
                // Readings above 2,000,000 are rejected as implausible.
                if(serviceKm > 2000000){
                    Toast.makeText(OldServiceActivity.this, "Ehi! Sembra che sia tempo di cambiare questo veicolo! I chilometri inseriti sono molto elevati, controlla!", Toast.LENGTH_LONG).show();
                    return;
                }

                // Catches entries that parse to a value below zero.
                if(serviceKm < 0){
                    Toast.makeText(OldServiceActivity.this, "Valore dei chilometri non valido", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(OldServiceActivity.this, CompleteServiceActivity.class);
                intent.putExtra("timetable_id", timetableID);
                intent.putExtra("vehicle_id", vehicleID);
                intent.putExtra("km", km);
                intent.putExtra("service_date", format.format(date));
                // The cast is exact, because the checks above keep the value between 0 and
                // 2,000,000, well inside int range.
                intent.putExtra("service_km", (int) serviceKm);
                startActivity(intent);

            }
        });

    }

    @Override
    public void getDate(Date d) {
        // Called back by DateSelectDialog when a date is picked. Storing it means the next dialog
        // opens on this date, and the next step sends it.
        date = d;
        editDate.setText(format.format(d));
    }
}
