package com.cisco.alto.client.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cisco.proximity.client.R;

/**
 * Shown when a newer build exists. The button opens UPDATE_URL in whatever app handles
 * ACTION_VIEW.
 */
public class UpdateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update);

        findViewById(R.id.download_button).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        downloadClicked();
                    }
                }
        );

        // Change title to something better and more explicit
        setTitle("Proximity update available");
    }

    private void downloadClicked() {
        Intent i = new Intent(Intent.ACTION_VIEW, UpdateManager.UPDATE_URL);
        startActivity(i);
    }

    // When pressing the back button. Do not return to the main Alto activity.
    @Override
    public void onBackPressed() {
        // true moves the whole task back even when this activity is not its root.
        moveTaskToBack(true);
    }
}
