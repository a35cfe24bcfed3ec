/*
 * Shows the signed-in user's profile and offers editing, app info and logout. onCreate builds the
 * custom action bar, then keeps a live listener on users/<uid> that rewrites the three text fields
 * on every change. The edit button passes the code as it appears on screen, so it depends on the
 * listener having filled userCode. Logout runs its steps in order: detach this listener, tell Home
 * through a local broadcast, sign out, wipe the saved login, and restart at the login screen in a
 * fresh task.
 */
package com.renralin.autoassistant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renralin.autoassistant.classes.AppUser;
import com.renralin.autoassistant.data.DatabaseHolder;
import com.renralin.autoassistant.data.PreferenceHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

/**
 * Profilo dell'utente loggato: dati, modifica, informazioni sull'app e logout.
 */
public class UserInfoActivity extends AppCompatActivity {

    TextView userName, userEmail, userCode;
    Button editButton, infoButton, logoutButton;
    DatabaseReference userRef;
    /**
     * The handle returned by addValueEventListener, kept so that logout can detach this same
     * listener from userRef.
     */
    ValueEventListener userListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View customView = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_layout, null);
        TextView title = (TextView) customView.findViewById(R.id.title_text);
        title.setText("PROFILO UTENTE");
        TextView backButton = (TextView) customView.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);

        userName = (TextView) findViewById(R.id.user_name);
        userEmail = (TextView) findViewById(R.id.user_email);
        userCode = (TextView) findViewById(R.id.user_code);

        // The uid comes from the current Firebase session, so this screen expects a signed-in user
        // when it starts.
        userRef = DatabaseHolder.getDatabase().getReference()
                .child("users").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        // The profile is refreshed after every change made in the edit screen.
        userListener = userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                AppUser user = dataSnapshot.getValue(AppUser.class);
                // A missing record leaves the fields as they are, with no placeholders written.
                if (user == null)
                    return;
                // Each half falls back on its own: a null name with surname "Rossi" shows "-
                // Rossi".
                userName.setText(orDash(user.getName()) + " " + orDash(user.getSurname()));
                userEmail.setText(orDash(user.getMail()));
                userCode.setText(orDash(user.getCode()));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        editButton = (Button) findViewById(R.id.edit_user_btn);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // EditUserActivity reads "-" as no garage code.
                Intent intent = new Intent(UserInfoActivity.this, EditUserActivity.class);
                intent.putExtra("garageCode", userCode.getText().toString());
                startActivity(intent);
            }
        });

        infoButton = (Button) findViewById(R.id.app_info_btn);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(UserInfoActivity.this, AppInfoActivity.class));
            }
        });

        logoutButton = (Button) findViewById(R.id.logout_btn);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Home stops listening to the user before the account goes away.
                userRef.removeEventListener(userListener);
                LocalBroadcastManager.getInstance(UserInfoActivity.this).sendBroadcast(new Intent("REMOVE_LISTENER"));
                FirebaseAuth.getInstance().signOut();
                // Empty strings read the same as values never saved, so the next start finds no
                // login to replay.
                PreferenceHelper.setEmail(UserInfoActivity.this, "");
                PreferenceHelper.setPassword(UserInfoActivity.this, "");
                Intent intent = new Intent(UserInfoActivity.this, LoginActivity.class);
                // Clearing the task drops this screen and everything below it, so pressing back
                // from the login screen cannot return to the profile.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Null and "" both become "-", the value EditUserActivity treats as no garage code.
     */
    private String orDash(String value) {
        return value == null || value.isEmpty() ? "-" : value;
    }
}
