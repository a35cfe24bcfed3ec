/*
 * Shows a form for one vehicle record and writes it to the Firebase Realtime Database under
 * "vehicles". When the launching intent carries "vehicle_id", the record is read once and copied
 * into the fields, and saving overwrites that same node. Without that extra, saving makes a new
 * push key, appends it to the signed-in user's "vehicles" list under "users/<uid>", and then
 * writes the vehicle under the new key. The field type is the selected index into typeArray; it is
 * shared by the load callback, the picker dialog callback getType and both save paths.
 */
package com.renralin.autoassistant;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renralin.autoassistant.classes.AppUser;
import com.renralin.autoassistant.classes.Vehicle;
import com.renralin.autoassistant.data.DatabaseHolder;
import com.renralin.autoassistant.dialogs.TypePickerDialog;
import com.renralin.autoassistant.dialogs.TypePickerDialog.TypeSelectListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity per aggiungere o modificare un veicolo.
 */
public class EditVehicleActivity extends AppCompatActivity implements TypeSelectListener {

    EditText brandText;
    EditText modelText;
    EditText plateText;
    EditText yearText;
    EditText aidNumberText;
    EditText frameText;
    EditText tiresText;
    EditText typeText;
    EditText noteField;
    TextView noteText;
    Button saveVehicleBtn;

    /**
     * Current year as four-digit text, set once in onCreate and parsed on each save as the upper
     * bound for the entered year.
     */
    String stringDate;
    Date date;
    DateFormat format;

    /**
     * Stays null in edit mode until the single read returns, or for good if the node is missing;
     * on save it holds the object that gets written.
     */
    Vehicle vehicle;

    FirebaseUser user;
    DatabaseReference ref;
    DatabaseReference vehiclesRef;
    DatabaseReference userRef;

