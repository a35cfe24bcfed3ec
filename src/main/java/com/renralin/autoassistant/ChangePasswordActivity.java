/*
 * Lets a signed-in user change their password. The form is checked locally, the new password is
 * sent to Firebase Authentication, and the copy kept by PreferenceHelper is replaced only if that
 * update succeeds. A non-cancelable progress dialog is shown at the start of each save attempt and
 * dismissed on every exit path, whether a local check fails or the remote update completes.
 */
package com.renralin.autoassistant;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renralin.autoassistant.data.PreferenceHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class ChangePasswordActivity extends AppCompatActivity {

    /**
     * Current password, new password and its repetition, read as plain strings each time save is
     * tapped.
     */
    EditText actualPwd,newPwd,confirmPwd;
    Button savePwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View customView = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_layout, null);

        TextView title = (TextView) customView.findViewById(R.id.title_text);
        title.setText("Cambia password");

        final TextView backButton = (TextView) customView.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);

        actualPwd = (EditText) findViewById(R.id.actual_pwd);
        newPwd = (EditText) findViewById(R.id.new_pwd);
        confirmPwd = (EditText) findViewById(R.id.confirm_pwd);

        savePwd = (Button) findViewById(R.id.save_password);
        savePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Created on each tap and captured by the completion callback, so it can be
                // dismissed when Firebase answers asynchronously.
                final ProgressDialog progress = new ProgressDialog(ChangePasswordActivity.this);
                progress.setTitle("Attendi");
                progress.setMessage("Cambio password in corso...");
                progress.setCancelable(false);
                progress.show();
                // Checks run in a fixed order and stop at the first failure: any empty field, then
                // a current password that differs from the stored one, then a new password under 8
                // characters, then a mismatch with the confirmation.
                if (actualPwd.getText().toString().isEmpty() || newPwd.getText().toString().isEmpty() || confirmPwd.getText().toString().isEmpty()) {
                    Toast toast = Toast.makeText(ChangePasswordActivity.this,"Campi mancanti, ricontrolla tutti i campi",Toast.LENGTH_SHORT);
                    toast.show();
                    progress.dismiss();
                } else {
                    // The entered current password is compared with the locally stored value, not
                    // verified against Firebase.
                    if (!actualPwd.getText().toString().equals(PreferenceHelper.getPassword(ChangePasswordActivity.this))){
                        Toast toast = Toast.makeText(ChangePasswordActivity.this,"La password attuale non corrisponde",Toast.LENGTH_SHORT);
                        toast.show();
                        progress.dismiss();
                        return;
                    }
                    // Length is counted in chars: "abc1234" (7) is rejected, while "abc12345" (8)
                    // passes.
                    if (newPwd.getText().toString().length()<8){
                        Toast toast = Toast.makeText(ChangePasswordActivity.this,"La nuova password è troppo corta",Toast.LENGTH_SHORT);
                        toast.show();
                        progress.dismiss();
                        return;
                    }
                    if (!newPwd.getText().toString().equals(confirmPwd.getText().toString())){
                        Toast toast = Toast.makeText(ChangePasswordActivity.this,"La nuova password non corrisponde",Toast.LENGTH_SHORT);
                        toast.show();
                        progress.dismiss();
                        return;
                    }
                    // Reached only after every local check passes; the result arrives later on the
                    // completion listener.
                    FirebaseAuth.getInstance().getCurrentUser().updatePassword(newPwd.getText().toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()){
                                // Storing the new value only after a successful update keeps the
                                // local copy equal to the account password, which the
                                // current-password check above compares against next time.
                                PreferenceHelper.setPassword(ChangePasswordActivity.this,newPwd.getText().toString());
                                progress.dismiss();
                                customFinish();
                            } else {
                                progress.dismiss();
                                Toast.makeText(ChangePasswordActivity.this, "La password non è stata aggiornata, riprova più tardi", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Confirms success with a toast and closes the screen; it is called only from the success
     * branch of the update callback.
     */
    public void customFinish(){
        Toast.makeText(this,"La tua password è stata aggiornata con successo", Toast.LENGTH_SHORT).show();
        finish();
    }
}
