/*
 * Shows one vehicle's mileage and a five-row list of deadlines (insurance, car tax, service,
 * review and tires), kept live from the Firebase Realtime Database. onCreateView builds the fixed
 * rows and attaches a listener on the vehicle node. Each vehicle change refreshes the mileage
 * label, gives the vehicle a timetable key if it has none, and swaps in five new listeners on that
 * timetable's entries. Each entry listener turns the stored date, and for service and tires also a
 * target mileage, into days or kilometres left, rewrites its row in timeArray and sets the adapter
 * again. Mileage edits come back from dialogs to onActivityResult and write the whole vehicle
 * back, which starts the cycle again; onDestroy detaches every listener.
 */
package com.renralin.autoassistant.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renralin.autoassistant.HistoryListActivity;
import com.renralin.autoassistant.R;
import com.renralin.autoassistant.TimeDetailActivity;
import com.renralin.autoassistant.classes.HistoryRecord;
import com.renralin.autoassistant.classes.TimetableAdapter;
import com.renralin.autoassistant.classes.TimetableItem;
import com.renralin.autoassistant.classes.Vehicle;
import com.renralin.autoassistant.data.DatabaseHolder;
import com.renralin.autoassistant.dialogs.ConfirmActionDialog;
import com.renralin.autoassistant.dialogs.EditKmResultDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Its fields are shared by the vehicle listener, the five entry listeners, the row click handler
 * and the dialog results. All of them run as Firebase callbacks or UI events on the main thread,
 * so no locking is used.
 */
public final class TimetableFragment extends Fragment {

    /**
     * Wraps timeArray. Rows are changed in place, and the list is refreshed by passing this same
     * adapter to setAdapter again.
     */
    TimetableAdapter adapter;
    /**
     * Database root. vehicleRef and timetableRef are both derived from it once, in onCreateView.
     */
    DatabaseReference ref;
    RelativeLayout kmLayout;
    /**
     * Key of the vehicle on screen, read once from the arguments and copied into every detail or
     * history intent.
     */
    String vehicleID;
    /**
     * Key of the vehicle's timetable node. It is null until the first vehicle snapshot and is set
     * on every snapshot before listen runs, because listen builds its paths from it.
     */
    String timetableID;
    TextView txtKM;
    ListView timeList;
    /**
     * Latest vehicle from the database, null until the first existing snapshot. Its km is the base
     * for the km rows and for judging an edited mileage.
     */
    Vehicle vehicle;
    DatabaseReference timetableRef;
    DatabaseReference vehicleRef;
    /**
     * Kept so onDestroy can detach it from vehicleRef.
     */
    ValueEventListener vehicleListener;
    /** The five timetable listeners of the last vehicle change, removed before the next ones. */
    Map<DatabaseReference, ValueEventListener> timeListeners = new HashMap<>();
    /**
     * Day, month and four-digit year, used both to parse entry dates and in getDiff. Both
     * therefore work in the same default time zone.
     */
    DateFormat format;
    /**
     * One row per deadline at indexes 0 to 4. A tapped row's index is sent as time_object.
     */
    TimetableItem[] timeArray = new TimetableItem[5];
    /**
     * A mileage lower than the current one, held between the edit result (code 1) and its
     * confirmation (code 2), then reset to 0 once written.
     */
    int globalKm = 0;


    // Required empty public constructor
    public TimetableFragment() {
    }