    /**
     * The record stores only an index into this array, so the order of labels decides which label
     * an already saved type number shows.
     */
    String[] typeArray = {"Autoveicolo", "Motoveicolo", "Van/Furgone", "Camion",
            "Camper", "Altro"};
    /**
     * Starts at 0, so a new vehicle defaults to the first label unless the picker changes it.
     */
    int type = 0;
    private static final String TYPE_PICKER = "type_picker";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_vehicle);

        //Action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customNav = inflater.inflate(R.layout.custom_action_bar_layout, null);
        final TextView titleText = (TextView) customNav.findViewById(R.id.title_text);
        titleText.setText("Modifica veicolo");
        TextView backButton = (TextView) customNav.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        actionBar.setCustomView(customNav);
        actionBar.setDisplayShowCustomEnabled(true);

        user = FirebaseAuth.getInstance().getCurrentUser();
        ref = DatabaseHolder.getDatabase().getReference();
        // Needs a signed-in user, because the uid picks the user node that the new-vehicle path
        // reads and rewrites.
        userRef = ref.child("users").child(user.getUid());
        vehiclesRef = ref.child("vehicles");
        // The "yyyy" pattern turns the current date into its four-digit year for the year check.
        format = new SimpleDateFormat("yyyy");
        date = new Date();
        stringDate = format.format(date);

        typeText = (EditText) findViewById(R.id.type_text);
        brandText = (EditText) findViewById(R.id.brand_text);
        modelText = (EditText) findViewById(R.id.model_text);
        plateText = (EditText) findViewById(R.id.plate_text);
        yearText = (EditText) findViewById(R.id.year_text);
        aidNumberText = (EditText) findViewById(R.id.aid_number_text);
        frameText = (EditText) findViewById(R.id.frame_text);
        tiresText = (EditText) findViewById(R.id.tires_text);
        noteField = (EditText) findViewById(R.id.note_text);
        noteText = (TextView) findViewById(R.id.note_layout);

        // Shows the default label at once; in edit mode the load callback replaces it when data
        // arrives.
        typeText.setText(typeArray[type]);

        if (getIntent().hasExtra("vehicle_id")) {
            // A single-value read fills the form once; later remote changes to this vehicle do not
            // refresh the fields.
            vehiclesRef.child(getIntent().getStringExtra("vehicle_id")).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    vehicle = dataSnapshot.getValue(Vehicle.class);
                    // The vehicle is gone: nothing to show or save.
                    if (vehicle == null)
                        return;
                    // Copying the stored type lets the picker open on it and keeps it on save if
                    // the user never picks another.
                    type = vehicle.getType();
                    typeText.setText(typeArray[vehicle.getType()]);
                    brandText.setText(vehicle.getBrand());
                    modelText.setText(vehicle.getModel());
                    plateText.setText(vehicle.getPlate());
                    yearText.setText(vehicle.getYear());
                    aidNumberText.setText(vehicle.getAidNumber());
                    frameText.setText(vehicle.getFrame());
                    tiresText.setText(vehicle.getTires());
                    noteField.setText(vehicle.getNote());
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {
            // In new mode only the title changes; all fields keep their layout defaults.
            titleText.setText("Nuovo veicolo");
        }

        typeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current index goes to the dialog, which hands the chosen position back
                // through getType.
                TypePickerDialog.getInstance(type).show(getSupportFragmentManager(),
                        TYPE_PICKER);
            }
        });

        saveVehicleBtn = (Button) findViewById(R.id.save_vehicle_btn);
        saveVehicleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and only the first failure is shown. A 7-character plate
                // passes and a 9-character one fails, a frame of 18 characters fails, and an empty
                // year is allowed. A year of 1899, or one above stringDate, is rejected.
                if (brandText.getText().length() == 0) {
                    Toast.makeText(EditVehicleActivity.this,
                            "Inserisci la Marca per continuare.", Toast.LENGTH_SHORT).show();
                } else if (modelText.getText().length() == 0) {
                    Toast.makeText(EditVehicleActivity.this,
                            "Inserisci il Modello per continuare.", Toast.LENGTH_SHORT).show();
                } else if (plateText.getText().length() == 0
                        || plateText.getText().length() > 8) {
                    Toast.makeText(EditVehicleActivity.this,
                            "La Targa inserita non è valida!", Toast.LENGTH_SHORT).show();
                } else if (frameText.getText().length() > 17) {
                    Toast.makeText(EditVehicleActivity.this,
                            "Il telaio supera i 17 caratteri!", Toast.LENGTH_SHORT).show();
                } else if (yearText.getText().length() > 0 && (Integer.parseInt(
                        yearText.getText().toString()) < 1900 || Integer.parseInt(
                        yearText.getText().toString()) > Integer.parseInt(stringDate))) {
                    Toast.makeText(EditVehicleActivity.this,
                            "L'anno inserito non è valido.", Toast.LENGTH_SHORT).show();
                } else {

                    // The same intent extra that chose the load in onCreate chooses the update
                    // path here.
                    if (getIntent().hasExtra("vehicle_id")) {
                        // Not loaded yet (or gone): the tap is ignored.
                        if (vehicle == null)
                            return;
                        vehicle.setType(type);
                        vehicle.setBrand(brandText.getText().toString());
                        vehicle.setModel(modelText.getText().toString());
                        vehicle.setPlate(plateText.getText().toString());
                        vehicle.setYear(yearText.getText().toString());
                        vehicle.setAidNumber(aidNumberText.getText().toString());
                        vehicle.setFrame(frameText.getText().toString());
                        vehicle.setTires(tiresText.getText().toString());
                        vehicle.setNote(noteField.getText().toString());
                        // setValue replaces the whole node with the vehicle's fields, so every
                        // field is written, changed or not.
                        vehiclesRef.child(getIntent().getStringExtra("vehicle_id"))
                                .setValue(vehicle);
                        // The toast and finish run right after the write is issued, without
                        // waiting for the database to confirm it.
                        Toast.makeText(EditVehicleActivity.this, "Il veicolo è stato aggiornato " +
                                "con successo", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // push().getKey() makes a new time-ordered unique key on the client
                        // without writing anything yet.
                        final String id = vehiclesRef.push().getKey();
                        // The vehicle is built before the user read, and the callback below writes
                        // it by reading the field.
                        vehicle = new Vehicle(brandText.getText().toString(),
                                modelText.getText().toString(),
                                plateText.getText().toString(),
                                noteField.getText().toString(),
                                yearText.getText().toString(),
                                aidNumberText.getText().toString(),
                                frameText.getText().toString(),
                                tiresText.getText().toString(),
                                type);
                        // The user record is read once so the new key can be appended to its
                        // existing list of vehicle ids.
                        userRef.addListenerForSingleValueEvent(new ValueEventListener() {

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                AppUser user = dataSnapshot.getValue(AppUser.class);
                                List<String> list = new ArrayList<>();
                                // A user with no vehicles yet has no list, so an empty one is used
                                // and the new id becomes its first entry.
                                if (user.getVehicles() != null) {
                                    list = user.getVehicles();
                                }
                                list.add(id);
                                // The whole list is rewritten: a stored [a, b] becomes [a, b, id].
                                userRef.child("vehicles").setValue(list);
                                // The vehicle node is written under the same key that was just
                                // added to the user's list.
                                vehiclesRef.child(id).setValue(vehicle);
                                Toast.makeText(EditVehicleActivity.this, "Il veicolo è stato aggiunto " +
                                        "con successo", Toast.LENGTH_SHORT).show();
                                finish();
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }

                }
            }
        });

        // The note label is tinted with the primary color while its field has focus and turns gray
        // again when focus leaves.
        noteField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    noteText.setTextColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    noteText.setTextColor(getResources().getColor(R.color.colorGray));
                }
            }
        });

    }

    // Listener per tenere in considerazione l'apertura della tastiera.
    public void setListenerToRootView() {
        // Adds a layout listener that compares the height of the whole window with the height of
        // the content area. When the gap is over 350 pixels, the soft keyboard is taken as open
        // and the save button is removed from the layout. For example, 1920 - 1100 = 820 hides it,
        // while a 100 gap shows it.
        final View activityRootView = getWindow().getDecorView().findViewById(
                android.R.id.content);
        activityRootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int heightDiff = activityRootView.getRootView().getHeight() -
                                activityRootView.getHeight();
                        if (heightDiff > 350) {
                            saveVehicleBtn.setVisibility(View.GONE);
                        } else {
                            saveVehicleBtn.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both reported hard-keyboard states hide the button but keep its space in the layout; an
        // undefined state leaves visibility as it is.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            saveVehicleBtn.setVisibility(View.INVISIBLE);
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            saveVehicleBtn.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void getType(int position) {
        // Callback from TypePickerDialog. The position must be a valid index into typeArray; it is
        // kept for the next save and its label is shown.
        type = position;
        typeText.setText(typeArray[type]);
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen like the action-bar back button, and unsaved edits are dropped
        // without a prompt.
        finish();
    }

}
