/*
 * Edits the signed-in user's profile stored at users/<uid> in the Firebase database, including the
 * workshop ("garage") code that links the user to a garage. The user node is read once to fill the
 * form. The picker and date dialogs report back through the listener methods, which update the
 * fields and the state index. The garage code comes from the intent extra or from GarageCodeDialog
 * and is kept in dialogCode until save. Saving validates the name fields, then either writes the
 * user directly or first checks the code against the garages node. It also stores the code and
 * garage key in preferences.
 */
package com.renralin.autoassistant;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renralin.autoassistant.classes.AppUser;
import com.renralin.autoassistant.classes.Garage;
import com.renralin.autoassistant.data.DatabaseHolder;
import com.renralin.autoassistant.data.PreferenceHelper;
import com.renralin.autoassistant.data.StateList;
import com.renralin.autoassistant.dialogs.DateSelectDialog;
import com.renralin.autoassistant.dialogs.GarageCodeDialog;
import com.renralin.autoassistant.dialogs.MessageDialog;
import com.renralin.autoassistant.dialogs.StatePickerDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditUserActivity extends AppCompatActivity
        implements MessageDialog.AlertListener, GarageCodeDialog.GarageCodeListener,
        StatePickerDialog.StateSelectListener, DateSelectDialog.DateSelectListener {
    EditText editName, editSurname, editEmail, editPhone, editState, editLicense, editLicenseTime;
    TextView editCode, changePassword;
    Button saveUser;
    int state = 0;
    FirebaseAuth auth;
    DatabaseReference ref, userRef, garageRef;
    AppUser user;
    /**
     * Holds the garage code the user will save. An empty string means no garage.
     */
    String dialogCode;
    /**
     * The state list is indexed from 0, while the stored user state is 1-based, with 0 meaning
     * unset.
     */
    String[] states = new StateList().getState();
    DateFormat format;
    Date date;
    String stringDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View customView = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_layout, null);
        TextView titleText = customView.findViewById(R.id.title_text);
        titleText.setText("INFORMAZIONI");
        TextView backButton = customView.findViewById(R.id.back_button);
        backButton.setOnClickListener((v) -> {
            finish();
        });
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);

        auth = FirebaseAuth.getInstance();
        ref = DatabaseHolder.getDatabase().getReference();
        userRef = ref.child("users").child(auth.getCurrentUser().getUid());
        garageRef = ref.child("garages");
        // keepSynced keeps a local copy of the garages node current, so the lookup on save can be
        // answered from the cache.
        garageRef.keepSynced(true);

        editName = findViewById(R.id.edit_name);
        editSurname = findViewById(R.id.edit_surname);
        editEmail = findViewById(R.id.edit_email);
        editEmail.setText(auth.getCurrentUser().getEmail());
        editEmail.setEnabled(false);
        editPhone = findViewById(R.id.edit_phone);
        editState = findViewById(R.id.edit_state);
        editLicense = findViewById(R.id.edit_license);
        editLicenseTime = findViewById(R.id.edit_license_time);
        editCode = findViewById(R.id.cambia_codice_offina);
        changePassword = findViewById(R.id.change_password);
        setListenerToRootView();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // An intent value of "-" is treated the same as no code, and both become the empty
            // string.
            if (!bundle.getString("garageCode").equals("-"))
                dialogCode = bundle.getString("garageCode");
            else
                dialogCode = "";
        } else
            dialogCode = "";

        editState.setOnClickListener(view -> {
            StatePickerDialog.getInstance(state).show(getSupportFragmentManager(), "EDIT_STATE");
        });

        // With no locale given, the formatter uses the device default. stringDate starts at today
        // and seeds the license date picker.
        format = new SimpleDateFormat("dd/MM/yyyy");
        date = new Date();
        stringDate = format.format(date);

        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The user node is read once and fills the form.
                user = dataSnapshot.getValue(AppUser.class);
                editName.setText(user.getName());
                editSurname.setText(user.getSurname());
                editPhone.setText(user.getPhone());
                editLicense.setText(user.getLicense());
                editLicenseTime.setText(user.getLicenseTime());
                // A stored state of 0 leaves the field empty. A stored 3 selects index 2 and shows
                // states[2].
                if (user.getState() != 0) {
                    state = user.getState() - 1;
                    editState.setText(states[state]);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        editLicenseTime.setOnClickListener(view -> {
            DateSelectDialog.getInstance(stringDate)
                    .show(getSupportFragmentManager(), "datepicker");
        });

        saveUser = findViewById(R.id.save_user_btn);
        saveUser.setOnClickListener((v) -> {
            // Nothing to save until the profile has loaded.
            if (user == null)
                return;
            if (editName.getText().toString().equals("")) {
                Toast.makeText(EditUserActivity.this, "Il campo Nome non è valido!", Toast.LENGTH_SHORT).show();
                return;
            }

            if (editSurname.getText().toString().equals("")) {
                Toast.makeText(EditUserActivity.this, "Il campo Cognome non è valido!", Toast.LENGTH_SHORT).show();
                return;
            }

            user.setName(editName.getText().toString());
            user.setSurname(editSurname.getText().toString());
            user.setPhone(editPhone.getText().toString());
            user.setLicense(editLicense.getText().toString());
            user.setLicenseTime(editLicenseTime.getText().toString());
            // The state is copied only when one is shown, so an unpicked state keeps its loaded
            // value.
            if (!editState.getText().toString().equals("") && editState.getText() != null)
                user.setState(state + 1);

            // An unchanged code needs no lookup and the user is written straight away. This
            // includes both being empty.
            if (dialogCode.equals(user.getCode())) {
                userRef.setValue(user);
                customFinish();
            } else {
                user.setCode(dialogCode);
                // Removing the code clears both preferences, and setting read to null means the
                // written node carries no read list.
                if (user.getCode().equals("")) {
                    PreferenceHelper.setCode(EditUserActivity.this, "");
                    PreferenceHelper.setGarage(EditUserActivity.this, "");
                    user.setRead(null);
                    userRef.setValue(user);
                    customFinish();
                } else if (!user.getCode().equals("ADMIN")) {
                    garageRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // The garages are scanned in order and the first garage whose code
                            // matches decides the outcome. The return ends the scan in both the
                            // active and inactive cases.
                            for (DataSnapshot garageSnapshot : dataSnapshot.getChildren()) {
                                Garage garage = garageSnapshot.getValue(Garage.class);
                                if (garage.getCode().equals(user.getCode())) {
                                    if (garage.isActive()) {
                                        PreferenceHelper.setCode(EditUserActivity.this, user.getCode());
                                        PreferenceHelper.setGarage(EditUserActivity.this, garageSnapshot.getKey());
                                        if (garage.getMessages() != null) {
                                            // A fresh read list gets one true entry per garage
                                            // message, so 3 messages give [true, true, true]. A
                                            // garage without messages leaves the existing list
                                            // unchanged.
                                            List<Boolean> read = new ArrayList<>();
                                            for (Object ignored : garage.getMessages())
                                                read.add(true);
                                            user.setRead(read);
                                        }
                                        userRef.setValue(user);
                                        customFinish();
                                    } else {
                                        // For an inactive garage, the code and preferences are
                                        // cleared but nothing is written, and the screen stays
                                        // open behind the alert.
                                        user.setCode("");
                                        PreferenceHelper.setCode(EditUserActivity.this, "");
                                        PreferenceHelper.setGarage(EditUserActivity.this, "");
                                        MessageDialog.getInstance("Codice Officina non attivo",
                                                "Questo codice officina non è attivo.\nLa preghiamo di contattare la propria officina.")
                                                .show(getSupportFragmentManager(), "ALERT_NOT_ACTIVE");
                                    }
                                    return;
                                }
                            }
                            // When no garage matches, the in-memory code is cleared and nothing is
                            // written. dialogCode keeps the rejected value.
                            user.setCode("");
                            Toast.makeText(EditUserActivity.this, "Il codice officina non è valido!", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                } else {
                    user.setCode("");
                    Toast.makeText(EditUserActivity.this, "Il codice officina non è valido!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        editCode.setOnClickListener((v) -> {
            String garageCode;
            // The code can be changed once the profile has loaded.
            if (user == null)
                return;
            if (user.getCode().equals(""))
                garageCode = "";
            else
                garageCode = user.getCode();
            // The dialog opens with the current saved code, and its result comes back through
            // modifyGarageCode.
            GarageCodeDialog.getInstance(garageCode)
                    .show(getSupportFragmentManager(), "garage_code");
        });

        changePassword.setOnClickListener((v) ->
                startActivity(new Intent(EditUserActivity.this, ChangePasswordActivity.class)));
    }

    public void setListenerToRootView() {
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Above 400 px of height difference the keyboard is taken as open. INVISIBLE hides the
            // save button but keeps its space, so the layout does not shift.
            int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
            if (heightDiff > 400) { // if more than 400 pixels, it's probably a keyboard...
                saveUser.setVisibility(View.INVISIBLE);
            } else
                saveUser.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onDialogDismiss(boolean isDismiss) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Either reported hard-keyboard state hides the save button. The layout listener sets it
        // visible again on the next layout pass where the height difference is 400 px or less.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            saveUser.setVisibility(View.INVISIBLE);
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
            saveUser.setVisibility(View.INVISIBLE);
    }

    @Override
    public void getDate(Date d) {
        // Keeping stringDate in step with the picked date makes the next picker open at that date.
        date = d;
        stringDate = format.format(date);
        editLicenseTime.setText(stringDate);
    }

    /**
     * Shows the success toast and closes the screen, after the user node has been written.
     */
    public void customFinish() {
        Toast.makeText(EditUserActivity.this, "Il tuo utente è stato aggiornato con successo", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void getState(int position) {
        editState.setText(states[position]);
        // The zero-based position is stored, and save converts it to the 1-based stored value with
        // state + 1.
        state = position;
    }

    @Override
    public void modifyGarageCode(String code) {
        // Codes are upper-cased, so "ab12" becomes "AB12" and "admin" is caught by the "ADMIN"
        // check.
        dialogCode = code.toUpperCase();
    }
}
