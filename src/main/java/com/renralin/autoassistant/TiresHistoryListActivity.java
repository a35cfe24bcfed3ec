/*
 * Loads the tyre-job history of one timetable once from the Firebase database and shows it newest
 * first. onCreate sets up a custom action bar whose back label closes the screen. It then creates
 * the adapter over historyArray while that list is still empty and reads
 * tires_history/<timetable_id> once. The callback fills that same list, sorts it by date and only
 * then attaches the adapter to the ListView, so the list stays blank until the read returns.
 */
package com.renralin.autoassistant;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renralin.autoassistant.classes.HistoryEntry;
import com.renralin.autoassistant.classes.HistoryListAdapter;
import com.renralin.autoassistant.data.DatabaseHolder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity contenente la lista degli interventi sugli pneumatici.
 */
public class TiresHistoryListActivity extends AppCompatActivity {

    ListView list;
    HistoryListAdapter adapter;
    /**
     * Shared with the adapter from its creation: entries are added to this list in place, so the
     * adapter sees them without a new list being passed.
     */
    private List<HistoryEntry> historyArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_list);

        //Action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View customNav = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_layout, null);
        TextView titleText = (TextView) customNav.findViewById(R.id.title_text);
        titleText.setText("storico pneumatici");
        TextView backButton = (TextView) customNav.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        actionBar.setCustomView(customNav);
        actionBar.setDisplayShowCustomEnabled(true);

        list = (ListView) findViewById(R.id.history_list);
        adapter = new HistoryListAdapter(this, historyArray);

        // The "timetable_id" extra picks the child node. A single-value read means later database
        // changes do not reach this screen.
        DatabaseHolder.getDatabase().getReference().child("tires_history")
                .child(getIntent().getStringExtra("timetable_id"))
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    historyArray.add(snapshot.getValue(HistoryEntry.class));
                }
                // Dal più recente
                Collections.sort(historyArray, new Comparator<HistoryEntry>() {
                    @Override
                    public int compare(HistoryEntry entry1, HistoryEntry entry2) {
                        DateFormat f = new SimpleDateFormat("dd/MM/yyyy");
                        try {
                            // The arguments are swapped so that later dates come first: 05/03/2023
                            // sorts before 10/01/2023. A date that does not parse as dd/MM/yyyy
                            // compares as equal.
                            return f.parse(entry2.getDate()).compareTo(f.parse(entry1.getDate()));
                        } catch (ParseException e) {
                            return 0;
                        }
                    }
                });
                // Attached after sorting, so the first draw already shows the final order.
                list.setAdapter(adapter);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
