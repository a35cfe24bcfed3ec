/*
 * Shows the contact details of the garage whose id PreferenceHelper returns, read once from
 * "garages/<id>" in the Realtime Database. The logo is loaded from Firebase Storage at
 * "images/<id>" through Glide with FirebaseImageLoader. The phone text view also works as a button
 * that opens the dialer with whatever number it shows.
 */
package com.renralin.autoassistant;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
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

public class GarageInfoActivity extends AppCompatActivity {

    ImageView logo;
    TextView name;
    TextView address;
    TextView slogan;
    TextView phone;
    TextView hours;
    TextView email;
    TextView website;

    /**
     * Garage id from preferences; the database node and the storage image are both found under
     * this one key.
     */
    String garage;
    DatabaseReference garageRef;
    StorageReference storageRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_garage_info);

        //Action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customNav = inflater.inflate(R.layout.custom_action_bar_layout, null);
        TextView titleText = (TextView) customNav.findViewById(R.id.title_text);
        titleText.setText("INFORMAZIONI");
        TextView backButton = (TextView) customNav.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        actionBar.setCustomView(customNav);
        actionBar.setDisplayShowCustomEnabled(true);

        logo = (ImageView) findViewById(R.id.logo);
        name = (TextView) findViewById(R.id.name);
        address = (TextView) findViewById(R.id.address);
        slogan = (TextView) findViewById(R.id.slogan);
        // The view with id call_button is kept as a TextView, so its text holds the number that
        // the click handler dials.
        phone = (TextView) findViewById(R.id.call_button);
        hours = (TextView) findViewById(R.id.hours);
        email = (TextView) findViewById(R.id.email);
        website = (TextView) findViewById(R.id.website);

        garage = PreferenceHelper.getGarage(GarageInfoActivity.this);
        garageRef = DatabaseHolder.getDatabase().getReference()
                .child("garages").child(garage);

        storageRef = FirebaseStorage.getInstance().getReference().child("images")
                .child(garage);

        // ACTION_DIAL only opens the dialer with the number filled in, so no call is placed and no
        // call permission is needed. The text is read at click time, so a tap before the data
        // arrives dials the layout's text.
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + phone.getText()));
                startActivity(callIntent);
            }
        });

        // A single-value read loads the garage once; later changes to the node are not shown until
        // the screen is reopened.
        garageRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Garage info = dataSnapshot.getValue(Garage.class);
                // If the garage node is missing, every view keeps its layout text and no logo is
                // requested.
                if (info == null)
                    return;
                // The logo request starts only after the record exists, using the storage
                // reference built in onCreate.
                Glide.with(GarageInfoActivity.this).using(new FirebaseImageLoader()).load(storageRef).into(logo);
                name.setText(info.getName());
                address.setText(info.getAddress());
                slogan.setText(info.getSlogan());
                phone.setText(info.getPhone());
                hours.setText(info.getHours());
                email.setText(info.getMail());
                website.setText(info.getWebsite());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }
}
