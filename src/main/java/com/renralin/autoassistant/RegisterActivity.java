/*
 * Registers a new account: it checks the form fields in order, waits for the user's answer in the
 * CommunicationDialog, creates a Firebase Auth user, and then writes an AppUser record under
 * users/<uid>. recieveComunication drives the rest of the flow. It reuses or fetches the device
 * token and clears that token from other user records through deleteDeviceToken. If a garage code
 * was typed, it looks the code up among all garages. A matching active garage sends the user to
 * SloganActivity, while an inactive or unknown code saves the user with an empty code and shows an
 * alert. The dismiss field lets onDialogDismiss tell those alerts apart from the auth error alert.
 */
package com.renralin.autoassistant;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renralin.autoassistant.data.PreferenceHelper;
import com.renralin.autoassistant.data.DatabaseHolder;
import com.renralin.autoassistant.data.StateList;
import com.renralin.autoassistant.classes.AppUser;
import com.renralin.autoassistant.classes.Garage;
import com.renralin.autoassistant.dialogs.CommunicationDialog;
import com.renralin.autoassistant.dialogs.MessageDialog;
import com.renralin.autoassistant.dialogs.StatePickerDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives three dialog callbacks: recieveComunication after the confirmation dialog,
 * onDialogDismiss after a MessageDialog closes, and getState after a state is picked.
 */
public class RegisterActivity extends AppCompatActivity implements CommunicationDialog.CommunicationListener, MessageDialog.AlertListener, StatePickerDialog.StateSelectListener {
    EditText nameText;
    EditText surnameText;
    EditText emailText;
    EditText phoneText;
    EditText stateText;
    EditText passwordText;
    EditText repeatText;
    EditText codeText;
    CheckBox checkCondition;
    Button registerBtn;
    TextView tos;
    TextView privacy;
    DatabaseReference dbRef;
    DatabaseReference garagesRef;
    FirebaseAuth mAuth;
    AppUser loggedUser;
    /**
     * Tag of the dialog that shows Firebase Auth errors; dismiss stays false for it, so closing it
     * keeps the form open for another try.
     */
    private static final String ALERT_DIALOG = "alert_dialog";

