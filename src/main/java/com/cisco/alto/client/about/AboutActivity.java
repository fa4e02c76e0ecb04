/*
 * Shows the about screen: it stops the proximity client when created, fills in the version and
 * support ID labels, and wires three text views to open fixed web pages in an external viewer. The
 * urlClicked flag tells onPause why the screen is going away. URLOnClickListener sets it just
 * before launching a page, onResume clears it, and onPause restarts ultrasound search only while
 * it is false. Both the cross button and the back key lead to PairingActivity.
 */
package com.cisco.alto.client.about;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cisco.alto.client.application.AltoApplication;
import com.cisco.alto.client.application.TypefaceUtil;
import com.cisco.alto.client.pairing.PairingActivity;
import com.cisco.alto.client.update.Version;
import com.cisco.alto.common.Util;
import com.cisco.proximity.client.R;
import com.cisco.splunk.Log;

/**
 * Activity with information about the app.
 */
public class AboutActivity extends Activity {

    private static final String PRIVACY_URL = "http://www.acme.example/legal/privacy.html";
    private static final String EULA_URL = "http://www.acme.example/go/eula";
    private static final String SUPPORT_URL = "http://www.acme.example/go/proximity";
    private static final String LOG_TAG = "Alto " + AboutActivity.class.getSimpleName();
    /**
     * True only between a link click and the next onResume, so onPause can tell that a web page
     * was opened on top of this screen rather than the user leaving About.
     */
    private boolean urlClicked;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stop the client while in About
        AltoApplication.getClient().stop(false);
        if (Util.shouldForcePortrait(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.about);
        TypefaceUtil.setLightTypeFaceOnAllTextViews(this);
        final TextView proximityText = (TextView)findViewById(R.id.proximity_text);
        proximityText.setTypeface(TypefaceUtil.createExtraLightTypeface(this));

        final ImageButton cross = (ImageButton)findViewById(R.id.about_cross);
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.i(LOG_TAG, "Leaving AboutActivity");
                startActivity(new Intent(getApplicationContext(), PairingActivity.class));
            }
        });

        final TextView versionLabel = (TextView)findViewById(R.id.about_version_label);
        versionLabel.setText("Version " + Version.getLocalVersion(getApplicationContext()));

        final TextView supportIdLabel = (TextView)findViewById(R.id.support_id_label);
        supportIdLabel.setText("Support ID: " + Util.getUUID(getApplicationContext()));

        findViewById(R.id.about_privacy_statement).setOnClickListener(
                new URLOnClickListener(PRIVACY_URL));
        findViewById(R.id.about_eula).setOnClickListener(
                new URLOnClickListener(EULA_URL));
        findViewById(R.id.about_support).setOnClickListener(
                new URLOnClickListener(SUPPORT_URL));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When a link was opened, search stays stopped because About is still beneath the browser.
        // Once the user comes back, onResume clears the flag, and the real exit later restarts the
        // search.
        if (!urlClicked) {
            // Resume ultrasound search when we leave About
            AltoApplication.getClient().getSystemFinder().startSearching();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        urlClicked = false;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super finishes this activity first, then the pairing screen is started explicitly rather
        // than relying on whatever was below in the back stack.
        startActivity(new Intent(getApplicationContext(), PairingActivity.class));
    }
    
    public class URLOnClickListener implements View.OnClickListener {

        private final String url;

        public URLOnClickListener(final String url) {
            this.url = url;
        }

        @Override
        public void onClick(final View v) {
            // This must be set before startActivity, because launching the page pauses this
            // activity and onPause reads the flag.
            urlClicked = true;
            Log.i(LOG_TAG, "Opening url: " + url);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }

    }
}
