/*
 * Signs in automatically with the email and password saved in preferences and decides where the
 * user goes next. Without saved credentials it opens LoginActivity. Otherwise it signs in, reads
 * users/<uid>, brings the stored garage code in line with the record, and opens HomeActivity,
 * SloganActivity or ConfirmActivity. Sign-in and read errors show a MessageDialog whose dismissal
 * leads to LoginActivity, while a network error goes straight to Home. The handler field holds the
 * delayed jump to Home so that onDestroy can cancel it.
 */
package com.renralin.autoassistant;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.renralin.autoassistant.classes.AppUser;
import com.renralin.autoassistant.data.DatabaseHolder;
import com.renralin.autoassistant.data.PreferenceHelper;
import com.renralin.autoassistant.dialogs.MessageDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class SplashActivity extends AppCompatActivity implements MessageDialog.AlertListener{

    ImageView splash;
    ProgressBar progress;
    String code;
    String garage;
    private DatabaseReference userRef;
    private FirebaseAuth mAuth;
    private DatabaseReference ref;
    /**
     * Kept as a field so onDestroy can remove the pending delayed start of HomeActivity.
     */
    private final Handler handler = new Handler();
    public static final String ALERT_DIALOG = "alert_dialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setTheme(R.style.SplashTheme);
        setContentView(R.layout.activity_splash);
        // Collegamento Component
        splash = findViewById(R.id.splash);
        progress = findViewById(R.id.determinateBar);
        // Tints the spinner white while sign-in is in progress.
        progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
        progress.setVisibility(View.VISIBLE);
        mAuth = FirebaseAuth.getInstance();
        String email = PreferenceHelper.getEmail(this);
        String password = PreferenceHelper.getPassword(this);
        code = PreferenceHelper.getCode(this);
        garage = PreferenceHelper.getGarage(this);
        ref = DatabaseHolder.getDatabase().getReference();
        userRef = ref.child("users");
        // If either credential is missing, no sign-in is attempted and the user goes to
        // LoginActivity.
        if (email.length()==0 || password.length()==0) {
            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            finish();
        } else {
            mAuth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {

                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Reads this user's record once to compare its garage code with
                                // the one in preferences.
                                userRef.child(mAuth.getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // Controllo se il codice officina è cambiato
                                        AppUser user = dataSnapshot.getValue(AppUser.class);
                                        String current = user.getCode();
                                        // With no code in the record, the stored code is
                                        // overwritten with that null or empty value and the garage
                                        // key is cleared. The splash image then shows for 2500 ms
                                        // before HomeActivity opens.
                                        if (current == null || current.isEmpty()) {
                                            // l’utente ha tolto il codice officina
                                            PreferenceHelper.setCode(SplashActivity.this, current);
                                            PreferenceHelper.setGarage(SplashActivity.this, "");
                                            progress.setVisibility(View.GONE);
                                            splash.setVisibility(View.VISIBLE);
                                            // faccio attendere 2,5 secondi prima di passare all’Home.
                                            handler.postDelayed(new Runnable(){
                                                @Override
                                                public void run(){
                                                    startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                                                    finish();
                                                }
                                            }, 2500);

                                        }
                                        else {
                                            // A changed code is saved and the garage key cleared,
                                            // so SloganActivity can set it again from the new
                                            // code. Routing is the same in both branches: an
                                            // unconfirmed user goes to SloganActivity and a
                                            // confirmed one to ConfirmActivity.
                                            if (!current.equals(code)) {
                                                PreferenceHelper.setCode(SplashActivity.this, current);
                                                PreferenceHelper.setGarage(SplashActivity.this, "");
                                                if (!user.isConfirm()) {
                                                    startActivity(new Intent(SplashActivity.this, SloganActivity.class));
                                                    finish();
                                                } else {
                                                    startActivity(new Intent(SplashActivity.this, ConfirmActivity.class));
                                                    finish();
                                                }
                                            } else {
                                                if (!user.isConfirm()) {
                                                    startActivity(new Intent(SplashActivity.this, SloganActivity.class));
                                                    finish();
                                                } else {
                                                    startActivity(new Intent(SplashActivity.this, ConfirmActivity.class));
                                                    finish();
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        // The record could not be read; closing this dialog leads
                                        // to LoginActivity through onDialogDismiss.
                                        MessageDialog.getInstance("Errore", "Per il momento non è possibile accedere. Ci scusiamo per il disagio.").show(getSupportFragmentManager(), ALERT_DIALOG);
                                    }
                                });

                            } else {
                                String message;
                                try {
                                    // Rethrows so the catch clauses can pick the reaction by type:
                                    // FirebaseAuthInvalidUserException means no usable account for
                                    // that email, and FirebaseAuthInvalidCredentialsException
                                    // means a wrong password.
                                    throw task.getException();
                                } catch (FirebaseAuthInvalidUserException e) {
                                    message = "Indirizzo email non valido. Controlla se la mail è corretta oppure registrati";
                                    MessageDialog.getInstance("Errore", message).show(getSupportFragmentManager(), ALERT_DIALOG);
                                } catch(FirebaseAuthInvalidCredentialsException e) {
                                    message = "La password inserita non è corretta!";
                                    MessageDialog.getInstance("Errore", message).show(getSupportFragmentManager(), ALERT_DIALOG);
                                } catch(FirebaseNetworkException e) {
                                    // catch network error
                                    startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                                    finish();
                                } catch( Exception e) {
                                    message = "Per il momento non è possibile accedere. Ci scusiamo per il disagio.";
                                    MessageDialog.getInstance("Errore", message).show(getSupportFragmentManager(), ALERT_DIALOG);
                                }

                            }
                        }
                    }).addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // The complete listener above also runs on failure and handles it; this
                    // listener only reads the message.
                    e.getMessage();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending delayed Runnable so HomeActivity is not started after this activity
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDialogDismiss(boolean dismiss) {
        // Every MessageDialog here reports a failure, so any dismissal, whatever the flag, sends
        // the user to LoginActivity.
        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
        finish();
    }
}
