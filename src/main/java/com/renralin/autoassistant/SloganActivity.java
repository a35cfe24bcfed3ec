/*
 * Shows the logo and slogan of the garage whose code is stored in preferences, then opens
 * HomeActivity. It reads all garages once, stores the key of the matching garage as the garage
 * preference, loads images/<key> from Firebase Storage into the logo with Glide, and sets the
 * slogan text. Home opens 5 seconds after the read finishes, or at once if the read is cancelled.
 */
package com.renralin.autoassistant;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.renralin.autoassistant.classes.Garage;
import com.renralin.autoassistant.data.DatabaseHolder;
import com.renralin.autoassistant.data.PreferenceHelper;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class SloganActivity extends AppCompatActivity {

    ImageView logo;
    TextView slogan;
    String code;
    StorageReference storageRef;
    DatabaseReference ref;
    DatabaseReference garageRef;
    View root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; the bar is then hidden for a
        // full-screen look.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_slogan);
        logo = findViewById(R.id.splash_logo);
        slogan = findViewById(R.id.splash_slogan);
        storageRef = FirebaseStorage.getInstance().getReference().child("images");
        code = PreferenceHelper.getCode(SloganActivity.this);
        ref = DatabaseHolder.getDatabase().getReference();
        garageRef = ref.child("garages");
        // leggo l’officina
        garageRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    Garage garage = ds.getValue(Garage.class);
                    // The loop does not stop at a match, so if more than one garage has this code,
                    // the last one's key, logo and slogan remain.
                    if (garage.getCode().equals(code)) {
                        PreferenceHelper.setGarage(SloganActivity.this,ds.getKey());
                        // Logo dell’officina
                        Glide.with(SloganActivity.this)
                                .using(new FirebaseImageLoader())
                                .load(storageRef.child(ds.getKey()))
                                .into(logo);
                        slogan.setText(garage.getSlogan());
                    }
                }
                // faccio attendere 5 secondi prima di passare all’Home.
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run(){
                        startActivity(new Intent(SloganActivity.this, HomeActivity.class));
                        finish();
                    }
                }, 5000);

            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                startActivity(new Intent(SloganActivity.this, HomeActivity.class));
                finish();
            }
        });

    }

    /**
     * Back sends the user to the launcher home screen and then ends the process with System.exit,
     * instead of returning to the previous screen.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
        System.exit(0);
    }

}
