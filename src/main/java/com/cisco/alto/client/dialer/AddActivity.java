package com.cisco.alto.client.dialer;

import android.os.Bundle;
import android.view.View;

import com.cisco.proximity.client.R;
import com.cisco.splunk.Log;

/**
 * The dialer opened from a call to add a participant: the same screen with the add text and a
 * cross that closes it and returns to the conversation below.
 */
public class AddActivity extends DialerActivity {
    private static final String LOG_TAG = "Alto " + AddActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.add_text).setVisibility(View.VISIBLE);

        View cross = findViewById(R.id.dialpad_cross);
        cross.setVisibility(View.VISIBLE);
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "Add cancelled");
                finish();
            }
        });
    }
}
