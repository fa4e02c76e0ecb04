/*
 * Shows the name of the paired system beside a spinner, shrinking the text once if the first line
 * is cut off with an ellipsis. The name is set on each resume, and a one-shot layout listener
 * checks the ellipsis after the view has been laid out.
 */
package com.cisco.alto.client.pairing;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Layout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cisco.alto.client.application.AltoActivity;
import com.cisco.alto.client.application.TypefaceUtil;
import com.cisco.alto.common.Util;
import com.cisco.proximity.client.R;
import com.cisco.splunk.Log;

public class WelcomeActivity extends AltoActivity implements ViewTreeObserver.OnGlobalLayoutListener {

	private static final String LOG_TAG = "Alto " + WelcomeActivity.class.getSimpleName();
	private TextView systemName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if ( Util.shouldForcePortrait(this)) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}
		
		setContentView(R.layout.welcome);
		TypefaceUtil.setLightTypeFaceOnAllTextViews(this);
		Animation spinAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		View spinner = findViewById(R.id.pairing_spinner);
		spinner.startAnimation(spinAnimation);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setSystemName(getAltoClient().getPairedSystemName());
	}
	
	private void setSystemName(CharSequence name) {
		systemName = (TextView) findViewById(R.id.system_name);
	    systemName.setTypeface(TypefaceUtil.createExtraLightTypeface(this));
	    systemName.setText(name);
	    
	    // The check waits for a layout pass because the ellipsis count is known only once a Layout
	    // exists.
	    ViewTreeObserver vto = systemName.getViewTreeObserver();
	    vto.addOnGlobalLayoutListener(this);
	}
	
	private void checkEllipsesAndAdjustTextSize() {
		Layout layout = systemName.getLayout();
		if (layout != null) {
			// The size follows how many characters the first line hides: 5 or more gives 30dp, 1
			// to 4 gives 35dp, and 0 leaves the size as it is; for example 7 hidden gives 30dp.
			int ellipsisCount = layout.getEllipsisCount(0);
			if( ellipsisCount >= 5 ) {
				systemName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0f);
				Log.d(LOG_TAG, "EllipsisCount: " + ellipsisCount + " Setting text size to 30dp");
			} else if( ellipsisCount > 0 ) {
				systemName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35.0f);
				Log.d(LOG_TAG, "EllipsisCount: " + ellipsisCount + " Setting text size to 35dp");
			}
		}
	}
	
	@Override
	public void onGlobalLayout() {
		checkEllipsesAndAdjustTextSize();
		// Removed after the first call so the resize does not run again on later layouts,
		// including the layout the resize itself causes.
		systemName.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	}
}