    /**
     * Builds the view and wires the clicks, then creates the five placeholder rows and attaches
     * the vehicle listener. The view is returned before any data arrives, and the list gets its
     * adapter on the first entry callback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timetable, container, false);

        // The fragment must be created with an argument bundle holding vehicle_id, because every
        // database path and intent depends on it.
        vehicleID = getArguments().getString("vehicle_id");

        ref = DatabaseHolder.getDatabase().getReference();
        // Points at vehicles/<vehicleID>. The timetable path is completed per entry in listen,
        // once timetableID is known.
        vehicleRef = ref.child("vehicles").child(vehicleID);
        timetableRef = ref.child("timetables");

        // The same instance is reused for parsing and formatting, so all stored dates must follow
        // this pattern exactly.
        format = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);

        kmLayout = (RelativeLayout) view.findViewById(R.id.km_layout);
        txtKM = (TextView) view.findViewById(R.id.km_label);

        // Tapping the mileage area opens the edit dialog, seeded with the current km.
        kmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The vehicle has not loaded (or does not exist): the tap is ignored.
                if (vehicle == null)
                    return;
                // Any leftover fragment tagged "dialog" is removed in its own committed
                // transaction before the new one is shown under that tag, so old and new edit
                // dialogs do not pile up.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.commit();

                // Create and show the dialog.
                DialogFragment newFragment = EditKmResultDialog.getInstance(vehicle.getKm());
                // Request code 1 routes the dialog's km result back to onActivityResult of this
                // fragment.
                newFragment.setTargetFragment(TimetableFragment.this, 1);
                newFragment.show(getFragmentManager().beginTransaction(), "dialog");

            }
        });


        timeList = (ListView) view.findViewById(R.id.timetable_list);
        // Opens the detail screen for the tapped deadline, passing the vehicle, the timetable and
        // the current km.
        timeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent detailIntent = new Intent(getContext(), TimeDetailActivity.class);
                detailIntent.putExtra("vehicle_id", vehicleID);
                detailIntent.putExtra("timetable_id", timetableID);
                // Reads vehicle, which only the vehicle listener sets, so a tap is expected after
                // the first snapshot has arrived.
                detailIntent.putExtra("km", vehicle.getKm());
                // Positions line up with timeArray, so each case sends its own position. The
                // switch has no default, so a position outside 0 to 4 starts the activity without
                // time_object.
                switch (position) {
                    case 0:
                        // Inserisco il codice della tabella corrispondente
                        detailIntent.putExtra("time_object", 0);
                        // Esco dal switch
                        break;
                    case 1:
                        // Inserisco il codice della tabella corrispondente
                        detailIntent.putExtra("time_object", 1);
                        // Esco dal switch
                        break;
                    case 2:
                        // Inserisco il codice della tabella corrispondente
                        detailIntent.putExtra("time_object", 2);
                        // Esco dal switch
                        break;
                    case 3:
                        // Inserisco il codice della tabella corrispondente
                        detailIntent.putExtra("time_object", 3);
                        // Esco dal switch
                        break;
                    case 4:
                        // Inserisco il codice della tabella corrispondente
                        detailIntent.putExtra("time_object", 4);
                        // Esco dal switch
                        break;
                }
                startActivity(detailIntent);
            }
        });

        // Crea gli elementi della lista e istanzia l'adapter
        timeArray[0] = new TimetableItem("ASSICURAZIONE", "Imposta", "", R.drawable.empty, R.color.colorPrimary, R.color.colorTrasparent);
        timeArray[1] = new TimetableItem("BOLLO", "Imposta", "", R.drawable.empty, R.color.colorPrimary, R.color.colorTrasparent);
        timeArray[2] = new TimetableItem("TAGLIANDO", "Imposta", "", R.drawable.empty, R.color.colorPrimary, R.color.colorTrasparent);
        timeArray[3] = new TimetableItem("REVISIONE", "Imposta", "", R.drawable.empty, R.color.colorPrimary, R.color.colorTrasparent);
        timeArray[4] = new TimetableItem("PNEUMATICI", "Imposta", "", R.drawable.empty, R.color.colorPrimary, R.color.colorTrasparent);
        // The rows are listed in the same order the entry listeners below update them: insurance
        // 0, car_tax 1, car_service 2, review 3, tires 4. That order also matches the time_object
        // values sent on click.
        adapter = new TimetableAdapter(getActivity(), timeArray);

        // This listener stays attached and runs on every change to the vehicle node. Each run also
        // attaches the five timetable listeners below, in place of the previous run's.
        vehicleListener = vehicleRef.addValueEventListener(new ValueEventListener() {
            // Firebase calls this once right after attaching, with the current data, and again
            // after every write to the vehicle node, including the writes made below and in
            // onActivityResult.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Se il veicolo non esiste, esci dal metodo
                if (!dataSnapshot.exists()) return;

                // Instanzio l'oggetto veicolo e imposto il campo
                vehicle = dataSnapshot.getValue(Vehicle.class);
                // If formatting fails, the label is set to this empty string.
                String km = "";
                try {
                    // The comma flag groups digits by the default locale, so 12345 becomes "12,345
                    // Km" or "12.345 Km".
                    km = String.format("%,d", vehicle.getKm()) + " Km";
                } catch (NumberFormatException ignored) {
                }
                txtKM.setText(km);

                // Se il veicolo non ha una timetable associata crea un nuovo elemento
                // nella tabella timetables, una volta fatto associa quest'ultimo al veicolo
                if (vehicle.getTimetable() == null || vehicle.getTimetable().equals("")) {
                    // push().getKey() makes a new unique child key on the client without writing
                    // anything under timetables.
                    timetableID = timetableRef.push().getKey();
                    vehicle.setTimetable(timetableID);
                    // Writing the vehicle back fires this listener again, now with a timetable
                    // set. The current run carries on with the new key meanwhile, so its listeners
                    // are soon replaced by identical ones.
                    vehicleRef.setValue(vehicle);
                }
                // Altrimenti memorizzo l'id della tabella associata al veicolo
                else timetableID = vehicle.getTimetable();
                // The old listeners must go before new ones are added. Otherwise every vehicle
                // change, such as a km edit, would add another five listeners, each updating the
                // same row. Because the new listeners fire at once with current data, the km-based
                // rows are recomputed against the new mileage.
                removeTimeListeners();

                // Prelevo e applico la text view in base alla scadenza dell'assicurazione
                listen("insurance", new ValueEventListener() {
                    // Insurance entry: its value is a plain date string, and it drives row 0.
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // When the entry is absent, the row keeps whatever it showed before (the
                        // placeholder at first), and only the adapter is set.
                        if (dataSnapshot.exists()) {
                            String insurance = (String) dataSnapshot.getValue();
                            // Calcolo la data di scadenza finale
                            Date finalDate;
                            // Stays 0 if the date cannot be parsed, so an unreadable date takes
                            // the "oggi" branch below.
                            long diff = 0;
                            try {
                                finalDate = format.parse(insurance);
                                // Calcolo la differenza
                                diff = getDiff(finalDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Bands of days left: above 15 is green with a checkmark, 1 to 15 is
                            // orange with a warning, 0 is today, below 0 is red and expired. For
                            // example, 16 gives the checkmark and 15 gives the warning.
                            if (diff > 15) {
                                String text = "scade tra " + diff + " giorni";
                                // Invio dati aggiornati all'oggetto
                                timeArray[0].setTimeDetail(text);
                                timeArray[0].setImageRes(R.drawable.checkmark);
                                timeArray[0].setTimeRes(R.color.colorPrimary);
                            } else if (diff > 0) {
                                // The font tags wrap only the number. Three days left gives "scade
                                // tra <font color='#fe8901'>3</font> giorni".
                                String text = "scade tra <font color='#fe8901'>" + diff;
                                // Controllo se singolare o plurale
                                if (diff == 1) {
                                    text += "</font> giorno";
                                } else text += "</font> giorni";
                                // Invio dati aggiornati all'oggetto
                                timeArray[0].setTimeDetail(text);
                                timeArray[0].setImageRes(R.drawable.warning);
                                timeArray[0].setTimeRes(R.color.colorOrange);
                            } else if (diff == 0) {
                                // No number is shown for a deadline that falls today.
                                String text = "scade <font color='#fe8901'>oggi</font>";
                                // Invio dati aggiornati all'oggetto
                                timeArray[0].setTimeDetail(text);
                                timeArray[0].setImageRes(R.drawable.warning);
                                timeArray[0].setTimeRes(R.color.colorOrange);
                            } else if (diff < 0) {
                                // moltiplico il valore della differenza per -1 per ottenere un numero positivo
                                diff *= -1;
                                // After the sign flip, two days overdue reads "scaduto da 2
                                // giorni" with the 2 in red.
                                String text = "scaduto da <font color='#fa0502'>" + diff;
                                // Controllo se singolare o plurale
                                if (diff == 1) {
                                    text += "</font> giorno";
                                } else text += "</font> giorni";
                                timeArray[0].setTimeDetail(text);
                                timeArray[0].setImageRes(R.drawable.error);
                                timeArray[0].setTimeRes(R.color.colorRed);
                            }
                            // Setting the adapter again makes the list rebuild its rows from the
                            // changed timeArray objects.
                            timeList.setAdapter(adapter);
                        } else timeList.setAdapter(adapter);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

                // Prelevo e applico la text view in base alla scadenza del bollo
                listen("car_tax", new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Car tax entry: handled like insurance, with the same bands and texts,
                        // but it writes row 1.
                        if (dataSnapshot.exists()) {
                            String car_tax = (String) dataSnapshot.getValue();
                            // Calcolo la data di scadenza finale
                            Date finalDate;
                            long diff = 0;
                            try {
                                finalDate = format.parse(car_tax);
                                // Calcolo la differenza
                                diff = getDiff(finalDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Same bands as insurance: above 15, 1 to 15, 0, and negative days.
                            if (diff > 15) {
                                String text = "scade tra " + diff + " giorni";
                                // Invio dati aggiornati all'oggetto
                                timeArray[1].setTimeDetail(text);
                                timeArray[1].setImageRes(R.drawable.checkmark);
                                timeArray[1].setTimeRes(R.color.colorPrimary);
                            } else if (diff > 0) {
                                String text = "scade tra <font color='#fe8901'>" + diff;
                                // Controllo se singolare o plurale
                                if (diff == 1) {
                                    text += "</font> giorno";
                                } else text += "</font> giorni";
                                // Invio dati aggiornati all'oggetto
                                timeArray[1].setTimeDetail(text);
                                timeArray[1].setImageRes(R.drawable.warning);
                                timeArray[1].setTimeRes(R.color.colorOrange);
                            } else if (diff == 0) {
                                String text = "scade <font color='#fe8901'>oggi</font>";
                                // Invio dati aggiornati all'oggetto
                                timeArray[1].setTimeDetail(text);
                                timeArray[1].setImageRes(R.drawable.warning);
                                timeArray[1].setTimeRes(R.color.colorOrange);
                            } else if (diff < 0) {
                                // moltiplico il valore della differenza per -1 per ottenere un numero positivo
                                diff *= -1;
                                String text = "scaduto da <font color='#fa0502'>" + diff;
                                // Controllo se singolare o plurale
                                if (diff == 1) {
                                    text += "</font> giorno";
                                } else text += "</font> giorni";
                                timeArray[1].setTimeDetail(text);
                                timeArray[1].setImageRes(R.drawable.error);
                                timeArray[1].setTimeRes(R.color.colorRed);
                            }
                            // Each entry listener sets the adapter by itself, so rows show up one
                            // by one as their entries load.
                            timeList.setAdapter(adapter);
                        } else timeList.setAdapter(adapter);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

                // Prelevo e applico la text view in base alla scadenza del tagliando
                listen("car_service", new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Service entry: unlike the date-only entries, it is a record with both a
                        // date and a km mark, and both fill row 2.
                        if (dataSnapshot.exists()) {
                            // Mapped to HistoryRecord, whose getDate must give a string in
                            // format's pattern and whose getKm gives the mileage at which the
                            // service falls due.
                            HistoryRecord service = dataSnapshot.getValue(HistoryRecord.class);
                            // Calcolo la data di scadenza finale
                            Date finalDate;
                            // Stays 0 when the date fails to parse, so the row then takes the
                            // "oggi" branch.
                            long diff = 0;
                            try {
                                finalDate = format.parse(service.getDate());
                                // Calcolo la differenza
                                diff = getDiff(finalDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Kilometres left before the service km mark is reached. For example,
                            // 60000 minus a vehicle km of 59700 gives 300, which falls in the 0 to
                            // 500 band.
                            int kmDiff = service.getKm() - vehicle.getKm();
                            // Stays empty if formatting fails. It is reformatted after any sign
                            // flip below.
                            String kilometers = "";
                            try {
                                kilometers = String.format("%,d", kmDiff);
                            } catch (NumberFormatException ignored) {
                            }
                            // The date sets the time text, the time colour and a first image, and
                            // the km band then sets the km text and colour. The image ends up as
                            // the worse of the two states: a km warning or error can replace the
                            // checkmark, and a km error can replace the date warning.
                            if (diff > 15) {
                                // The trailing slash separates the time text from the km text
                                // shown with it.
                                String text = "scade tra " + diff + " giorni/";
                                // Invio dati aggiornati all'oggetto
                                timeArray[2].setTimeDetail(text);
                                timeArray[2].setImageRes(R.drawable.checkmark);
                                timeArray[2].setTimeRes(R.color.colorPrimary);
                                // oltre 500 Km rimanenti
                                if (kmDiff > 500) {
                                    // More than 500 km left is shown plainly in the primary
                                    // colour.
                                    String km_text = kilometers + " Km";
                                    // invio i dati a timeArray
                                    timeArray[2].setKmDetail(km_text);
                                    timeArray[2].setKmRes(R.color.colorPrimary);
                                }
                                // da 0 a 500 Km rimanenti
                                else if (kmDiff >= 0) {
                                    // From 0 to 500 km left, which includes exactly at the mark,
                                    // the number is orange.
                                    String text2 = "<font color='#fe8901'>" + kilometers + "</font> Km";
                                    timeArray[2].setKmDetail(text2);
                                    // The date band set a checkmark, so the km warning replaces
                                    // it.
                                    timeArray[2].setImageRes(R.drawable.warning);
                                    timeArray[2].setKmRes(R.color.colorOrange);
                                }
                                // chilometri superati
                                else if (kmDiff < 0) {
                                    // Flips an overrun to a positive count: a km mark 120 below
                                    // the current mileage gives kmDiff -120, shown as 120.
                                    kmDiff *= -1;
                                    try {
                                        kilometers = String.format("%,d", kmDiff);
                                    } catch (NumberFormatException ignored) {
                                    }
                                    // Overrun text, with the image raised to error whatever the
                                    // date band was.
                                    String km_text2 = "scaduto da <font color='#fa0502'>" + kilometers + "</font> Km";
                                    // invio i dati a timeArray
                                    timeArray[2].setKmDetail(km_text2);
                                    timeArray[2].setImageRes(R.drawable.error);
                                    timeArray[2].setKmRes(R.color.colorRed);
                                }
                            } else if (diff > 0) {
                                // From 1 to 15 days left, the date already shows the warning
                                // image.
                                String text = "scade tra <font color='#fe8901'>" + diff;
                                // Controllo se singolare o plurale
                                if (diff == 1) {
                                    text += "</font> giorno/";
                                } else text += "</font> giorni/";
                                // Invio dati aggiornati all'oggetto
                                timeArray[2].setTimeDetail(text);
                                timeArray[2].setImageRes(R.drawable.warning);
                                timeArray[2].setTimeRes(R.color.colorOrange);
                                // management kilometers
                                if (kmDiff > 500) {
                                    String km_text = kilometers + " Km";
                                    // invio i dati a timeArray
                                    timeArray[2].setKmDetail(km_text);
                                    timeArray[2].setKmRes(R.color.colorPrimary);
                                }
                                // da 0 a 500 Km rimanenti
                                else if (kmDiff >= 0) {
                                    // The km warning needs no image change here, since the date
                                    // already set the warning.
                                    String text2 = "<font color='#fe8901'>" + kilometers + "</font> Km";
                                    timeArray[2].setKmDetail(text2);
                                    timeArray[2].setKmRes(R.color.colorOrange);
                                }
                                // chilometri superati
                                else if (kmDiff < 0) {
                                    kmDiff *= -1;
                                    try {
                                        kilometers = String.format("%,d", kmDiff);
                                    } catch (NumberFormatException ignored) {
                                    }
                                    String km_text2 = "scaduto da <font color='#fa0502'>" + kilometers + "</font> Km";
                                    // invio i dati a timeArray
                                    timeArray[2].setKmDetail(km_text2);
                                    // A km overrun raises the image from warning to error.
                                    timeArray[2].setImageRes(R.drawable.error);
                                    timeArray[2].setKmRes(R.color.colorRed);
                                }
                            } else if (diff == 0) {
                                // A deadline due today shows no day count, and the km text that
                                // follows starts with "tra".
                                String text = "scade <font color='#fe8901'>oggi</font>/";
                                // Invio dati aggiornati all'oggetto
                                timeArray[2].setTimeDetail(text);
                                timeArray[2].setImageRes(R.drawable.warning);
                                timeArray[2].setTimeRes(R.color.colorOrange);
                                // management kilometers
                                if (kmDiff > 500) {
                                    // For example, 800 km left reads "tra 800 Km", with thousands
                                    // grouped by the locale.
                                    String km_text = "tra " + kilometers + " Km";
                                    // invio i dati a timeArray
                                    timeArray[2].setKmDetail(km_text);
                                    timeArray[2].setKmRes(R.color.colorPrimary);
                                }
                                // da 0 a 500 Km rimanenti
                                else if (kmDiff >= 0) {
                                    String text2 = "tra <font color='#fe8901'>" + kilometers + "</font> Km";
                                    timeArray[2].setKmDetail(text2);
                                    timeArray[2].setKmRes(R.color.colorOrange);
                                }
                                // chilometri superati
                                else if (kmDiff < 0) {
                                    kmDiff *= -1;
                                    try {
                                        kilometers = String.format("%,d", kmDiff);
                                    } catch (NumberFormatException ignored) {
                                    }
                                    // Even when the date is today, a km overrun shows the expired
                                    // text and the error image.
                                    String km_text2 = "scaduto da <font color='#fa0502'>" + kilometers + "</font> Km";
                                    // invio i dati a timeArray
                                    timeArray[2].setKmDetail(km_text2);
                                    timeArray[2].setImageRes(R.drawable.error);
                                    timeArray[2].setKmRes(R.color.colorRed);
                                }
                            } else if (diff < 0) {
                                // moltiplico il valore della differenza per -1 per ottenere un numero positivo
                                diff *= -1;
                                // A date overrun sets the error image, and none of the km branches
                                // below change it.
                                String text = "scaduto da <font color='#fa0502'>" + diff;
                                // Controllo se singolare o plurale
                                if (diff == 1) {
                                    text += "</font> giorno/";
                                } else text += "</font> giorni/";
                                // Invio dati aggiornati all'oggetto
                                timeArray[2].setTimeDetail(text);
                                timeArray[2].setImageRes(R.drawable.error);
                                timeArray[2].setTimeRes(R.color.colorRed);
                                // management kilometers
                                if (kmDiff > 500) {
                                    // For example, 900 km left reads "scade tra 900 Km" next to
                                    // the overdue days.
                                    String km_text = "scade tra " + kilometers + " Km";
                                    // invio i dati a timeArray
                                    timeArray[2].setKmDetail(km_text);
                                    timeArray[2].setKmRes(R.color.colorPrimary);
                                }
                                // da 0 a 500 Km rimanenti
                                else if (kmDiff >= 0) {
                                    String text2 = "scade tra <font color='#fe8901'>" + kilometers + "</font> Km";
                                    timeArray[2].setKmDetail(text2);
                                    timeArray[2].setKmRes(R.color.colorOrange);
                                }
                                // chilometri superati
                                else if (kmDiff < 0) {
                                    kmDiff *= -1;
                                    try {
                                        kilometers = String.format("%,d", kmDiff);
                                    } catch (NumberFormatException ignored) {
                                    }
                                    // Only the red number is shown, because the time text already
                                    // says "scaduto da".
                                    String km_text2 = "<font color='#fa0502'>" + kilometers + "</font> Km";
                                    // invio i dati a timeArray
                                    timeArray[2].setKmDetail(km_text2);
                                    timeArray[2].setKmRes(R.color.colorRed);
                                }
                            }
                            // Sets the adapter whether or not the entry exists, so the list is
                            // shown either way.
                            timeList.setAdapter(adapter);
                        } else timeList.setAdapter(adapter);
                    }

                    // Read errors are ignored, and the row keeps its last content.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

                // Prelevo e applico la text view in base alla scadenza della revisione
                listen("review", new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Review entry: a plain date string, the same as insurance, that drives
                        // row 3.
                        if (dataSnapshot.exists()) {
                            String review = (String) dataSnapshot.getValue();
                            // Calcolo la data di scadenza finale
                            Date finalDate;
                            long diff = 0;
                            try {
                                finalDate = format.parse(review);
                                // Calcolo la differenza
                                diff = getDiff(finalDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Same day bands as insurance and car tax.
                            if (diff > 15) {
                                String text = "scade tra " + diff + " giorni";
                                // Invio dati aggiornati all'oggetto
                                timeArray[3].setTimeDetail(text);
                                timeArray[3].setImageRes(R.drawable.checkmark);
                                timeArray[3].setTimeRes(R.color.colorPrimary);
                            } else if (diff > 0) {
                                String text = "scade tra <font color='#fe8901'>" + diff;
                                // Controllo se singolare o plurale
                                if (diff == 1) {
                                    text += "</font> giorno";
                                } else text += "</font> giorni";
                                // Invio dati aggiornati all'oggetto
                                timeArray[3].setTimeDetail(text);
                                timeArray[3].setImageRes(R.drawable.warning);
                                timeArray[3].setTimeRes(R.color.colorOrange);
                            } else if (diff == 0) {
                                String text = "scade <font color='#fe8901'>oggi</font>";
                                // Invio dati aggiornati all'oggetto
                                timeArray[3].setTimeDetail(text);
                                timeArray[3].setImageRes(R.drawable.warning);
                                timeArray[3].setTimeRes(R.color.colorOrange);
                            } else if (diff < 0) {
                                // moltiplico il valore della differenza per -1 per ottenere un numero positivo
                                diff *= -1;
                                String text = "scaduto da <font color='#fa0502'>" + diff;
                                // Controllo se singolare o plurale
                                if (diff == 1) {
                                    text += "</font> giorno";
                                } else text += "</font> giorni";
                                timeArray[3].setTimeDetail(text);
                                timeArray[3].setImageRes(R.drawable.error);
                                timeArray[3].setTimeRes(R.color.colorRed);
                            }
                            // Row 3 becomes visible through this call.
                            timeList.setAdapter(adapter);
                        } else timeList.setAdapter(adapter);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

                // Prelevo e applico la text view in base alla scadenza dei pneumatici
                listen("tires", new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            // Tires entry: a record with a date and a km mark, treated the same as
                            // the service entry but written to row 4.
                            HistoryRecord tires = dataSnapshot.getValue(HistoryRecord.class);
                            // Calcolo la data di scadenza finale
                            Date finalDate;
                            long diff = 0;
                            try {
                                finalDate = format.parse(tires.getDate());
                                // Calcolo la differenza
                                diff = getDiff(finalDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Kilometres left until the tire km mark. A negative result means the
                            // vehicle has already passed it.
                            int kmDiff = tires.getKm() - vehicle.getKm();
                            String kilometers = "";
                            try {
                                kilometers = String.format("%,d", kmDiff);
                            } catch (NumberFormatException ignored) {
                            }
                            // Same combined date and km rules as the service row, with the image
                            // ending at the worse of the two states.
                            if (diff > 15) {
                                String text = "scade tra " + diff + " giorni/";
                                // Invio dati aggiornati all'oggetto
                                timeArray[4].setTimeDetail(text);
                                timeArray[4].setImageRes(R.drawable.checkmark);
                                timeArray[4].setTimeRes(R.color.colorPrimary);
                                // oltre 500 Km rimanenti
                                if (kmDiff > 500) {
                                    String km_text = kilometers + " Km";
                                    // invio i dati a timeArray
                                    timeArray[4].setKmDetail(km_text);
                                    timeArray[4].setKmRes(R.color.colorPrimary);
                                }
                                // da 0 a 500 Km rimanenti
                                else if (kmDiff >= 0) {
                                    String text2 = "<font color='#fe8901'>" + kilometers + "</font> Km";
                                    timeArray[4].setKmDetail(text2);
                                    // Replaces the checkmark from the date band with a warning.
                                    timeArray[4].setImageRes(R.drawable.warning);
                                    timeArray[4].setKmRes(R.color.colorOrange);
                                }
                                // chilometri superati
                                else if (kmDiff < 0) {
                                    kmDiff *= -1;
                                    try {
                                        kilometers = String.format("%,d", kmDiff);
                                    } catch (NumberFormatException ignored) {
                                    }
                                    String km_text2 = "scaduto da <font color='#fa0502'>" + kilometers + "</font> Km";
                                    // invio i dati a timeArray
                                    timeArray[4].setKmDetail(km_text2);
                                    timeArray[4].setImageRes(R.drawable.error);
                                    timeArray[4].setKmRes(R.color.colorRed);
                                }
                            } else if (diff > 0) {
                                // From 1 to 15 days left. The km band can only raise the image
                                // from warning to error.
                                String text = "scade tra <font color='#fe8901'>" + diff;
                                // Controllo se singolare o plurale
                                if (diff == 1) {
                                    text += "</font> giorno/";
                                } else text += "</font> giorni/";
                                // Invio dati aggiornati all'oggetto
                                timeArray[4].setTimeDetail(text);
                                timeArray[4].setImageRes(R.drawable.warning);
                                timeArray[4].setTimeRes(R.color.colorOrange);
                                // management kilometers
                                if (kmDiff > 500) {
                                    String km_text = kilometers + " Km";
                                    // invio i dati a timeArray
                                    timeArray[4].setKmDetail(km_text);
                                    timeArray[4].setKmRes(R.color.colorPrimary);
                                }
                                // da 0 a 500 Km rimanenti
                                else if (kmDiff >= 0) {
                                    String text2 = "<font color='#fe8901'>" + kilometers + "</font> Km";
                                    timeArray[4].setKmDetail(text2);
                                    timeArray[4].setKmRes(R.color.colorOrange);
                                }
                                // chilometri superati
                                else if (kmDiff < 0) {
                                    kmDiff *= -1;
                                    try {
                                        kilometers = String.format("%,d", kmDiff);
                                    } catch (NumberFormatException ignored) {
                                    }
                                    String km_text2 = "scaduto da <font color='#fa0502'>" + kilometers + "</font> Km";
                                    // invio i dati a timeArray
                                    timeArray[4].setKmDetail(km_text2);
                                    timeArray[4].setImageRes(R.drawable.error);
                                    timeArray[4].setKmRes(R.color.colorRed);
                                }
                            } else if (diff == 0) {
                                // Due today: the km text that follows starts with "tra", as in the
                                // service row.
                                String text = "scade <font color='#fe8901'>oggi</font>/";
                                // Invio dati aggiornati all'oggetto
                                timeArray[4].setTimeDetail(text);
                                timeArray[4].setImageRes(R.drawable.warning);
                                timeArray[4].setTimeRes(R.color.colorOrange);
                                // management kilometers
                                if (kmDiff > 500) {
                                    String km_text = "tra " + kilometers + " Km";
                                    // invio i dati a timeArray
                                    timeArray[4].setKmDetail(km_text);
                                    timeArray[4].setKmRes(R.color.colorPrimary);
                                }
                                // da 0 a 500 Km rimanenti
                                else if (kmDiff >= 0) {
                                    String text2 = "tra <font color='#fe8901'>" + kilometers + "</font> Km";
                                    timeArray[4].setKmDetail(text2);
                                    timeArray[4].setKmRes(R.color.colorOrange);
                                }
                                // chilometri superati
                                else if (kmDiff < 0) {
                                    kmDiff *= -1;
                                    try {
                                        kilometers = String.format("%,d", kmDiff);
                                    } catch (NumberFormatException ignored) {
                                    }
                                    String km_text2 = "scaduto da <font color='#fa0502'>" + kilometers + "</font> Km";
                                    // invio i dati a timeArray
                                    timeArray[4].setKmDetail(km_text2);
                                    timeArray[4].setImageRes(R.drawable.error);
                                    timeArray[4].setKmRes(R.color.colorRed);
                                }
                            } else if (diff < 0) {
                                // moltiplico il valore della differenza per -1 per ottenere un numero positivo
                                diff *= -1;
                                // Overdue by date: the error image stays no matter the km band.
                                String text = "scaduto da <font color='#fa0502'>" + diff;
                                // Controllo se singolare o plurale
                                if (diff == 1) {
                                    text += "</font> giorno/";
                                } else text += "</font> giorni/";
                                // Invio dati aggiornati all'oggetto
                                timeArray[4].setTimeDetail(text);
                                timeArray[4].setImageRes(R.drawable.error);
                                timeArray[4].setTimeRes(R.color.colorRed);
                                // management kilometers
                                if (kmDiff > 500) {
                                    String km_text = "scade tra " + kilometers + " Km";
                                    // invio i dati a timeArray
                                    timeArray[4].setKmDetail(km_text);
                                    timeArray[4].setKmRes(R.color.colorPrimary);
                                }
                                // da 0 a 500 Km rimanenti
                                else if (kmDiff >= 0) {
                                    String text2 = "scade tra <font color='#fe8901'>" + kilometers + "</font> Km";
                                    timeArray[4].setKmDetail(text2);
                                    timeArray[4].setKmRes(R.color.colorOrange);
                                }
                                // chilometri superati
                                else if (kmDiff < 0) {
                                    kmDiff *= -1;
                                    try {
                                        kilometers = String.format("%,d", kmDiff);
                                    } catch (NumberFormatException ignored) {
                                    }
                                    // Only the red number of km over the mark is shown, next to
                                    // the overdue days.
                                    String km_text2 = "<font color='#fa0502'>" + kilometers + "</font> Km";
                                    // invio i dati a timeArray
                                    timeArray[4].setKmDetail(km_text2);
                                    timeArray[4].setKmRes(R.color.colorRed);
                                }
                            }
                            // The last entry listener to fire sets the adapter once more with all
                            // rows filled in so far.
                            timeList.setAdapter(adapter);
                        } else timeList.setAdapter(adapter);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }

            // Read errors on the vehicle node are ignored, and the screen keeps its last state.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // At this point only listeners are attached, and the rows are filled in by later
        // callbacks.
        return view;
    }

    /** Attaches the listener to the given entry of the current timetable and keeps it for removal. */
    private void listen(String entry, ValueEventListener listener) {
        // Builds timetables/<timetableID>/<entry>, so timetableID must already be set for the
        // current vehicle snapshot.
        DatabaseReference entryRef = timetableRef.child(timetableID).child(entry);
        // addValueEventListener returns the listener it was given. The listener is stored under
        // its own reference so removeTimeListeners can detach it from the same place.
        timeListeners.put(entryRef, entryRef.addValueEventListener(listener));
    }

