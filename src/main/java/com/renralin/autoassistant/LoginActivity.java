/*
 * Signs a user in with email and password through Firebase Authentication, then reads their record
 * under users to register this device's messaging token and choose the next screen. On success the
 * email and password are stored in preferences. The token is taken from preferences or, when none
 * is stored, fetched from FirebaseInstanceId and stored. deleteDeviceToken and saveDeviceToken
 * each read the whole users node to move the token onto the current user. The route depends on the
 * garage code and the user's confirm flag. The screen also links to registration and sends
 * password-reset emails through ChangePasswordDialog.
 */
package com.renralin.autoassistant;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.renralin.autoassistant.classes.AppUser;
import com.renralin.autoassistant.data.DatabaseHolder;
import com.renralin.autoassistant.data.PreferenceHelper;
import com.renralin.autoassistant.dialogs.ChangePasswordDialog;
import com.renralin.autoassistant.dialogs.MessageDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends AppCompatActivity implements ChangePasswordDialog.PasswordResetListener, MessageDialog.AlertListener {

    EditText emailText, passwordText;
    private FirebaseAuth mAuth;
    Button loginBtn, registerBtn, lostPswBtn;
    DatabaseReference ref, userRef;
    AppUser appUser;
    /**
     * The garage code saved at the previous login; it is compared with the code from the server
     * after sign-in.
     */
    String code;
    public static final String ALERT_DIALOG = "alert_dialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setTitle("");

        mAuth = FirebaseAuth.getInstance();

        ref = DatabaseHolder.getDatabase().getReference();
        userRef = ref.child("users");
        userRef.keepSynced(true);

        // Read once in onCreate, so it reflects preferences as they were when the screen opened.
        code = PreferenceHelper.getCode(LoginActivity.this);

        //Riferimento nella UI dei valori: Email, Password, bottone di Login
        //bottoni per otrte alla schermata di registrazione o per recuperare la password
        emailText = (EditText)findViewById(R.id.email_text);
        passwordText = (EditText)findViewById(R.id.password_text);
        loginBtn = (Button)findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops before any network call when either field is empty.
                if(emailText.getText().length() == 0 || passwordText.getText().length() == 0) {
                    Toast.makeText(LoginActivity.this, "Email o password non inserite", Toast.LENGTH_SHORT).show();
                    return;
                }

                final ProgressDialog progress = new ProgressDialog(LoginActivity.this);
                progress.setTitle("Login");
                progress.setMessage("Stai effettuando l'accesso...");
                // The non-cancelable progress dialog blocks input until the completion callback
                // dismisses it, whatever the outcome.
                progress.setCancelable(false);
                progress.show();

                // The completion listener is scoped to this activity, so it is removed when the
                // activity stops.
                mAuth.signInWithEmailAndPassword(emailText.getText().toString(), passwordText.getText().toString()).addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        progress.dismiss();
                        if(task.isSuccessful()) {
                            PreferenceHelper.setEmail(LoginActivity.this, emailText.getText().toString());
                            PreferenceHelper.setPassword(LoginActivity.this, passwordText.getText().toString());
                            // A single read of the signed-in user's own record drives token
                            // handling and routing.
                            userRef.child(mAuth.getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    AppUser user = dataSnapshot.getValue(AppUser.class);
                                    String deviceToken;
                                    if(!PreferenceHelper.getDevice(LoginActivity.this).equals(""))
                                        deviceToken = PreferenceHelper.getDevice(LoginActivity.this);
                                    else {
                                        deviceToken = FirebaseInstanceId.getInstance().getToken();
                                        PreferenceHelper.setDevice(LoginActivity.this, deviceToken);
                                    }
                                    // The local user object's device list is set to hold only this
                                    // token.
                                    List<String> devices = new ArrayList<String>();
                                    devices.add(deviceToken);
                                    user.setDevices(devices);
                                    // Each call starts its own asynchronous read of the whole
                                    // users node: one strips the token from other users, the other
                                    // moves it onto the current user.
                                    deleteDeviceToken(mAuth.getCurrentUser().getUid(), deviceToken);
                                    saveDeviceToken();

                                    String code = user.getCode();

                                    // Without a garage code, the stored code is overwritten with
                                    // this null or empty value, the garage id is cleared, and the
                                    // user goes to HomeActivity.
                                    if(code == null || code.isEmpty()) {
                                        PreferenceHelper.setCode(LoginActivity.this, code);
                                        PreferenceHelper.setGarage(LoginActivity.this, "");
                                        Intent i = new Intent(LoginActivity.this, HomeActivity.class);
                                        startActivity(i);
                                        finish();

                                    } else {
                                        // A code that differs from the one stored earlier replaces
                                        // it and clears the garage id. Both branches then route
                                        // the same way: confirm false goes to SloganActivity, true
                                        // to ConfirmActivity.
                                        if(!code.equals(LoginActivity.this.code)) {
                                            PreferenceHelper.setCode(LoginActivity.this, code);
                                            PreferenceHelper.setGarage(LoginActivity.this, "");
                                            if(!user.isConfirm()) {
                                                Intent i = new Intent(LoginActivity.this, SloganActivity.class);
                                                startActivity(i);
                                                finish();
                                            }
                                            else {
                                                Intent i = new Intent(LoginActivity.this, ConfirmActivity.class);
                                                startActivity(i);
                                                finish();
                                            }
                                        } else {
                                            if(!user.isConfirm()) {
                                                Intent i = new Intent(LoginActivity.this, SloganActivity.class);
                                                startActivity(i);
                                                finish();
                                            }
                                            else {
                                                Intent i = new Intent(LoginActivity.this, ConfirmActivity.class);
                                                startActivity(i);
                                                finish();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    // A cancelled read leaves the user on the login screen with
                                    // the generic error.
                                    MessageDialog.getInstance("Errore", "Per il momento non è possibile accedere. Ci scusiamo per il disagio.").show(getSupportFragmentManager(), ALERT_DIALOG);
                                }
                            });
                        } else {

                            //da vedere se è meglio togliere tutte le exception e tenere solo quella generica (Exception e)
                            String title = "Errore";
                            String msg = "Per il momento non è possibile accedere. Ci scusiamo per il disagio.";

                            // Rethrowing the task's exception lets the catch blocks pick a message
                            // by type. Any other type keeps the generic message, and the title is
                            // always "Errore".
                            try {
                                throw task.getException();
                            }
                            catch(FirebaseAuthInvalidUserException e) {
                                msg = "Indirizzo email non valido. Controlla se la mail è corretta oppure registrati";
                            }
                            catch(FirebaseAuthInvalidCredentialsException e) {
                                msg = "La password inserita non è corretta!";
                            }
                            catch(FirebaseNetworkException e) {
                                msg = "Problemi di rete. Controlla la tua connessione prima di effettuare il login";
                            }
                            catch (Exception e) {
                            }

                            MessageDialog.getInstance(title, msg).show(getSupportFragmentManager(), ALERT_DIALOG);
                        }
                    }
                });

            }
        });

        // Opens the registration screen on top of this one.
        registerBtn = (Button)findViewById(R.id.register_btn);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(i);
            }
        });

        lostPswBtn = (Button)findViewById(R.id.lost_psw_btn);
        lostPswBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog hands the entered address back through getEmail.
                ChangePasswordDialog.getInstance().show(getSupportFragmentManager(), "change_password");
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Shows the home screen and moves this task to the back without finishing the activity.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
        moveTaskToBack(true);
    }

    @Override
    public void getEmail(String email) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle("Invio");
        progress.setMessage("Stiamo inviando la mail...");
        progress.setCancelable(false);
        progress.show();
        mAuth.sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                progress.dismiss();
                if(task.isSuccessful())
                    Toast.makeText(LoginActivity.this, "La mail è stata inviata, controlla la tua posta.", Toast.LENGTH_LONG).show();
                else {
                    String title;
                    String msg = "Per il momento non è possibile accedere. Ci scusiamo per il disagio.";

                    try {
                        throw task.getException();
                    }
                    catch(FirebaseAuthInvalidUserException e) {
                        msg = "Indirizzo email non valido!";
                    }
                    catch(FirebaseNetworkException e) {
                        msg = "Problemi di rete. Controlla la tua connessione.";
                    }
                    catch (Exception e) {

                    }
                    title = "Errore";
                    MessageDialog.getInstance(title, msg).show(getSupportFragmentManager(), ALERT_DIALOG);
                }

            }
        });

    }

    @Override
    public void onDialogDismiss(boolean result) {

    }

    /**
     * Reads every user, skips user_id, and removes the token from any other user's devices,
     * writing that whole record back. For example, with token T, current user A and user B holding
     * [T, U], B becomes [U] and A is left as it is.
     */
    public void deleteDeviceToken(final String user_id, final String token) {
        final DatabaseReference deviceRef = DatabaseHolder.getDatabase().getReference().child("users");
        deviceRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot device: dataSnapshot.getChildren()) {
                    if(!device.getKey().equals(user_id)) {
                        AppUser deviceUser = device.getValue(AppUser.class);
                        List<String> items = deviceUser.getDevices();
                        if(items != null && items.contains(token)) {
                            items.remove(token);
                            deviceUser.setDevices(items);
                            deviceRef.child(device.getKey()).setValue(deviceUser);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Resolves the token the same way as login, then makes it belong to the current user only. The
     * loop removes it from every user, the current one included, and captures the current user's
     * record into appUser. The token is then appended once. For example, current devices [T, X]
     * become [X] in the loop, then [X, T].
     */
    public void saveDeviceToken() {
        String deviceToken;
        if(!PreferenceHelper.getDevice(LoginActivity.this).equals(""))
            deviceToken = PreferenceHelper.getDevice(LoginActivity.this);
        else {
            deviceToken = FirebaseInstanceId.getInstance().getToken();
            PreferenceHelper.setDevice(LoginActivity.this, deviceToken);
        }

        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference ref = DatabaseHolder.getDatabase().getReference();
        final DatabaseReference deviceRef = ref.child("users");
        final String token = deviceToken;

        deviceRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot device: dataSnapshot.getChildren()) {
                        AppUser deviceUser = device.getValue(AppUser.class);
                        List<String> items = deviceUser.getDevices();
                        if (items != null && items.contains(token)) {
                            items.remove(token);
                            deviceUser.setDevices(items);
                            deviceRef.child(device.getKey()).setValue(deviceUser);
                        }

                        // appUser is only assigned when the current user's id appears among the
                        // children.
                        if (firebaseUser != null && device.getKey().equals(firebaseUser.getUid())) {
                            appUser = deviceUser;
                        }

                }

                // With no signed-in user or no matching record, nothing is appended.
                if (firebaseUser != null && appUser != null) {
                        List<String> items = new ArrayList<>();
                        if(appUser.getDevices() != null)
                            items.addAll(appUser.getDevices());
                        items.add(token);
                        appUser.setDevices(items);
                        deviceRef.child(firebaseUser.getUid()).setValue(appUser);
                    }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
