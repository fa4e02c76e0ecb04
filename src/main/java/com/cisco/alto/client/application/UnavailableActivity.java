/*
 * Shows why the heard video system cannot be used and keeps that screen in step with the shared
 * client while the activity is in front. onCreate finds the views and builds two listeners without
 * registering them. onResume fills the name and status from the client's current state and then
 * registers both listeners; onPause removes them again. Each listener callback moves to the UI
 * thread before touching a view. showStatus is the one place that sets the heading, the body and
 * the launch button's visibility.
 */
package com.cisco.alto.client.application;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cisco.alto.common.Util;
import com.cisco.proximity.client.ProximityClientAdapter;
import com.cisco.proximity.client.ProximityClientConnectionAdapter;
import com.cisco.proximity.client.ProximityClientStatus;
import com.cisco.proximity.client.R;
import com.cisco.splunk.Log;

/**
 * Shown while the heard system is disabled, deactivated or a Spark room: names the system and
 * says why it cannot be used. Only for a Spark room the launch button shows, opening the other app.
 */
public class UnavailableActivity extends AltoActivity {
    private static final String LOG_TAG = "Alto " + UnavailableActivity.class.getSimpleName();

    private TextView systemText;
    private TextView headingText;
    private TextView bodyText;
    private View sparkLaunchButton;
    private ProximityClientConnectionAdapter connectionAdapter;
    private ProximityClientAdapter clientAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Util.shouldForcePortrait(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.unavailable_view);
        // The light family goes on every text view first and the proximity label is switched to
        // thin after it; in the other order the label would end up light.
        TypefaceUtil.setLightTypeFaceOnAllTextViews(this);
        TextView proximityText = (TextView)findViewById(R.id.unavailable_proximity_text);
        proximityText.setTypeface(TypefaceUtil.createThinTypeface(this));

        systemText = (TextView)findViewById(R.id.unavailable_system_text);
        headingText = (TextView)findViewById(R.id.unavailable_heading_text);
        bodyText = (TextView)findViewById(R.id.unavailable_body_text);
        sparkLaunchButton = findViewById(R.id.spark_launch_button);
        // Hidden from the start, so only a SPARK status passed to showStatus ever makes it
        // visible.
        sparkLaunchButton.setVisibility(View.GONE);
        sparkLaunchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSparkApp();
            }
        });

        // The name of a disabled or deactivated system arrives after the status change.
        connectionAdapter = new ProximityClientConnectionAdapter() {
            @Override
            public void getSystemNameOk(String address, final String systemName) {
                // The client may call back on another thread, and views may only be changed on the
                // UI thread, so the text is set inside runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        systemText.setText(systemName);
                    }
                });
            }
        };

        clientAdapter = new ProximityClientAdapter() {
            @Override
            public void serviceStatusChanged(final ProximityClientStatus status) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showStatus(status);
                    }
                });
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The name and status are read directly here because the listeners are removed in onPause,
        // so any change made while paused would never reach this screen otherwise.
        systemText.setText(getAltoClient().getPairedSystemName());
        showStatus(getAltoClient().getClientStatus());
        getAltoClient().addProximityClientConnectionListener(connectionAdapter);
        getAltoClient().addProximityClientListener(clientAdapter);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause, the reverse of onResume, so no callback reaches this
        // screen while it is paused.
        getAltoClient().removeProximityClientConnectionListener(connectionAdapter);
        getAltoClient().removeProximityClientListener(clientAdapter);
        super.onPause();
    }

    /**
     * Other statuses leave the screen as it was; AltoActivity moves away from it.
     */
    private void showStatus(ProximityClientStatus status) {
        switch (status) {
            case DISABLED:
                headingText.setText("Proximity is disabled");
                bodyText.setText("Proximity has been disabled on this video system.");
                sparkLaunchButton.setVisibility(View.GONE);
                break;
            case DEACTIVATED:
                headingText.setText("Proximity is deactivated");
                bodyText.setText("Proximity is not activated on this video system.");
                sparkLaunchButton.setVisibility(View.GONE);
                break;
            case SPARK:
                headingText.setText("This is a Spark room");
                bodyText.setText("This video system is used with the Spark app.");
                sparkLaunchButton.setVisibility(View.VISIBLE);
                break;
            // Any other status changes nothing here.
            default:
                break;
        }
        // Logged for every status, including those that left the screen unchanged.
        Log.d(LOG_TAG, "Showing status " + status.name());
    }

    /**
     * Opens the Spark app with a plain launcher intent, which names no package.
     */
    private void launchSparkApp() {
        Log.i(LOG_TAG, "Spark launch clicked");
        // A main launcher intent with no package or component set; the system chooses what opens.
        // FLAG_ACTIVITY_NEW_TASK starts it in its own task, and if nothing can handle it the
        // exception is caught and logged, leaving the screen as it was.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(LOG_TAG, "No app to launch", e);
        }
    }
}