    /**
     * Detaches every listener that listen attached and empties the map. It is called before each
     * new set of listeners and again in onDestroy. With an empty map it does nothing.
     */
    private void removeTimeListeners() {
        // Each listener is removed from the same reference it was added to.
        for (Map.Entry<DatabaseReference, ValueEventListener> entry : timeListeners.entrySet())
            entry.getKey().removeEventListener(entry.getValue());
        // Clearing the map means a second call does not try to detach the same listeners again.
        timeListeners.clear();
    }

    /**
     * Detaches the vehicle listener and the entry listeners so their callbacks stop touching this
     * fragment's views after it is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // vehicleRef is null when onCreateView never ran, and in that case nothing was attached.
        if (vehicleRef != null) {
            vehicleRef.removeEventListener(vehicleListener);
            removeTimeListeners();
        }
    }

    /**
     * Returns whole days from local midnight today to finalDate. The value is positive for future
     * dates, 0 for today and negative for past dates. For example, an expiry two days ahead gives
     * 2, and one day past gives -1. If today's date cannot be reparsed, the difference stays 0.
     */
    private long getDiff(Date finalDate) {
        // Ottengo la data di oggi
        Date todayDate = new Date();
        // Calcolo la differenza
        long diff = 0;
        try {
            // Formatting today's date and parsing it back drops the time of day, leaving midnight
            // in the same zone as the parsed expiry. Parsed entry dates are also at midnight, so
            // the difference is a whole number of days apart from summer time shifts.
            diff = finalDate.getTime() - format.parse(format.format(todayDate)).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Rounded, so the hour that summer time adds or takes away between the dates doesn't
        // change the count.
        return Math.round(diff / (24 * 60 * 60 * 1000.0));
    }

    /**
     * Gets results from the edit dialog (code 1), the lower-km confirmation (code 2) and the
     * service choice (code 3). Each case acts only on RESULT_OK.
     */
    @Override
    public void onActivityResult(int code, int result, Intent intent) {
        // Request codes match the values passed to setTargetFragment: 1 for the km edit and 2 for
        // the confirmation.
        switch (code) {
            case 1:
                // Chilometri aggiornati, avvia la dialog di conferma solo se riceve OK
                if (result == Activity.RESULT_OK) {
                    // If the intent has no km extra, the current km is used, which counts as no
                    // change and is written back as is.
                    int kmTest = intent.getIntExtra("km", vehicle.getKm());
                    // Values above 2,000,000 or below 0 are refused with a toast, and nothing is
                    // written.
                    if (kmTest > 2000000) {
                        Toast.makeText(getActivity(), "Ehi! Sembra che sia tempo di cambiare questo veicolo! I chilometri inseriti sono molto elevati, controlla!", Toast.LENGTH_LONG).show();
                        return;
                    } else if (kmTest < 0) {
                        Toast.makeText(getActivity(), "Valore dei chilometri non valido", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A mileage equal to or above the current one is saved at once. A lower one
                    // needs the confirmation dialog first.
                    if (vehicle.getKm() <= kmTest) {
                        String km = "";
                        try {
                            km = String.format("%,d", kmTest) + " Km";
                        } catch (NumberFormatException ignored) {
                        }
                        // The label is updated right away. The write below then fires the vehicle
                        // listener, which sets the label again and refreshes the km rows.
                        txtKM.setText(km);
                        // Aggiorno i chilometri nella tabella dei veicoli
                        vehicle.setKm(kmTest);
                        // Writes the whole vehicle object back to its node.
                        vehicleRef.setValue(vehicle);
                    } else {
                        // Esegue controllo valore km inferiori
                        this.globalKm = kmTest;
                        // Removes any leftover fragment tagged confirm_dialog in its own committed
                        // transaction before showing the confirmation.
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("confirm_dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.commit();
                        // Create and show the dialog.
                        DialogFragment doubleConfirmDialog = ConfirmActionDialog.getInstance("Salvataggio chilometri", "Stai inserendo un valore inferiore ai chilometri attuali. Vuoi proseguire?");
                        // Request code 2 brings the confirmation answer back here, and the lower
                        // km is then read from globalKm.
                        doubleConfirmDialog.setTargetFragment(TimetableFragment.this, 2);
                        doubleConfirmDialog.show(getFragmentManager().beginTransaction(), "double_confirm_dialog");
                    }
                }
                break;
            // The lower mileage is saved only after it is confirmed. Any other result leaves
            // globalKm set until the next confirmed write or the next lower edit.
            case 2:
                // check aggiornamento valori del valore dei kilometri
                if (result == Activity.RESULT_OK) {
                    String km = "";
                    try {
                        km = String.format("%,d", globalKm) + " Km";
                    } catch (NumberFormatException ignored) {
                    }
                    txtKM.setText(km);
                    // Aggiorno i chilometri nella tabella dei veicoli
                    vehicle.setKm(globalKm);
                    // This write fires the vehicle listener, which recomputes the service and tire
                    // km rows against the lowered mileage.
                    vehicleRef.setValue(vehicle);
                    // Cleared only after a confirmed write, which marks that no lower value is
                    // pending.
                    globalKm = 0;
                }
                break;
            // Chooses between the service detail screen and its history list.
            case 3:
                // Check timetable
                if (result == Activity.RESULT_OK) {
                    // If the intent has no result extra, the default is true and the detail screen
                    // opens.
                    boolean res = intent.getBooleanExtra("result", true);
                    if (res) {
                        // Avvia l'attività di dettaglio del tagliando
                        Intent detailIntent = new Intent(getContext(), TimeDetailActivity.class);
                        detailIntent.putExtra("vehicle_id", vehicleID);
                        detailIntent.putExtra("timetable_id", timetableID);
                        detailIntent.putExtra("km", vehicle.getKm());
                        // Index 2 is the service row in timeArray, the same time_object that
                        // tapping that row sends.
                        detailIntent.putExtra("time_object", 2);
                        startActivity(detailIntent);
                    } else {
                        // Avvia lo storico del tagliando
                        Intent historyIntent = new Intent(getContext(), HistoryListActivity.class);
                        historyIntent.putExtra("vehicle_id", vehicleID);
                        historyIntent.putExtra("timetable_id", timetableID);
                        historyIntent.putExtra("km", vehicle.getKm());
                        // The history list gets the same vehicle, timetable, km and service index
                        // as the detail screen.
                        historyIntent.putExtra("time_object", 2);
                        startActivity(historyIntent);
                    }
                }
                break;
        }
    }
}
