/*
 * Shows the signed-in user's vehicles and unread-message count, kept live from the Firebase
 * Realtime Database. onCreate attaches a persistent listener to the user's record under users.
 * Each change clears the in-memory lists, detaches the old per-vehicle listeners and attaches one
 * new listener per vehicle id under vehicles; those listeners fill vehiclesArray and vehiclesIDs
 * side by side. The garage named in preferences is read once into gar, and its value caps how many
 * vehicles the add button allows. setGarageCode, called back by the garage-code dialog, checks a
 * code against garage data and writes the user record back.
 */
package com.renralin.autoassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renralin.autoassistant.classes.AppUser;
import com.renralin.autoassistant.classes.Garage;
import com.renralin.autoassistant.classes.Vehicle;
import com.renralin.autoassistant.classes.VehicleAdapter;
import com.renralin.autoassistant.data.DatabaseHolder;
import com.renralin.autoassistant.data.PreferenceHelper;
import com.renralin.autoassistant.dialogs.AddGarageCodeDialog;
import com.renralin.autoassistant.dialogs.CarErrorDialog;
import com.renralin.autoassistant.dialogs.MessageDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends AppCompatActivity implements AddGarageCodeDialog.AddGarageCodeListener, CarErrorDialog.CarErrorListener, MessageDialog.AlertListener {
    ListView list;
    TextView unreadMessages;
    RelativeLayout emptyView;
    Button newVehicleBtn;
    VehicleAdapter adapter;
    ValueEventListener userListener, vehiclesListener;
    AppUser appUser;
    FirebaseUser user;
    /**
     * vehiclesIDs and vehiclesArray are kept parallel: index i in both refers to the same vehicle,
     * and the item click handler relies on this.
     */
    private List<String> vehiclesIDs = new ArrayList<>();
    private List<Vehicle> vehiclesArray = new ArrayList<>();
    /**
     * Pairs each vehicle reference with its listener, so removeVehicleListeners can detach them
     * together.
     */
    private Map<DatabaseReference, ValueEventListener> vehicleListeners = new HashMap<>();
    DatabaseReference userRef;
    DatabaseReference ref, vehiclesRef, garageRef;
    /**
     * Stays null until the one-time garage read returns; the add-vehicle button checks for this
     * before using it.
     */
    Garage gar;
    String garage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        setTitle("I MIEI VEICOLI");

        user = FirebaseAuth.getInstance().getCurrentUser();
        ref = DatabaseHolder.getDatabase().getReference();
        // Requires a signed-in user, because the user id taken from the current user keys the
        // record under users.
        userRef = ref.child("users").child(user.getUid());
        vehiclesRef = ref.child("vehicles");


        garage = PreferenceHelper.getGarage(this);
        garageRef = DatabaseHolder.getDatabase().getReference().child("garages").child(garage);
        // keepSynced makes the client keep a local copy of this garage path up to date.
        garageRef.keepSynced(true);
        garageRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // No garage stored there: no extra vehicles allowed.
                gar = dataSnapshot.exists() ? dataSnapshot.getValue(Garage.class) : new Garage();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        emptyView = (RelativeLayout) findViewById(R.id.emptyView);
        unreadMessages = (TextView) findViewById(R.id.unread_message_label);
        unreadMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, MessagesListActivity.class);
                startActivity(intent);
            }
        });

        list = (ListView) findViewById(R.id.listview);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                Intent intent = new Intent(HomeActivity.this, VehicleActivity.class);
                // The clicked position indexes both parallel lists, so the id and the "brand
                // model" label refer to the same vehicle.
                intent.putExtra("vehicle_id", vehiclesIDs.get(position));
                intent.putExtra("vehicle", vehiclesArray.get(position).getBrand() + " " + vehiclesArray.get(position).getModel());
                startActivity(intent);
            }
        });

        adapter = new VehicleAdapter(HomeActivity.this, vehiclesArray);
        // The returned listener is kept in userListener so that onDestroy and the broadcast
        // receiver can detach it later.
        userListener = userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                appUser = dataSnapshot.getValue(AppUser.class);
                // Both lists and all vehicle listeners are reset on every user update. Otherwise
                // vehicles dropped from the user's list would linger, and duplicate listeners
                // would pile up.
                vehiclesArray.clear();
                vehiclesIDs.clear();
                removeVehicleListeners();

                // Counts each false entry in the read flags as unread. For example, [true, false,
                // false] gives 2 and the label "2 Nuove comunicazioni". A count of exactly 1
                // replaces the text with the singular form.
                if(appUser.isComunications()) {
                    if(appUser.getRead() != null) {
                        int count = 0;
                        for(Boolean read: appUser.getRead()) {
                            if(!read)
                                count ++;
                        }
                        if(count > 0) {
                            unreadMessages.setText(count + " Nuove comunicazioni");
                            if(count == 1)
                                unreadMessages.setText("1 Nuova comunicazione");
                            unreadMessages.setVisibility(View.VISIBLE);
                        } else {
                            unreadMessages.setVisibility(View.GONE);
                        }
                    } else {
                        unreadMessages.setVisibility(View.GONE);
                    }
                }
                else
                    unreadMessages.setVisibility(View.GONE);

                // With no vehicle list, the adapter is still attached over the now-empty lists, so
                // the ListView shows nothing behind the empty view.
                if (appUser.getVehicles() == null) {
                    emptyView.setVisibility(View.VISIBLE);
                    list.setAdapter(adapter);
                    return;
                }

                if (appUser.getVehicles().size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                else {
                    emptyView.setVisibility(View.GONE);
                }
                // Each id gets its own listener. Vehicles are appended in the order their first
                // callbacks arrive, not the order of the ids.
                for (String id : appUser.getVehicles()) {
                    vehiclesListener = vehiclesRef.child(id).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                Vehicle vehicle = dataSnapshot.getValue(Vehicle.class);
                                String vId = dataSnapshot.getKey();
                                // A repeat callback for a known id replaces that vehicle at its
                                // index. A first callback appends to both lists together to keep
                                // them aligned.
                                if (vehiclesIDs.contains(vId))
                                    vehiclesArray.set(vehiclesIDs.indexOf(vId), vehicle);
                                else {
                                    vehiclesArray.add(vehicle);
                                    vehiclesIDs.add(vId);
                                }
                                // Re-setting the adapter refreshes the ListView after each change
                                // to vehiclesArray.
                                list.setAdapter(adapter);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    // Recorded so the next user update or onDestroy can detach this listener.
                    vehicleListeners.put(vehiclesRef.child(id), vehiclesListener);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        newVehicleBtn = (Button) findViewById(R.id.new_vehicle_btn);
        newVehicleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The garage is still loading.
                if(gar == null)
                    return;
                // The base cap is the garage's numero_veicoli_utenti plus 3 for users without a
                // code. For example, with a garage value of 2, a user with 5 vehicles and no code
                // gets the error dialog instead of the editor.
                if(vehiclesArray.size() >= gar.getNumero_veicoli_utenti() + 3 && (appUser.getCode() == null || appUser.getCode().equals(""))) {
                    CarErrorDialog.getInstance().show(getSupportFragmentManager(), "enable");
                    return;
                }
                // The second cap is the garage value plus 10, and its dialog carries the
                // 10-vehicle message.
                if(vehiclesArray.size() >= gar.getNumero_veicoli_utenti() + 10 && (appUser.getCode() != null || !appUser.getCode().equals(""))) {
                    CarErrorDialog.getInstance("Hai raggiunto il limite di 10 veicoli. Ti serve gestirne di più per la tua attività? Inviaci una richiesta e verrai ricontattato al più presto! ").show(getSupportFragmentManager(), "enable");
                    return;
                }
                Intent i = new Intent(HomeActivity.this, EditVehicleActivity.class);
                startActivity(i);
            }
        });

        // Another part of the app can send "REMOVE_LISTENER" locally; the receiver detaches only
        // the user listener.
        IntentFilter intFilter = new IntentFilter("REMOVE_LISTENER");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intFilter);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering and detaching every listener stops database callbacks from touching the
        // views of a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        userRef.removeEventListener(userListener);
        removeVehicleListeners();
    }

    /**
     * Detaches every stored reference/listener pair, then empties the map so the next user update
     * starts with none.
     */
    private void removeVehicleListeners() {
        for (Map.Entry<DatabaseReference, ValueEventListener> entry : vehicleListeners.entrySet())
            entry.getKey().removeEventListener(entry.getValue());
        vehicleListeners.clear();
    }

    @Override
    public void onBackPressed() {
        // Brings up the home screen, finishes this activity and then ends the whole process
        // through System.exit.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
        finish();
        System.exit(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The info item opens the user screen. The contacts item asks for a garage code when
            // none is stored, and otherwise opens the garage info screen.
            case R.id.action_info:
                Intent intent = new Intent(this, UserInfoActivity.class);
                startActivity(intent);
                return true;
            case android.R.id.home:
                return true;
            case R.id.action_contacts:
                // The user is still loading.
                if(appUser == null)
                    return true;
                if(appUser.getCode() ==  null || appUser.getCode().length() == 0) {
                    AddGarageCodeDialog.getInstance().show(getSupportFragmentManager(), "enable");
                }
                else {
                    Intent intent2 = new Intent(this, GarageInfoActivity.class);
                    startActivity(intent2);
                    return true;
                }
            default:
                return false;
        }
    }

    @Override
    public void setGarageCode(String code) {
        // Starts a fresh read that replaces appUser when it arrives. The checks below run on the
        // appUser held at the time of the call.
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                appUser = dataSnapshot.getValue(AppUser.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // The same code as already stored is written back unchanged and reported as a success.
        if(code.equals(appUser.getCode())){
            userRef.setValue(appUser);
            customFinish();
            return;
        }

        // Stored codes are uppercase, so "abc1" is kept as "ABC1".
        appUser.setCode(code.toUpperCase());

        // An empty code detaches the user from any garage: the code and garage are cleared in
        // preferences, the read flags are dropped, and the record is saved.
        if(appUser.getCode().equals("")){
            PreferenceHelper.setCode(HomeActivity.this, "");
            PreferenceHelper.setGarage(HomeActivity.this, "");
            appUser.setRead(null);
            userRef.setValue(appUser);
            customFinish();
            return;
        }

        // "ADMIN" is rejected outright with the invalid-code toast in the else branch.
        if(!appUser.getCode().equals("ADMIN")){
            garageRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                appUser.setCode(code.toUpperCase());
                // Looks through each child of the garage snapshot for a Garage whose code equals
                // the uppercased code.
                for (DataSnapshot child: dataSnapshot.getChildren()) {
                    Garage item = child.getValue(Garage.class);
                    if(item.getCode().equals(appUser.getCode())) {
                        // For an inactive garage, the code and preferences are cleared and a
                        // dialog is shown; the user record is not written.
                        if(!item.isActive()) {
                            appUser.setCode("");
                            PreferenceHelper.setCode(HomeActivity.this, "");
                            PreferenceHelper.setGarage(HomeActivity.this, "");
                            MessageDialog.getInstance("Codice Officina non attivo", "Questo codice officina non è attivo.\nLa preghiamo di contattare la propria officina.").show(getSupportFragmentManager(), "ALERT_NOT_ACTIVE");
                            return;
                        }
                        PreferenceHelper.setCode(HomeActivity.this, appUser.getCode());
                        PreferenceHelper.setGarage(HomeActivity.this, child.getKey());
                        // Marks every existing garage message as read. For example, a garage with
                        // 4 messages gives [true, true, true, true], so the home screen shows no
                        // unread count.
                        if(item.getMessages() != null) {
                            List<Boolean> items = new ArrayList<>();
                            for (Object i: item.getMessages()) {
                                items.add(true);
                            }
                            appUser.setRead(items);

                        }
                        userRef.setValue(appUser);
                        customFinish();
                        return;
                    }
               }

                // When no child matched, the code is cleared only on the in-memory user and a
                // toast is shown.
                appUser.setCode("");
                Toast.makeText(HomeActivity.this, "Il codice officina non è valido!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        }
        else {
            appUser.setCode("");
            Toast.makeText(this, "Il codice officina non è valido!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void sendSMS(String message) {
        Intent smsIntent = new Intent(Intent.ACTION_SEND);
        smsIntent.putExtra(Intent.EXTRA_TEXT,message);
        smsIntent.setType("text/plain");
        startActivity(Intent.createChooser(smsIntent, message));
    }

    /**
     * Only shows the success toast; the activity stays open.
     */
    public void customFinish() {
        Toast.makeText(HomeActivity.this, "Hai inserito con successo il codice officina", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDialogDismiss(boolean result) {
    }

    @Override
    public void car_contacts(String result) {
        Uri link = Uri.parse("http://www.garage-app.example/contatti.html");
        // crea un intent con il comando ACTION_VIEW per aprire la pagina dei contatti
        Intent intent = new Intent(Intent.ACTION_VIEW, link);
        startActivity(intent);
    }

    @Override
    public void car_sendSMS(String message) {
        Intent smsIntent = new Intent(Intent.ACTION_SEND);
        smsIntent.putExtra(Intent.EXTRA_TEXT,message);
        smsIntent.setType("text/plain");
        startActivity(Intent.createChooser(smsIntent, message));
    }

    /**
     * Detaches only the user listener; the vehicle listeners stay attached until the next user
     * update or onDestroy.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver()  {
        @Override
        public void onReceive(Context context, Intent intent) {
            userRef.removeEventListener(userListener);
        }
    };
}
