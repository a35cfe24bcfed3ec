/*
 * Shows how near one vehicle deadline is, of the five kinds picked by the intent's index, and
 * keeps it live from the Firebase Realtime Database. A listener on the vehicle's km value
 * reattaches, on every value, a listener on the deadline node. That callback turns the stored
 * date, and for service and tires the target km, into coloured HTML in the shared TimetableItem,
 * draws it through setTimeInfo and, if a garage id is saved, shows that garage's card. The set
 * button opens an edit screen or an option dialog whose choice returns through the listener
 * methods. Back, destroy and a local broadcast detach the database listeners.
 */
package com.renralin.autoassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.renralin.autoassistant.classes.Garage;
import com.renralin.autoassistant.classes.HistoryRecord;
import com.renralin.autoassistant.classes.TimetableItem;
import com.renralin.autoassistant.data.DatabaseHolder;
import com.renralin.autoassistant.data.PreferenceHelper;
import com.renralin.autoassistant.dialogs.MessageDialog;
import com.renralin.autoassistant.dialogs.ServiceOptionsDialog;
import com.renralin.autoassistant.dialogs.TiresOptionsDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the three dialog callbacks so the service, tires and note dialogs shown from here can
 * report the chosen option back to this screen.
 */
public class TimeDetailActivity extends AppCompatActivity implements
        ServiceOptionsDialog.ServiceOptionListener, MessageDialog.AlertListener,
        TiresOptionsDialog.TiresResultListener  {

    /**
     * Root of the database; the other database references are children of it, built in onCreate.
     */
    DatabaseReference ref;
    /**
     * Points at vehicles/<vehicleID>; only its km child is listened to.
     */
    DatabaseReference vehicleRef;
    /**
     * Points at timetables/<timetableID>/<timeObj>, the single deadline this screen shows.
     */
    DatabaseReference timeRef;
    /**
     * Points at garages/<garage>; it stays null when no garage id is saved, so setGarageInfo is
     * reached only while garage is non-null.
     */
    DatabaseReference garageRef;
    /**
     * Display model rewritten by the deadline callback and read by setTimeInfo and the note
     * button; it starts as a placeholder so a missing deadline node still renders.
     */
    TimetableItem timetable;
    /**
     * Intent index 0 to 4 selecting the deadline kind; 2 and 4 also track km, and the same index
     * is used on the garage's permission list.
     */
    int timeIndex;
    /**
     * Database child key matching timeIndex, set in setup; only indices 0 to 4 give it a value.
     */
    String timeObj;
    /**
     * Garage id from preferences; set to null on back and by the broadcast, so a deadline callback
     * that still arrives skips the garage card.
     */
    String garage;
    /**
     * Both ids come from the intent extras and are forwarded to every screen started from here.
     */
    String timetableID;
    String vehicleID;
    /**
     * Current odometer value: the intent's km extra (-1 when absent) until the km listener
     * replaces it with the database value; forwarded to the screens the dialogs start.
     */
    int km;
    /**
     * Both listener handles are kept so removeDatabaseListeners can detach exactly these
     * instances.
     */
    ValueEventListener kmListener;
    ValueEventListener timeListener;
    /**
     * Points at images/<garage> in Firebase Storage, the logo Glide loads into garageLogo.
     */
    StorageReference storageRef;
    /**
     * Day/month/year pattern shared by date parsing and by getDiff, which relies on it to cut
     * today to midnight.
     */
    DateFormat format;

    /**
     * Set true by every time-listener callback and false by the broadcast receiver and at destroy.
     * The garage logo is loaded only while it is true.
     */
    boolean isActive;

    /**
     * Filled by setTimeInfo with the name, the HTML status text and the status icon.
     */
    TextView detailName;
    TextView detailDetail;
    TextView kmDetail;
    ImageView detailImage;
    /**
     * Hidden in setup and shown only when the deadline record carries a non-empty user note.
     */
    Button noteBtn;

    //GARAGE VIEWS

    TextView txtSupport;
    Button callButton;
    ImageView garageLogo;
    ImageView textIcon;
    TextView garageText;
    ImageView addressIcon;
    TextView garageAddress;
    TextView appuntamento;
    Button setButton;
    Button historyButton;


    //Definisco il comportamento da fare quando la pagina viene aperta.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_detail);

        // setContentView must come first because setup looks up views in this layout; setup also
        // reads the intent extras that the database paths below need.
        setup();

        //Date Format
        format = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);

        //Reference al database
        ref = DatabaseHolder.getDatabase().getReference();

        //Controllo l'esistenza di un garage
        if (!PreferenceHelper.getGarage(this).equals("")){
            // The garage reference and logo path exist only when a garage id is saved; otherwise
            // both stay null.
            garage = PreferenceHelper.getGarage(this);
            garageRef = ref.child("garages").child(garage);
            storageRef = FirebaseStorage.getInstance().getReference().child("images").child(PreferenceHelper.getGarage(TimeDetailActivity.this));
        }

        //Reference ai veicoli e alla scadenza
        vehicleRef = ref.child("vehicles").child(vehicleID);
        // timeObj must already be set by setup; for index 4 the path ends in
        // timetables/<id>/tires.
        timeRef = ref.child("timetables").child(timetableID).child(timeObj);

        // Fires with the current km and again on every change, so the km-dependent text below is
        // redrawn whenever the odometer is updated.
        kmListener = vehicleRef.child("km").addValueEventListener( new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Stored before the inner listener is attached so its callbacks compute the
                // remaining km against the newest value.
                km = dataSnapshot.getValue(Integer.class);
                // Only one deadline listener at a time, so the removals below detach it.
                if (timeListener != null){
                    timeRef.removeEventListener(timeListener);
                }
                // A newly added listener delivers the deadline's current value straight away, so
                // the text is rebuilt with the new km even when the deadline itself did not
                // change.
                timeListener = timeRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Marks the screen live so setGarageInfo may load the logo.
                        isActive = true;
                        if (dataSnapshot.exists()) {
                            // Service and tires nodes are read as a HistoryRecord with a date and
                            // a target km; the other kinds are read as a bare date string.
                            if (timeIndex == 2 || timeIndex == 4) { //Scadenza tagliando o pneumatici
                                HistoryRecord record = dataSnapshot.getValue(HistoryRecord.class);
                                // If the date cannot be parsed, days stays 0 and the deadline is
                                // shown as due today.
                                long days = 0;
                                try{
                                    Date timeDate = format.parse(record.getDate());
                                    days = getDiff(timeDate);
                                }
                                catch (ParseException e){
                                    e.printStackTrace();
                                }

                                //KM restanti

                                int diff = record.getKm() - km;
                                // diff above is km still to go when positive and km past the
                                // target when negative; for example, target 30,000 with km 29,600
                                // gives 400, which falls in the orange band below.
                                String kmRemaining = "";
                                try{

                                    // %,d adds the grouping separator of the default locale, so
                                    // 12500 is shown with a thousands separator.
                                    kmRemaining = String.format("%,d", diff);
                                }
                                catch (NumberFormatException e){

                                }



                                //Note utente
                                if (record.getUserNote() != null && record.getUserNote().length() > 0){
                                    // Once shown, the button is not hidden again by later
                                    // callbacks.
                                    noteBtn.setVisibility(View.VISIBLE);
                                }

                                // Stored even when empty; the note button reads it back through
                                // getNote at tap time.
                                timetable.setNote(record.getUserNote());

                                // Four date bands: more than 15 days (checkmark), 1 to 15 days
                                // (warning), today (warning) and past (error); each date text ends
                                // with a slash so the km text appended by setTimeInfo follows it.
                                if (days > 15) {
                                    String text1 = "scade tra " + days + " giorni/";
                                    timetable.setTimeDetail(text1);
                                    timetable.setImageRes(R.drawable.checkmark);
                                    timetable.setTimeRes(R.color.colorPrimary);

                                    // Three km bands inside each date band: more than 500 left, 0
                                    // to 500 left (orange) and past the target (red). A closer km
                                    // band can override the icon, so a far date with 300 km left
                                    // still gets the warning icon.
                                    if (diff > 500) {
                                        String text2 = kmRemaining + " Km";
                                        timetable.setKmDetail(text2);
                                        timetable.setKmRes(R.color.colorPrimary);
                                    } else if (diff >= 0) {
                                        String text2 = "<font color='#fe8901'>" + kmRemaining + "</font> Km";
                                        timetable.setKmDetail(text2);
                                        timetable.setImageRes(R.drawable.warning);
                                        timetable.setKmRes(R.color.colorOrange);
                                    } else if (diff < 0) {
                                        try{
                                            // The overrun is shown as a positive number: diff -200
                                            // becomes 200 after "scaduto da".
                                            kmRemaining = String.format("%,d", diff * -1);
                                        }
                                        catch (NumberFormatException e){

                                        }
                                        String text2 = "scaduto da <font color='#fa0502'>" + kmRemaining + "</font> Km";
                                        timetable.setKmDetail(text2);
                                        timetable.setImageRes(R.drawable.error);
                                        timetable.setKmRes(R.color.colorRed);
                                    }
                                } else if (days > 0) {
                                    String text1 = "scade tra <font color='#fe8901'>" + days;
                                    // Only exactly one day takes the singular word.
                                    if(days == 1){
                                        text1 += "</font> giorno/";
                                    }
                                    else {
                                        text1 += "</font> giorni/";
                                    }
                                    timetable.setTimeDetail(text1);
                                    timetable.setImageRes(R.drawable.warning);
                                    timetable.setTimeRes(R.color.colorOrange);

                                    // The icon is already the warning from the date band, so the 0
                                    // to 500 case only changes the colour.
                                    if (diff > 500) {
                                        String text2 = kmRemaining + " Km";
                                        timetable.setKmDetail(text2);
                                        timetable.setKmRes(R.color.colorPrimary);
                                    } else if (diff >= 0) {
                                        String text2 = "<font color='#fe8901'>" + kmRemaining + "</font> Km";
                                        timetable.setKmDetail(text2);
                                        timetable.setKmRes(R.color.colorOrange);
                                    } else if (diff < 0) {
                                        try{
                                            kmRemaining = String.format("%,d", diff * -1);
                                        }
                                        catch (NumberFormatException e){

                                        }
                                        String text2 = "scaduto da <font color='#fa0502'>" + kmRemaining + "</font> Km";
                                        timetable.setKmDetail(text2);
                                        timetable.setImageRes(R.drawable.error);
                                        timetable.setKmRes(R.color.colorRed);
                                    }
                                } else if (days == 0) {
                                    // Due today; the km text gains "tra" so it reads as a phrase
                                    // after the slash.
                                    String text1 = "scade <font color='#fe8901'>oggi</font>/";
                                    timetable.setTimeDetail(text1);
                                    timetable.setImageRes(R.drawable.warning);
                                    timetable.setTimeRes(R.color.colorOrange);

                                    if (diff > 500) {
                                        String text2 = "tra " + kmRemaining + " Km";
                                        timetable.setKmDetail(text2);
                                        timetable.setKmRes(R.color.colorPrimary);
                                    } else if (diff >= 0) {
                                        String text2 = "tra <font color='#fe8901'>" + kmRemaining + "</font> Km";
                                        timetable.setKmDetail(text2);
                                        timetable.setKmRes(R.color.colorOrange);
                                    } else if (diff < 0) {
                                        try{
                                            kmRemaining = String.format("%,d", diff * -1);
                                        }
                                        catch (NumberFormatException e){

                                        }
                                        String text2 = "scaduto da <font color='#fa0502'>" + kmRemaining + "</font> Km";
                                        timetable.setKmDetail(text2);
                                        timetable.setImageRes(R.drawable.error);
                                        timetable.setKmRes(R.color.colorRed);
                                    }
                                } else if (days < 0) {
                                    // days is negative here; negating gives the days overdue, so
                                    // -3 shows 3, and only -1 takes the singular.
                                    String text1 = "scaduto da <font color='#fa0502'>" + (days * -1);
                                    if(days == -1){
                                        text1 += "</font> giorno/";
                                    }
                                    else {
                                        text1 += "</font> giorni/";
                                    }

                                    timetable.setTimeDetail(text1);
                                    timetable.setImageRes(R.drawable.error);
                                    timetable.setTimeRes(R.color.colorRed);
                                    // The overdue date has already set the error icon, so no km
                                    // band changes it; the km part only says how far the target is
                                    // or how far past it the vehicle is.
                                    if (diff > 500) {
                                        String text2 = "scade tra " + kmRemaining + " Km";
                                        timetable.setKmDetail(text2);
                                        timetable.setKmRes(R.color.colorPrimary);
                                    } else if (diff >= 0) {
                                        String text2 = "scade tra <font color='#fe8901'>" + kmRemaining + "</font> Km";
                                        timetable.setKmDetail(text2);
                                        timetable.setKmRes(R.color.colorOrange);
                                    } else if (diff < 0) {
                                        try{
                                            kmRemaining = String.format("%,d", diff * -1);
                                        }
                                        catch (NumberFormatException e){

                                        }
                                        String text2 = "<font color='#fa0502'>" + kmRemaining + "</font> Km";
                                        timetable.setKmDetail(text2);
                                        timetable.setKmRes(R.color.colorRed);
                                    }
                                }

                                //KM DETAIL TEXT
                                setTimeInfo(timetable);
                            } else {

                                //TIMEDETAIL TEXT
                                String text = (String) dataSnapshot.getValue();
                                // Same parse handling as above: an unparsable date leaves days at
                                // 0, shown as today.
                                long days = 0;
                                try{
                                    Date timeDate = format.parse(text);
                                    days = getDiff(timeDate);
                                }
                                catch (ParseException e){
                                    e.printStackTrace();
                                }

                                // Same four date bands as for service and tires, but without the
                                // trailing slash.
                                if (days > 15) {
                                    String text1 = "scade tra " + days + " giorni";
                                    timetable.setTimeDetail(text1);
                                    timetable.setImageRes(R.drawable.checkmark);
                                    timetable.setTimeRes(R.color.colorPrimary);
                                } else if (days > 0) {
                                    String text1 = "scade tra <font color='#fe8901'>" + days;
                                    if(days == 1){
                                        text1 += "</font> giorno";
                                    }
                                    else {
                                        text1 += "</font> giorni";
                                    }
                                    timetable.setTimeDetail(text1);
                                    timetable.setImageRes(R.drawable.warning);
                                    timetable.setTimeRes(R.color.colorOrange);
                                } else if (days == 0) {
                                    String text1 = "scade <font color='#fe8901'>oggi</font>";
                                    timetable.setTimeDetail(text1);
                                    timetable.setImageRes(R.drawable.warning);
                                    timetable.setTimeRes(R.color.colorOrange);
                                } else if (days < 0) {
                                    String text1 = "scaduto da <font color='#fa0502'>" + (days * -1);
                                    if(days == -1){
                                        text1 += "</font> giorno";
                                    }
                                    else {
                                        text1 += "</font> giorni";
                                    }
                                    timetable.setTimeDetail(text1);
                                    timetable.setImageRes(R.drawable.error);
                                    timetable.setTimeRes(R.color.colorRed);
                                }

                                setTimeInfo(timetable);
                            }

                            //TIMER BTN
                            if (timeIndex != 2){
                                // Set only when the node exists, so an empty deadline keeps the
                                // layout's label; only index 2 gets the second label, while tires
                                // also opens a dialog but keeps the first.
                                setButton.setText("Completato");
                            }else {
                                setButton.setText("Continua");
                            }

                        } else {
                            // No deadline stored yet: the placeholder item is drawn as it is.
                            setTimeInfo(timetable);
                        }

                        // Runs after the text is drawn because setGarageInfo decides visibility
                        // from the icon just set; garage is null when none is saved or after back
                        // or the broadcast.
                        if (garage != null){
                            setGarageInfo();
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

        //VALORI AL CLICK DI set Time

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 2 opens the service option dialog, 4 the tires option dialog, and any
                // other index edits the date directly in EditDateActivity.
                if(timeIndex != 2){
                    if(timeIndex != 4){
                        Intent intent = new Intent(TimeDetailActivity.this, EditDateActivity.class);
                        intent.putExtra("timetable_id", timetableID);
                        intent.putExtra("time_object", timeIndex);

                        startActivity(intent);
                    }
                    else {
                        TiresOptionsDialog dialog = TiresOptionsDialog.getInstance();
                        dialog.show(getSupportFragmentManager(), "tires");
                    }

                }
                else{
                    ServiceOptionsDialog dialog = ServiceOptionsDialog.getInstance();
                    dialog.show(getSupportFragmentManager(), "car_service");
                }
            }
        });

        //Listener Broadcast
        IntentFilter filter = new IntentFilter("REMOVE_DETAIL_LISTENER");
        // Any local broadcast with this action detaches this screen's database listeners; the
        // receiver is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Looks up the views, reads the intent extras and derives timeObj and the title from the
     * deadline index; onCreate depends on all of these before it builds database paths.
     */
    private void setup (){
        // getSupportActionBar returns an action bar only if the theme provides one; the title is
        // drawn by the custom layout instead of the default one.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View customNavView = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_layout, null);
        TextView titleText = (TextView)customNavView.findViewById(R.id.title_text);
        TextView backButton = (TextView)customNavView.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Detaches the listeners before finishing, as onBackPressed does, but leaves
                // garage set.
                removeDatabaseListeners();
                finish();
            }
        });
        actionBar.setCustomView(customNavView);
        actionBar.setDisplayShowCustomEnabled(true);
        detailName = (TextView)findViewById(R.id.time_detail_name);
        detailDetail = (TextView)findViewById(R.id.time_detail_detail);
        kmDetail = (TextView)findViewById(R.id.km_detail_detail);
        detailImage = (ImageView)findViewById(R.id.time_detail_image);

        noteBtn = (Button)findViewById(R.id.note_btn);
        noteBtn.setVisibility(View.GONE);

        txtSupport = (TextView)findViewById(R.id.time_book);

        callButton = (Button)findViewById(R.id.call_button);
        garageLogo = (ImageView)findViewById(R.id.garage_logo);
        textIcon = (ImageView)findViewById(R.id.icon_text);
        garageText = (TextView)findViewById(R.id.garage_text);
        addressIcon = (ImageView)findViewById(R.id.icon_garage_address);
        garageAddress = (TextView)findViewById(R.id.garage_address);
        appuntamento = (TextView)findViewById(R.id.appuntamento);
        setButton = (Button)findViewById(R.id.set_time_btn);

        timetableID = getIntent().getStringExtra("timetable_id");
        vehicleID = getIntent().getStringExtra("vehicle_id");
        // -1 marks a missing extra; the km listener overwrites it with the database value.
        km = getIntent().getIntExtra("km", -1);

        timeIndex = getIntent().getIntExtra("time_object", -1);
        String name = "";
        // Index order: 0 insurance, 1 car_tax, 2 car_service, 3 review, 4 tires; any other index
        // leaves timeObj null and name empty.
        switch (timeIndex){
            case 0:
                timeObj = "insurance";
                name = "ASSICURAZIONE";
                break;
            case 1:
                timeObj = "car_tax";
                name = "BOLLO";
                break;
            case 2:
                timeObj = "car_service";
                name = "TAGLIANDO";
                break;
            case 3:
                timeObj = "review";
                name = "REVISIONE";
                break;
            case 4:
                timeObj = "tires";
                name = "PNEUMATICI";
                break;
        }

        //Dati iniziali delle v scadenze (valori fittizi per evitare errori)

        timetable = new TimetableItem(name, "Inserisci la prossima scadenza cliccando su 'imposta'.", "", R.drawable.empty, R.color.colorPrimary, R.color.colorTrasparent);

        // The title appears in the custom action bar view inflated above.
        titleText.setText(timetable.getName());


        //Nascondo le viste del garage finchè non ottengo le info dal server.

        txtSupport.setVisibility(View.GONE);
        // These stay hidden until setGarageInfo finds an active garage allowed for this kind and a
        // deadline outside the checkmark state.
        callButton.setVisibility(View.GONE);
        garageLogo.setVisibility(View.GONE);
        textIcon.setVisibility(View.GONE);
        garageText.setVisibility(View.GONE);
        addressIcon.setVisibility(View.GONE);
        garageAddress.setVisibility(View.GONE);
        appuntamento.setVisibility(View.GONE);

        noteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the note at tap time, so it shows the latest one stored by the deadline
                // callback.
                MessageDialog dialog = MessageDialog.getInstance("Note", timetable.getNote());
                dialog.show(getSupportFragmentManager(), "NOTE_DIALOG");
            }
        });

    }

    /**
     * Reads the garage once per call; it is called from every deadline callback, so each redraw
     * rechecks the garage.
     */
    private void setGarageInfo(){
        garageRef.addListenerForSingleValueEvent ( new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Garage garage = dataSnapshot.getValue(Garage.class);

                // The garage's permission list is indexed by the deadline kind; the card is filled
                // only if that entry is true and the garage is active.
                if (garage.getPermissions().get(timeIndex) && garage.isActive()){

                    //BUTTON PHONENUMBER

                    callButton.setText(garage.getPhone());

                    callButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // ACTION_DIAL opens the dialer with the number filled in, without
                            // placing the call; the number is read back from the button text set
                            // above.
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:" + callButton.getText()));
                            startActivity(callIntent);
                        }
                    });

                    //GARAGE LOGO

                    if (isActive){
                        // Skipped once isActive is false, after onDestroy or the broadcast, so
                        // Glide is not started for a closed screen.
                        Glide.with(TimeDetailActivity.this).using(new FirebaseImageLoader()).load(storageRef).into(garageLogo);
                    }

                    //Hour Text

                    garageText.setText(garage.getHours());

                    //Address
                    garageAddress.setText(garage.getAddress());



                    // The checkmark survives only with more than 15 days and, for the km kinds,
                    // more than 500 km left; a missing deadline keeps the empty icon, so the card
                    // shows in that case too.
                    if (timetable.getImageRes() != R.drawable.checkmark) {

                        // The extra support text appears only for indices 2 to 4.
                        if (timeIndex > 1){
                            txtSupport.setVisibility(View.VISIBLE);
                        }

                        callButton.setVisibility(View.VISIBLE);
                        garageLogo.setVisibility(View.VISIBLE);
                        textIcon.setVisibility(View.VISIBLE);
                        garageText.setVisibility(View.VISIBLE);
                        addressIcon.setVisibility(View.VISIBLE);
                        garageAddress.setVisibility(View.VISIBLE);
                        appuntamento.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Returns the whole days from today to the given date; a past date gives a negative value.
     * Today is cut to midnight by formatting and reparsing it. Example: tomorrow minus today =
     * 86,400,000 ms = 1 day. The count is rounded, so the hour that summer time adds or takes
     * away between the two dates doesn't change it.
     */
    private long getDiff (Date time){
        Date currentDate = new Date();

        long diff = 0;
        try {
            // If reparsing fails, diff stays 0 and the method returns 0.
            diff = time.getTime() - format.parse(format.format(currentDate)).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long diffInDays = Math.round(diff / 86400000.0);
        return diffInDays;
    }

    /**
     * Draws the name, then the date text followed by the km text, then the status icon; every
     * caller passes the timetable field itself, so the parameter and this.timetable are the same
     * object.
     */
    private void setTimeInfo(TimetableItem timetable){

        detailName.setText(timetable.getName());

        CharSequence text = TextUtils.concat(this.timetable.getTimeDetail(), this.timetable.getKmDetail());
        // Html.fromHtml turns the font tags written by the deadline callback into coloured spans.
        detailDetail.setText(Html.fromHtml((String) text), TextView.BufferType.SPANNABLE);
        detailImage.setImageResource(timetable.getImageRes());
    }

    /**
     * Option 1 opens HistoryListActivity, 2 EditKmDateActivity and 3 OldServiceActivity, each with
     * both ids and the current km; any other value does nothing.
     */
    @Override
    public void csDialogResult(int option) {
        if (option == 1){
            Intent intent = new Intent(TimeDetailActivity.this, HistoryListActivity.class);
            intent.putExtra("vehicle_id", vehicleID);
            intent.putExtra("timetable_id", timetableID);
            intent.putExtra("km", km);
            intent.putExtra("time_object", 2);
            startActivity(intent);
        }
        if (option == 2){
            Intent intent = new Intent(TimeDetailActivity.this, EditKmDateActivity.class);
            intent.putExtra("timetable_id", timetableID);
            intent.putExtra("vehicle_id", vehicleID);
            intent.putExtra("time_object", 2);
            intent.putExtra("km", km);
            startActivity(intent);
        }
        if (option == 3){
            Intent intent = new Intent(TimeDetailActivity.this, OldServiceActivity.class);
            intent.putExtra("timetable_id", timetableID);
            intent.putExtra("vehicle_id", vehicleID);
            intent.putExtra("km", km);
            startActivity(intent);
        }
    }

    /**
     * Same three options as for the service, but aimed at the tires screens and with time_object
     * 4.
     */
    @Override
    public void tiresDialogResult(int option) {
        if (option == 1){
            Intent intent = new Intent(TimeDetailActivity.this, TiresHistoryListActivity.class);
            intent.putExtra("vehicle_id", vehicleID);
            intent.putExtra("timetable_id", timetableID);
            intent.putExtra("km", km);
            intent.putExtra("time_object", 4);
            startActivity(intent);
        }
        if (option == 2){
            Intent intent = new Intent(TimeDetailActivity.this, EditKmDateActivity.class);
            intent.putExtra("timetable_id", timetableID);
            intent.putExtra("vehicle_id", vehicleID);
            intent.putExtra("time_object", 4);
            intent.putExtra("km", km);
            startActivity(intent);
        }
        if (option == 3){
            Intent intent = new Intent(TimeDetailActivity.this, OldTiresActivity.class);
            intent.putExtra("timetable_id", timetableID);
            intent.putExtra("vehicle_id", vehicleID);
            intent.putExtra("km", km);
            startActivity(intent);
        }
    }

    /**
     * Required by MessageDialog's listener; closing the note needs no action here.
     */
    @Override
    public void onDialogDismiss(boolean option) {

    }

    @Override
    public void onBackPressed() {

        // Also clears garage so a deadline callback that still arrives skips the garage read;
        // onDestroy detaches the listeners again.
        removeDatabaseListeners();
        garage = null;
        finish();
    }

    /**
     * Releases the receiver and the listeners however the screen ends, and keeps a garage read
     * still in flight from loading the logo into the destroyed screen.
     */
    @Override
    protected void onDestroy() {
        // Pairs with the registration at the end of onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        removeDatabaseListeners();
        isActive = false;
        super.onDestroy();
    }

    /** Detaches the km listener and, once one has been added, the deadline listener. */
    private void removeDatabaseListeners() {
        vehicleRef.child("km").removeEventListener(kmListener);
        if (timeListener != null){
            timeRef.removeEventListener(timeListener);
        }
    }


    //Rimuovo tutti i Listener al database e rimuovo il garage
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // The receiver is a field initialiser, so it exists before onCreate registers it, and
        // onDestroy unregisters the same instance.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing isActive and garage means a callback that still arrives neither loads the
            // logo nor reads the garage; the screen itself stays open.
            isActive = false;
            garage = null;
            removeDatabaseListeners();
        }
    };
}
