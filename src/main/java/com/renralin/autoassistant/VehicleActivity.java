/*
 * Shows one vehicle as two fragments, its data and its deadlines, under an action bar titled with
 * the "vehicle" extra. withVehicleId passes the "vehicle_id" extra to each fragment as an
 * argument.
 */
package com.renralin.autoassistant;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renralin.autoassistant.fragments.TimetableFragment;
import com.renralin.autoassistant.fragments.VehicleInfoFragment;

/**
 * Schermata del veicolo: i suoi dati e le sue scadenze, in due fragment.
 */
public class VehicleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle);

        //Action bar con il nome del veicolo
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View customView = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_layout, null);
        TextView title = (TextView) customView.findViewById(R.id.title_text);
        title.setText(getIntent().getStringExtra("vehicle"));
        TextView backButton = (TextView) customView.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);

        // Each fragment builds its database paths from the "vehicle_id" argument.
        if (savedInstanceState == null) {
            // A single transaction adds both fragments, so they appear together.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.vehicle_info_container, withVehicleId(new VehicleInfoFragment()))
                    .add(R.id.timetable_container, withVehicleId(new TimetableFragment()))
                    .commit();
        }
    }

    /**
     * Copies the intent's "vehicle_id" into a fresh Bundle and sets it as the fragment's
     * arguments, replacing any it had. It returns the same fragment so the call can sit inside
     * add().
     */
    private Fragment withVehicleId(Fragment fragment) {
        Bundle args = new Bundle();
        args.putString("vehicle_id", getIntent().getStringExtra("vehicle_id"));
        fragment.setArguments(args);
        return fragment;
    }
}
