/*
 * Shows the selected garage's messages to the signed-in user, newest first, each with a read flag,
 * and opens MessageDetailActivity for the tapped row. A value listener on the user record chooses
 * between the list and an opt-in panel and loads the read flags. It then attaches a fresh listener
 * on the garage record, whose messages fill messagesArray. Both lists are reversed there, so row n
 * of the list and index n of each array refer to the same message. Tapping an unread row writes
 * the read flags back under the user record. Both listeners are removed in onDestroy.
 */
package com.renralin.autoassistant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renralin.autoassistant.classes.AppUser;
import com.renralin.autoassistant.classes.Garage;
import com.renralin.autoassistant.classes.MessageAdapter;
import com.renralin.autoassistant.data.DatabaseHolder;
import com.renralin.autoassistant.data.PreferenceHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagesListActivity extends AppCompatActivity{

    RelativeLayout noComunicationLayout;
    Button activeBtn;
    ListView messagesList;

    DatabaseReference ref;
    DatabaseReference userRef;
    DatabaseReference garageRef;

    /**
     * Each inner list is one message: index 0 is sent on as the date, index 1 as "object" and
     * index 2 as the text.
     */
    private List<List<String>> messagesArray = new ArrayList<>();
    /**
     * Holds the user's read flags, one per message: in stored order after a user update, and in
     * display order after each garage update.
     */
    private List<Boolean> readArray = new ArrayList<>();
    MessageAdapter adapter;
    /**
     * userListener lives for the whole activity; garageListener is swapped out on every user
     * change, and both are detached in onDestroy.
     */
    ValueEventListener userListener, garageListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages_list);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View actionBar_v = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_layout, null);
        TextView actionBarTitle = (TextView) actionBar_v.findViewById(R.id.title_text);
        actionBarTitle.setText("COMUNICAZIONI");
        TextView backButton = (TextView) actionBar_v.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBar.setCustomView(actionBar_v);
        actionBar.setDisplayShowCustomEnabled(true);

        ref = DatabaseHolder.getDatabase().getReference();
        // The garage id comes from preferences; keepSynced keeps that garage's messages mirrored
        // in the local cache, so the list can be filled without a fresh server read.
        garageRef = ref.child("garages").child(PreferenceHelper.getGarage(MessagesListActivity.this));
        garageRef.child("messages").keepSynced(true);
        // Requires a signed-in user, because a null getCurrentUser() would throw here.
        userRef = ref.child("users").child(FirebaseAuth.getInstance().getCurrentUser().getUid());

        noComunicationLayout = (RelativeLayout)findViewById(R.id.no_comunication_layout);
        TextView policyTv = (TextView)findViewById(R.id.messages_privacy);
        policyTv.setText(Html.fromHtml("<a href=\"http://www.app-site.example/privacy.html\">Informativa sulla Privacy</a>"));
        policyTv.setLinkTextColor(getResources().getColor(R.color.colorGray));
        policyTv.setMovementMethod(LinkMovementMethod.getInstance());
        activeBtn = (Button) findViewById(R.id.active_btn);
        activeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only writes the flag, and the user listener then reacts to the change by hiding
                // the opt-in panel and loading the messages.
                userRef.child("comunications").setValue(true);
            }
        });

        messagesList = (ListView)findViewById(R.id.messages_listview);
        messagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // readArray is shown in reversed (newest first) order, so the stored order is
                // restored before the flag is set. A position in the view maps to stored index
                // size - (position + 1); with 5 messages, tapping row 0 marks index 4.
                if(!readArray.get(position)){
                    Collections.reverse(readArray);
                    readArray.set(readArray.size() - (position + 1), true);
                    userRef.child("read").setValue(readArray);
                }

                Intent intent = new Intent(MessagesListActivity.this, MessageDetailActivity.class);
                // messagesArray was reversed in the same step as readArray, so the tapped position
                // indexes it directly.
                intent.putExtra("object", messagesArray.get(position).get(1));
                intent.putExtra("date", messagesArray.get(position).get(0));
                intent.putExtra("text", messagesArray.get(position).get(2));
                startActivity(intent);
            }
        });

        adapter = new MessageAdapter(this, messagesArray, readArray);

        userListener = userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // With no user record, the screen stays exactly as the layout inflated it.
                if(!dataSnapshot.exists())
                    return;

                final AppUser user = dataSnapshot.getValue(AppUser.class);

                if(user != null){

                    // If the user has opted out, only the panel with the activate button is shown,
                    // and neither messages nor read flags are loaded.
                    if(!user.isComunications()){
                        messagesList.setVisibility(View.GONE);
                        noComunicationLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                    else{
                        messagesList.setVisibility(View.VISIBLE);
                        noComunicationLayout.setVisibility(View.GONE);
                    }

                    // Without read flags nothing is reloaded, so the list stays visible but keeps
                    // whatever it showed before.
                    if(user.getRead() == null)
                        return;

                    messagesArray.clear();
                    readArray.clear();
                    readArray.addAll(user.getRead());

                    String garage = PreferenceHelper.getGarage(MessagesListActivity.this);
                    String code = PreferenceHelper.getCode(MessagesListActivity.this);
                    // Messages are loaded only when both the code and the garage preferences are
                    // non-empty.
                    if( !code.equals(null) && !code.isEmpty() && !garage.equals(null) && !garage.isEmpty() ) {

                        // The garage listener is replaced each time the user record changes.
                        if(garageListener != null)
                            garageRef.removeEventListener(garageListener);
                        garageListener = garageRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // A missing garage record or a garage with no messages leaves the
                                // current list untouched.
                                if(!dataSnapshot.exists())
                                    return;

                                Garage g = dataSnapshot.getValue(Garage.class);

                                if(g.getMessages() == null)
                                    return;

                                messagesArray.clear();
                                messagesArray.addAll(g.getMessages());
                                Collections.reverse(messagesArray);
                                readArray.clear();
                                // The read flags are taken again from the user snapshot captured
                                // when this listener was attached. A later garage update therefore
                                // shows the read state as it was at that user change.
                                readArray.addAll(user.getRead());
                                Collections.reverse(readArray);
                                // Setting the adapter again makes the list redraw from the
                                // refilled arrays.
                                messagesList.setAdapter(adapter);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This stops callbacks from reaching views of a destroyed activity.
        userRef.removeEventListener(userListener);
        if(garageListener != null)
            garageRef.removeEventListener(garageListener);
    }
}
