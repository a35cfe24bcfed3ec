/*
 * Lists the past service entries of one timetable, read once from "history/<timetable_id>" and
 * sorted newest first. Tapping a row opens DetailHistoryActivity with the timetable id, that
 * entry's database key and the "km" extra passed through. historyArray is the list the adapter
 * shows, and historyIDs is kept parallel to it so a row position maps to its key. The adapter is
 * attached only after both lists are filled.
 */
package com.renralin.autoassistant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renralin.autoassistant.classes.HistoryAdapter;
import com.renralin.autoassistant.classes.HistoryEntry;
import com.renralin.autoassistant.data.DatabaseHolder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity contenente la lista dei tagliandi effettuati.
 */
public class HistoryListActivity extends AppCompatActivity {

    ListView list;
    HistoryAdapter adapter;
    /**
     * The adapter gets this same list object, so entries added and sorted in the callback are what
     * it displays.
     */
    private List<HistoryEntry> historyArray = new ArrayList<>();
    /**
     * Entry i holds the database key of historyArray entry i after sorting.
     */
    private List<String> historyIDs = new ArrayList<>();
    String timetableID;

    DatabaseReference reference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_list);

        //Action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customNav = inflater.inflate(R.layout.custom_action_bar_layout, null);
        TextView titleText = (TextView) customNav.findViewById(R.id.title_text);
        titleText.setText("storico tagliandi");
        TextView backButton = (TextView) customNav.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        actionBar.setCustomView(customNav);
        actionBar.setDisplayShowCustomEnabled(true);

        // The timetable id must be in the intent, because it chooses the history node to read.
        timetableID = getIntent().getStringExtra("timetable_id");

        reference = DatabaseHolder.getDatabase().getReference()
                .child("history").child(timetableID);

        list = (ListView) findViewById(R.id.history_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(HistoryListActivity.this,
                        DetailHistoryActivity.class);
                intent.putExtra("timetable_id", timetableID);
                // The row position indexes historyIDs directly, which works because that list
                // follows the sorted order the adapter shows.
                intent.putExtra("history_id", historyIDs.get(position));
                // The km value is only forwarded; a missing extra becomes 0.
                intent.putExtra("km", getIntent().getIntExtra("km", 0));
                startActivity(intent);

            }
        });

        // Created empty here but set on the list only once the data is loaded, so no rows can be
        // clicked before historyIDs is filled.
        adapter = new HistoryAdapter(this, historyArray);

        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // When the node has no data, no adapter is set and the list stays empty.
                if (dataSnapshot.exists()) {
                    List<String> ids = new ArrayList<String>();
                    // Keeps the entries in their database order so each one can be traced back to
                    // its key after sorting.
                    List<HistoryEntry> iniziale = new ArrayList<HistoryEntry>();
                    // Prendo i tagliandi
                    for (DataSnapshot snapshot : dataSnapshot
                            .getChildren()) {
                        // Aggiungo alla lista ogni tagliando con il suo id
                        historyArray.add(snapshot
                                .getValue(HistoryEntry.class));
                        ids.add(snapshot.getKey());
                    }
                    iniziale.addAll(historyArray);
                    // Riordina la lista per data, dalla più recente.
                    Collections.sort(historyArray, new Comparator<HistoryEntry>() {
                        @Override
                        public int compare(HistoryEntry entry1, HistoryEntry entry2) {
                            // Dates are parsed as dd/MM/yyyy and the arguments are swapped, so an
                            // entry with a later date sorts before an earlier one. A new formatter
                            // is made for each comparison.
                            DateFormat f = new SimpleDateFormat("dd/MM/yyyy");
                            try {
                                return f.parse(entry2.getDate()).compareTo(f.parse(entry1
                                        .getDate()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            return -2;
                        }
                    });

                    int pos = 0;
                    for (int i = 0; i < historyArray.size(); i++) {

                        // indexOf finds where the sorted entry sat in database order, and ids
                        // holds the key at that same position. For example, unsorted [A(k1,
                        // older), B(k2, newer)] sorts to [B, A], which gives historyIDs [k2, k1].
                        pos = iniziale.indexOf(historyArray.get(i));
                        historyIDs.add(ids.get(pos));
                    }
                    // Attaching the adapter now shows the sorted entries while historyIDs matches
                    // them row by row.
                    list.setAdapter(adapter);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
