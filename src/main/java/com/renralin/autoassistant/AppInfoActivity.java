/*
 * Shows an information screen with a custom action bar whose back button closes the activity, the
 * installed app version, and three text views that each open a web page in an external viewer. All
 * setup happens once in onCreate, and the click handlers only start view intents.
 */
package com.renralin.autoassistant;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class AppInfoActivity extends AppCompatActivity {

    /**
     * Views bound in onCreate; they are kept as fields but used only there and in their own
     * listeners.
     */
    TextView version,site,conditions,privacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);

        ActionBar actionBar = getSupportActionBar();
        // Home icon and default title are hidden so the inflated custom layout is the only action
        // bar content once custom display is enabled below.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View customView = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_layout, null);

        TextView title = (TextView) customView.findViewById(R.id.title_text);
        title.setText("INFORMAZIONI");

        final TextView backButton = (TextView) customView.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);

        version = (TextView) findViewById(R.id.version);
        // Stays empty if the package lookup fails, so the label then reads just "v. " instead of
        // the activity crashing.
        String versionName = "";
        try {
             versionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version.setText("v. "+versionName);

        site = (TextView) findViewById(R.id.site_button);
        SpannableString content = new SpannableString(getString(R.string.site));
        // The span runs from index 0 to the string's length, so the whole link text is underlined.
        content.setSpan(new UnderlineSpan(), 0, getString(R.string.site).length(), 0);
        site.setText(content);
        site.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("http://app-site.example");
                // ACTION_VIEW with a web URI lets the system pick an app to open it; the terms and
                // privacy links below use the same pattern.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        conditions = (TextView) findViewById(R.id.tos_info);
        conditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("http://www.app-site.example/Tos.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        privacy = (TextView) findViewById(R.id.privacy_info);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("http://www.app-site.example/Privacy.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }
}
