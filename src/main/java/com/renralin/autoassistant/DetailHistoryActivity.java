/*
 * Shows the details of one past service entry. It first reads the list of operation labels, then
 * scans the timetable's history for the entry whose key matches the id passed in. From the
 * matching entry it shows the date, km, note and how many km ago it was done, measured against the
 * vehicle km from the Intent. It also shows a bullet list of the operations whose flags are set. A
 * small helper converts the built HTML using the API available on the running Android version.
 */
package com.renralin.autoassistant;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renralin.autoassistant.classes.HistoryEntry;
import com.renralin.autoassistant.data.DatabaseHolder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class DetailHistoryActivity extends AppCompatActivity {

    /**
     * data shows the bullet list of performed operations, and delta shows the km driven since the
     * service.
     */
    TextView data, date, km, note, delta;
    String timetableID, historyID;
    int vehicleKm;
    DatabaseReference ref, serviceArray, historyRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_history);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View view = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_layout, null);
        TextView title = (TextView) view.findViewById(R.id.title_text);
        title.setText("storico tagliandi");
        TextView back = (TextView) view.findViewById(R.id.back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBar.setCustomView(view);
        actionBar.setDisplayShowCustomEnabled(true);

        data = (TextView) findViewById(R.id.history_data);
        date = (TextView) findViewById(R.id.history_date);
        km = (TextView) findViewById(R.id.history_km);
        note = (TextView) findViewById(R.id.history_note);
        delta = (TextView) findViewById(R.id.history_delta);

        timetableID = getIntent().getStringExtra("timetable_id");
        // Falls back to 0 when no km is passed, which makes the distance shown below negative for
        // any entry with km above zero.
        vehicleKm = getIntent().getIntExtra("km", 0);
        historyID = getIntent().getStringExtra("history_id");

        ref = DatabaseHolder.getDatabase().getReference();
        serviceArray = ref.child("service_array");
        // Entries are read from history/<timetableID>, one child per saved service.
        historyRef = ref.child("history").child(timetableID);

        // The two single reads are nested, so the labels are already collected when the matching
        // entry is rendered.
        serviceArray.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final List<String> dataArray = new ArrayList<>();
                // Labels are kept in child order, and their positions line up with the boolean
                // flags in each HistoryEntry.
                for (DataSnapshot child: dataSnapshot.getChildren()) {
                    dataArray.add((String) child.getValue());
                }
                historyRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Every entry of the timetable is read, but only the one whose key equals
                        // historyID is displayed.
                        for (DataSnapshot snapshot: dataSnapshot.getChildren()) {
                            String id = snapshot.getKey();
                            if (id.equals(historyID)) {
                                HistoryEntry historyEntry = snapshot.getValue(HistoryEntry.class);
                                date.setText("del " + historyEntry.getDate());
                                km.setText(historyEntry.getKm() + " Km");
                                note.setText(historyEntry.getNote());
                                // Distance since the service. For example, vehicleKm 60000 and an
                                // entry at 52000 km show "8000 Km fa".
                                int kmSince = vehicleKm - historyEntry.getKm();
                                delta.setText(kmSince + " Km fa");
                                String text = "";
                                // Walks the labels by index and adds a bullet line for each flag
                                // that is true. The entry's flag list must hold at least as many
                                // values as there are labels, or get(i) fails.
                                for (int i = 0; i < dataArray.size(); i++) {
                                    boolean done = historyEntry.getData().get(i);
                                    if (done) {
                                        text += "&#8226; " + dataArray.get(i) + "<br />";
                                    }
                                }
                                data.setText(fromHtml(text));
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Uses the FROM_HTML_MODE_LEGACY flag on Android N and later, and falls back to the older
     * one-argument Html.fromHtml on earlier versions.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }
}