    /**
     * Names shown by the state picker; getState uses the picker position as an index into this
     * array.
     */
    String[] states = new StateList().getState();
    /**
     * Set to true just before the code-not-active or code-not-valid alert is shown, so
     * onDialogDismiss moves on to HomeActivity only after those alerts.
     */
    boolean dismiss = false;
    /**
     * Size of the matched garage's message list, used to build the read flags. It keeps its
     * previous value (0 at first) when the garage has no message list.
     */
    int messagesNumber;
    String garageKey;
    String code;
    /**
     * Zero-based index of the chosen state. It is passed back to the picker so the picker opens on
     * the last choice, and it is saved as state+1.
     */
    int state = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // creo la view che funziona da layout
        View customNavView = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_layout, null);
        TextView title = customNavView.findViewById(R.id.title_text);
        title.setText("REGISTRAZIONE");
        TextView back = customNavView.findViewById(R.id.back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back closes the form, and nothing typed is saved.
                finish();
            }
        });
        // Imposto la custom view
        actionBar.setCustomView(customNavView);
        actionBar.setDisplayShowCustomEnabled(true);
        mAuth = FirebaseAuth.getInstance();
        dbRef = DatabaseHolder.getDatabase().getReference();
        garagesRef = dbRef.child("garages");
        nameText = findViewById(R.id.name_text);
        surnameText = findViewById(R.id.surname_text);
        emailText = findViewById(R.id.email_text);
        phoneText = findViewById(R.id.phone_text);
        stateText = findViewById(R.id.state_text);
        passwordText = findViewById(R.id.password_text);
        repeatText = findViewById(R.id.repeat_text);
        codeText = findViewById(R.id.code_text);
        checkCondition = findViewById(R.id.check_privacy);
        // Testi cliccabili
        tos = findViewById(R.id.tos);
        // fromHtml turns the anchor tags into link spans, and the LinkMovementMethod set next is
        // what makes them open on tap.
        tos.setText(Html.fromHtml("Proseguendo accetti i <a href=\"http://www.legal-pages.example/tos.html\">termini e condizioni d’uso </a>e l’<a href=\"http://www.legal-pages.example/privacy.html\">informativa sulla privacy</a>"));
        tos.setMovementMethod(LinkMovementMethod.getInstance());
        stateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the current index, and its choice returns through getState.
                StatePickerDialog.getInstance(state).show(getSupportFragmentManager(), "STATES");
            }
        });
        registerBtn = findViewById(R.id.register_btn);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and only the first failure shows a toast; for example, an
                // empty name with a bad email reports only the name. Phone and state are optional.
                if (nameText.getText().length()==0) {
                    Toast.makeText(RegisterActivity.this, "Inserisci il Nome per continuare.", Toast.LENGTH_SHORT).show();
                } else if (surnameText.getText().length()==0) {
                    Toast.makeText(RegisterActivity.this, "Inserisci il Cognome per continuare.", Toast.LENGTH_SHORT).show();
                } else if (emailText.getText().length()==0 || !isEmailValid(emailText.getText())) {
                    Toast.makeText(RegisterActivity.this, "Inserisci un’email valida per continuare, togliendo eventuali spazi bianchi alla fine dell’indirizzo email", Toast.LENGTH_LONG).show();
                } else if (passwordText.getText().length()==0) {
                    Toast.makeText(RegisterActivity.this, "Inserisci una Password per continuare.", Toast.LENGTH_SHORT).show();
                } else if (!passwordText.getText().toString().equals(repeatText.getText().toString())) {
                    Toast.makeText(RegisterActivity.this, "Le due password non corrispondono!", Toast.LENGTH_SHORT).show();
                }
                else if (codeText.getText().toString().equals("ADMIN")) {
                    Toast.makeText(RegisterActivity.this, "Il codice officina non è valido!", Toast.LENGTH_SHORT).show();
                }
                else {
                    checkCondition.setChecked(true);
                    if (!checkCondition.isChecked()) {
                        Toast.makeText(RegisterActivity.this, "Leggi e accetta le condizioni prima di continuare", Toast.LENGTH_SHORT).show();
                    } else {
                        // No account is created yet; the user's answer arrives as result in
                        // recieveComunication.
                        CommunicationDialog.getInstance().show(getSupportFragmentManager(), "confirm_register");
                    }
                }

            }
        });
    }

    /**
     * Requires the whole sequence to match the platform email pattern, not just a part of it.
     */
    boolean isEmailValid(CharSequence email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The account is created whatever result is; result is only stored in AppUser as its last
     * constructor argument, next to the "USER" role. The progress dialog cannot be cancelled, and
     * every branch below dismisses it.
     */
    @Override
    public void recieveComunication(final boolean result) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle("Attendi");
        progress.setMessage("Registrazione in corso...");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();
        // creazione dell'utente su Firebase Auth
        String email = emailText.getText().toString();
        String password = passwordText.getText().toString();
        // Asynchronous. The listener is scoped to this activity, so Firebase removes it if the
        // activity stops before the task completes.
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {

                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // A successful createUserWithEmailAndPassword also signs the new user
                            // in, so getCurrentUser returns that account.
                            final FirebaseUser user = mAuth.getCurrentUser();
                            final AppUser appUser = new AppUser(nameText.getText().toString(), surnameText.getText().toString(),
                                    phoneText.getText().toString(), codeText.getText().toString(), "USER", result);
                            appUser.setMail(emailText.getText().toString());
                            // The state is stored only if one was picked, as position+1; for
                            // example, the first entry (position 0) is stored as 1.
                            if (stateText.getText()!=null && !stateText.getText().toString().equals(""))
                                appUser.setState(state+1);
                            // salvo    l'email e la password nelle sharedPreferences per il login automatico.
                            PreferenceHelper.setEmail(RegisterActivity.this, emailText.getText().toString());
                            // SplashActivity reads these same two values at start-up and sends the
                            // user to LoginActivity when either one is empty.
                            PreferenceHelper.setPassword(RegisterActivity.this, passwordText.getText().toString());

                            // Gestisco il Token e il Codice officina
                            String token;
                            // A token cached in preferences is reused; otherwise it is fetched
                            // from FirebaseInstanceId and cached for next time.
                            if(!PreferenceHelper.getDevice(RegisterActivity.this).equals("")) {
                                token = PreferenceHelper.getDevice(RegisterActivity.this);
                            } else {
                                token = FirebaseInstanceId.getInstance().getToken();
                                PreferenceHelper.setDevice(RegisterActivity.this, token);
                            }
                            // The new record lists only this device.
                            List<String> tokens = new ArrayList<String>();
                            tokens.add(token);
                            appUser.setDevices(tokens);
                            // Runs at the same time as the save below: it removes this token from
                            // every other user's record so the device is listed under this account
                            // alone.
                            deleteDeviceToken(user.getUid(), token);
                            // With no garage code there is nothing to look up, so the user is
                            // saved and sent straight to HomeActivity.
                            if (codeText.getText().toString().equals("") || codeText.getText().toString().equals(null)) {
                                saveWithoutGarageAndGoHome(user, appUser, progress);
                            } else {
                                // Controllo il codice officina
                                garagesRef.addListenerForSingleValueEvent(new ValueEventListener() {

                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                            Garage garage = ds.getValue(Garage.class);
                                            // Exact, case-sensitive match; the return statements
                                            // stop at the first matching garage.
                                            if (garage.getCode().equals(codeText.getText().toString())) {
                                                // An inactive garage still lets the account be
                                                // saved, but with an empty code and cleared
                                                // preferences; the alert's dismissal then leads to
                                                // HomeActivity.
                                                if (!garage.isActive()) {
                                                    // se il code officina è corretto, ma l’officina non è ancora attiva, permetto all’utente di proseguire, ma mostro un messaggio
                                                    PreferenceHelper.setCode(RegisterActivity.this, "");
                                                    PreferenceHelper.setGarage(RegisterActivity.this, "");
                                                    appUser.setCode("");
                                                    dbRef.child("users").child(user.getUid()).setValue(appUser);
                                                    progress.dismiss();
                                                    dismiss = true;
                                                    MessageDialog.getInstance("Codice Officina non attivo", "Questo codice officina non è attivo.\nLa preghiamo di contattare la propria officina.").show(getSupportFragmentManager(), "ALERT_NOT_ACTIVE");
                                                    return;
                                                }
                                                // Builds one true flag per garage message, so
                                                // existing messages count as already read; for
                                                // example, 3 messages give [true, true, true].
                                                if(garage.getMessages()!=null)
                                                    messagesNumber = garage.getMessages().size();
                                                // The code and the garage key are stored in
                                                // preferences; SloganActivity reads the code to find
                                                // the logo and the slogan.
                                                PreferenceHelper.setCode(RegisterActivity.this, codeText.getText().toString());
                                                PreferenceHelper.setGarage(RegisterActivity.this, ds.getKey());
                                                List<Boolean> reads = new ArrayList<Boolean>();
                                                for (int i=0; i<messagesNumber; i++)
                                                    reads.add(true);
                                                appUser.setRead(reads);
                                                dbRef.child("users").child(user.getUid()).setValue(appUser);
                                                progress.dismiss();
                                                // A matched active garage goes to SloganActivity,
                                                // and customFinish closes this screen with a success
                                                // toast.
                                                startActivity(new Intent(RegisterActivity.this, SloganActivity.class));
                                                customFinish();
                                                return;

                                            }
                                        }
                                        // se il code officina è errato permetto all’utente di proseguire, ma mostro un messaggio
                                        PreferenceHelper.setCode(RegisterActivity.this, "");
                                        PreferenceHelper.setGarage(RegisterActivity.this, "");
                                        appUser.setCode("");
                                        dbRef.child("users").child(user.getUid()).setValue(appUser);
                                        progress.dismiss();
                                        // Closing the alert below goes through onDialogDismiss,
                                        // which sees this flag and opens HomeActivity.
                                        dismiss = true;
                                        MessageDialog.getInstance("Codice Officina non valido", "L'account è stato creato con successo ma il codice officina inserito non è corretto.\nPuò reinserire il codice corretto nella sezione \"Profilo Utente\"").show(getSupportFragmentManager(), "ALERT_NOT_VALID");
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        // senza la lettura delle officine salvo l'utente senza codice officina
                                        saveWithoutGarageAndGoHome(user, appUser, progress);
                                    }
                                });
                            }

                        } else {
                            String message="Per il momento non è possibile accedere. Ci scusiamo per il disagio.";
                            try {
                                // Rethrows the task's exception so the catch clauses can choose
                                // the message by type. FirebaseAuthWeakPasswordException extends
                                // FirebaseAuthInvalidCredentialsException, so it has to be caught
                                // first.
                                throw task.getException();
                            } catch( FirebaseAuthUserCollisionException e ) {
                                message="La mail inserita è già stata utilizzata. Per favore, inserisci un'altra e-mail.";
                            } catch( FirebaseAuthWeakPasswordException e ) {
                                // catch weak password case
                                message="La password utilizzata è troppo debole. Per favore inserisci una password più sicura.";
                            } catch( FirebaseAuthInvalidCredentialsException e ) {
                                // catch email pattern case
                                message="Indirizzo email non valido. Ricontrolla l'e-mail che hai inserito.";
                            } catch( FirebaseNetworkException e) {
                                // catch network error
                                message="Problemi di rete. Controlla la tua connessione prima di registrare un nuovo utente";
                            } catch( Exception e) {
                                message="Per il momento non è possibile accedere. Ci scusiamo per il disagio.";
                            }
                            progress.dismiss();
                            // dismiss is still false, so closing this dialog keeps the user on the
                            // form.
                            MessageDialog.getInstance("Errore", message).show(getSupportFragmentManager(), ALERT_DIALOG);
                        }
                    }
                });
    }

    /** Saves the new user with no garage code and goes on to Home. */
    private void saveWithoutGarageAndGoHome(FirebaseUser user, AppUser appUser, ProgressDialog progress) {
        // Clears any stored code and garage key so that a code left from a previous account does
        // not carry over.
        PreferenceHelper.setCode(RegisterActivity.this, "");
        PreferenceHelper.setGarage(RegisterActivity.this, "");
        appUser.setCode("");
        dbRef.child("users").child(user.getUid()).setValue(appUser);
        progress.dismiss();
        startActivity(new Intent(RegisterActivity.this, HomeActivity.class));
        customFinish();
    }

    /**
     * Used by the paths that leave without an alert: it shows the success toast and closes the
     * form.
     */
    public void customFinish() {
        Toast.makeText(this, "La registrazione è stata eseguita con successo", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onDialogDismiss(boolean dismiss) {
        // The parameter is ignored; only the field decides. It is reset before navigating so a
        // later dialog does not repeat the jump.
        if (this.dismiss) {
            this.dismiss = false;
            startActivity(new Intent(RegisterActivity.this, HomeActivity.class));
            finish();
        }
    }

    @Override
    public void getState(int position) {
        // position must be a valid index into states; the index is kept so the record can store it
        // as position+1.
        stateText.setText(states[position]);
        state = position;
    }

    /**
     * Reads every user record once. For each user other than user_id whose device list contains
     * token, it removes one occurrence and rewrites that whole record. A cancelled read changes
     * nothing.
     */
    public void deleteDeviceToken(final String user_id, final String token) {
        final DatabaseReference deviceRef = DatabaseHolder.getDatabase().getReference().child("users");
        deviceRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    // Skips the new user's own record, which keeps the token.
                    if (!ds.getKey().equals(user_id)) {
                        AppUser user = ds.getValue(AppUser.class);
                        List<String> tokens = user.getDevices();
                        if (tokens != null && tokens.contains(token)) {
                            tokens.remove(token);
                            user.setDevices(tokens);
                            deviceRef.child(ds.getKey()).setValue(user);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
