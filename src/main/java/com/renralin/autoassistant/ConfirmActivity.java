/*
 * Completes a user's account after sign-in. It loads the user's stored profile into a form, where
 * email and code are shown read-only, and lets the user set a password, name, surname, phone and
 * an optional state. After the fields are validated, a confirmation dialog returns the
 * communications choice. The password is then changed on the signed-in account. Only if that
 * change succeeds is the edited profile written back and the app moved on to SloganActivity.
 * Pressing back sends the user to the home screen and ends the process.
 */
package com.renralin.autoassistant;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renralin.autoassistant.classes.AppUser;
import com.renralin.autoassistant.data.DatabaseHolder;
import com.renralin.autoassistant.data.PreferenceHelper;
import com.renralin.autoassistant.data.StateList;
import com.renralin.autoassistant.dialogs.CommunicationDialog;
import com.renralin.autoassistant.dialogs.MessageDialog;
import com.renralin.autoassistant.dialogs.StatePickerDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class ConfirmActivity extends AppCompatActivity implements CommunicationDialog.CommunicationListener, MessageDialog.AlertListener, StatePickerDialog.StateSelectListener {

    EditText nameText, surnameText, emailText, phoneText, stateText, passwordText, repeatText, codeText;
    Button confirmBtn;
    TextView tos;

    // Checkbox utilizzata per confermare i termini e condizioni d'uso
    CheckBox checkCondition;

    // Firebase
    FirebaseUser user;
    /**
     * Filled by the single read in onCreate and later edited and written back whole. It is null
     * until that read has returned.
     */
    AppUser appUser;
    DatabaseReference ref, userRef;

    boolean dismiss = false;

    // STATES
    int state = 0;
    String[] states = new StateList().getState();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);

        // A signed-in user is required, since its uid is used directly to build the user path.
        user = FirebaseAuth.getInstance().getCurrentUser();

        ref = DatabaseHolder.getDatabase().getReference();
        userRef = ref.child("users").child(user.getUid());

        nameText = (EditText) findViewById(R.id.confirm_name_text);
        surnameText = (EditText) findViewById(R.id.confirm_surname_text);
        emailText = (EditText) findViewById(R.id.confirm_email_text);
        emailText.setEnabled(false);
        phoneText = (EditText) findViewById(R.id.confirm_phone_text);
        stateText = (EditText) findViewById(R.id.confirm_state_text);
        passwordText = (EditText) findViewById(R.id.confirm_password_text);
        repeatText = (EditText) findViewById(R.id.confirm_repeat_text);
        codeText = (EditText) findViewById(R.id.confirm_code_text);
        codeText.setEnabled(false);
        checkCondition = (CheckBox) findViewById(R.id.confirm_check_privacy);

        // Permette di aprire un link sulla stringa terms&condition a schermo
        tos = (TextView) findViewById(R.id.confirm_tos);
        tos.setText(Html.fromHtml("Leggi i <a href=\"http://www.carhelp.example/tos.html\">termini e condizioni d'uso</a> e l'<a href=\"http://www.carhelp.example/privacy.html\">informativa sulla privacy</a>"));
        tos.setMovementMethod(LinkMovementMethod.getInstance());

        // Azione sul click nella TextView Stati
        stateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens with the current index preselected; the choice comes back
                // through getState.
                StatePickerDialog.getInstance(state).show(getSupportFragmentManager(), "STATES");
            }
        });

        // One-time read of users/<uid>. It fills the editable fields and the two disabled ones,
        // and keeps the object so that fields this form does not touch are written back unchanged.
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                appUser = dataSnapshot.getValue(AppUser.class);
                nameText.setText(appUser.getName());
                surnameText.setText(appUser.getSurname());
                phoneText.setText(appUser.getPhone());
                emailText.setText(appUser.getMail());
                codeText.setText(appUser.getCode());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // If the read is cancelled, a short message is shown and the screen closes.
                Toast.makeText(ConfirmActivity.this, "Per il momento non è possibile accedere. Ci scusiamo per il disagio.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        confirmBtn = (Button) findViewById(R.id.confirm_register_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and only the first failing one shows its message. Phone
                // and state are not required, and the password only has to be non-empty and equal
                // to the repeat field.
                if (nameText.getText().length() == 0) {
                    Toast.makeText(ConfirmActivity.this, "Inserisci il Nome per continuare.", Toast.LENGTH_SHORT).show();
                } else if (surnameText.getText().length() == 0) {
                    Toast.makeText(ConfirmActivity.this, "Inserisci il Cognome per continuare.", Toast.LENGTH_SHORT).show();
                } else if (passwordText.getText().length() == 0) {
                    Toast.makeText(ConfirmActivity.this, "Inserisci una Password per continuare.", Toast.LENGTH_SHORT).show();
                } else if (!(passwordText.getText().toString().equals(repeatText.getText().toString()))) {
                    Toast.makeText(ConfirmActivity.this, "Le due password non corrispondono!", Toast.LENGTH_SHORT).show();
                } else {
                    if (!checkCondition.isChecked()) {
                        Toast.makeText(ConfirmActivity.this, "Leggi e accetta le condizioni prima di continuare", Toast.LENGTH_SHORT).show();
                    } else {
                        // Only after all checks pass and the terms box is ticked is the user asked
                        // to confirm; the answer arrives in recieveComunication.
                        CommunicationDialog.getInstance("Conferma registrazione utente", "Vuoi confermare i dati relativi a questo account?").show(getSupportFragmentManager(), "confirm_register");
                    }
                }
            }
        });
    }

    @Override
    public void recieveComunication(boolean isChecked) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle("Attendi");
        progress.setMessage("Aggiornamento dei dati in corso...");
        progress.setCancelable(false);
        progress.show();

        // The password change runs first, and the profile is written only in the success branch. A
        // rejected password therefore leaves the stored record exactly as it was loaded.
        user.updatePassword(passwordText.getText().toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Keeps the new password in local preferences once the account has accepted
                    // it.
                    PreferenceHelper.setPassword(ConfirmActivity.this, passwordText.getText().toString());
                    appUser.setName(nameText.getText().toString());
                    appUser.setSurname(surnameText.getText().toString());
                    appUser.setPhone(phoneText.getText().toString());
                    appUser.setComunications(isChecked);
                    // The state is written only if one was picked, and it is stored one higher
                    // than the list index. For example, picking the first entry (index 0) stores
                    // 1. With an empty state field, the loaded value is kept.
                    if (stateText.getText() != null && !stateText.getText().toString().equals("")) appUser.setState(state + 1);
                    appUser.setConfirm(false);
                    // setValue replaces the whole users/<uid> node with appUser, so it writes both
                    // the edited fields and the values loaded earlier.
                    userRef.setValue(appUser);
                    progress.dismiss();
                    // finish() removes this screen, so back from SloganActivity does not return to
                    // the form.
                    Intent i = new Intent(ConfirmActivity.this, SloganActivity.class);
                    startActivity(i);
                    finish();
                } else {
                    progress.dismiss();
                    // A weak-password rejection gets its own advice; any other failure gets the
                    // generic message.
                    String message = task.getException() instanceof FirebaseAuthWeakPasswordException
                            ? "La password utilizzata è troppo debole. Per favore inserisci una password più sicura."
                            : "Per il momento non è possibile accedere. Ci scusiamo per il disagio.";
                    MessageDialog.getInstance("Errore", message).show(getSupportFragmentManager(), "alert_dialog");
                }
            }
        });
    }

    @Override
    public void onDialogDismiss(boolean connect) {
    }

    @Override
    public void getState(int state) {
        stateText.setText(states[state]);
        this.state = state;
    }

    @Override
    public void onBackPressed() {
        Intent exit = new Intent(Intent.ACTION_MAIN);
        exit.addCategory(Intent.CATEGORY_HOME);
        exit.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(exit);
        finish();
        System.exit(0);
    }
}
