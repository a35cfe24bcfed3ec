/*
 * Shows one message whose object, date and text come from string extras of the launching intent.
 * It sits under a custom action bar titled "COMUNICAZIONI" whose back label finishes the activity.
 */
package com.renralin.autoassistant;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class MessageDetailActivity extends AppCompatActivity {

    TextView object, date, text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);

        // The default icon and title are hidden, so only the custom view below shows in the action
        // bar.
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);

        View mCustomView = mInflater.inflate(R.layout.custom_action_bar_layout, null);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.title_text);
        mTitleTextView.setText("COMUNICAZIONI");
        TextView back = (TextView) mCustomView.findViewById(R.id.back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);

        object = (TextView) findViewById(R.id.object);
        date = (TextView) findViewById(R.id.date);
        text = (TextView) findViewById(R.id.message_text);

        // A missing extra yields null, which the TextView shows as empty text.
        object.setText(getIntent().getStringExtra("object"));
        date.setText(getIntent().getStringExtra("date"));
        text.setText(getIntent().getStringExtra("text"));
    }
}
