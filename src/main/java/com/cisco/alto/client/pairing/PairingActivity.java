/*
 * Entry screen that waits for a nearby video system to be found by ultrasound. On a device model
 * it rejects, it only shows a blocking dialog that finishes the activity. Otherwise the system
 * search runs only after the EULA is accepted, which is recorded by the existence of a private
 * file; until then each resume stops the search and shows a dialog. A connection adapter,
 * registered on resume or on acceptance and removed on pause, updates the status text on the UI
 * thread.
 */
package com.cisco.alto.client.pairing;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.cisco.alto.client.about.AboutActivity;
import com.cisco.alto.client.application.AltoActivity;
import com.cisco.alto.client.application.TypefaceUtil;
import com.cisco.alto.common.Util;
import com.cisco.proximity.client.ProximityClientConnectionAdapter;
import com.cisco.proximity.client.R;
import com.cisco.splunk.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class PairingActivity extends AltoActivity {
	private static final String LOG_TAG = "Alto " + PairingActivity.class.getSimpleName();
	private static final String EULA_FILE = "eula_file";
	private ProximityClientConnectionAdapter proximityClientConnectionAdapter;
	private TextView infoTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// When this is false, no layout is set and the adapter and text view stay null; onResume
		// skips its work on the same check.
		if(isSupportedDevice()) {
			if ( Util.shouldForcePortrait(this)) {
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			}
			
			Log.i(getClass().getName(), "Activity created");
			
			setContentView(R.layout.pairing);
			TypefaceUtil.setLightTypeFaceOnAllTextViews(this);
			TextView proximityText = (TextView) findViewById(R.id.pairing_proximity_text);
			proximityText.setTypeface(TypefaceUtil.createThinTypeface(this));
			Animation spinAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
			View spinner = findViewById(R.id.pairing_spinner);
			spinner.startAnimation(spinAnimation);
			
			final Button aboutButton = (Button) findViewById(R.id.pairing_about_button);
			infoTextView = (TextView) findViewById(R.id.pairing_info_text);
			
			aboutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startAboutActivity();
				}
			});
			
			// Every callback posts to the UI thread with runOnUiThread, so the text view is
			// touched only there, whichever thread delivers the event.
			proximityClientConnectionAdapter = new ProximityClientConnectionAdapter() {
				@Override
				public void systemDetected(final String address) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							infoTextView.setText("System found, connecting...");
						}
					});
				}
				@Override
				public void getSystemNameRetrying(final String address) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							infoTextView.setText("System found, reconnecting...");
						}
					});
				}
				@Override
				public void getSystemNameFailed(final String address) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							infoTextView.setText("Searching for video systems...");
						}
					});
				}
				@Override
				public void recorderNotInitialized() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							infoTextView.setText("Listening to microphone failed...");
							// A recorder that cannot start means the microphone cannot be used, so
							// the same exit dialog as for a rejected model is shown.
							unsupportedDeviceDialog();
						}
					});
				}
			};
			
			// Stops the search here already, before onResume shows the EULA dialog.
			if (!isEulaAccepted()) {
				getAltoClient().getSystemFinder().stopSearching();
			}

		}else {
			unsupportedDeviceDialog();
		}
	}
	
	private boolean isSupportedDevice() {
		// Compared in lowercase, so the model name matches regardless of case.
		if(Build.MODEL.toLowerCase().equals("htc one x")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Not cancelable, so the only way out is Exit, which finishes the activity.
	 */
	private void unsupportedDeviceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Build.MODEL + " is not supported");
		builder.setMessage("Device not supported. The microphone on your device is not able to detect ultrasound.")
		.setPositiveButton("Exit",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}
				)
        .setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		getAltoApplication().notifyOfSoftwareUpdateIfNeeded();

		if(isSupportedDevice() ) {
			
			printSysInfo();
			
			// The client is restarted on each resume once the EULA is accepted, and the adapter
			// added here is removed again in onPause.
			if (isEulaAccepted()) {
				getAltoApplication().restartClient();
				getAltoClient().addProximityClientConnectionListener(proximityClientConnectionAdapter);
				infoTextView.setText("Searching for video systems...");
				Log.i(LOG_TAG, "PairingActivity resumed, looking for endpoint.");
			} else {
				Log.i(LOG_TAG, "PairingActivity resumed, EULA has not been accepted yet.");
				getAltoClient().getSystemFinder().stopSearching();
				// Review opens the about screen; coming back resumes this activity, so the dialog
				// appears again until Accept writes the file.
				showEulaDialog();
			}
		}
	}
	
	private void printSysInfo() {
		// get screen resolution
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		// calculate screen size
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Diagonal in inches from pixels over dots per inch on each axis; for example 1080x1920 at
		// 480 dpi gives 2.25 and 4.0, sqrt(21.06) is about 4.59, printed by "%.2g" as 4.6.
		double x = Math.pow(dm.widthPixels/dm.xdpi,2);
		double y = Math.pow(dm.heightPixels/dm.ydpi,2);
		double screenInches = Math.sqrt(x+y);
		
		String uuid = Util.getUUID(this.getApplicationContext());
		
		Log.i(LOG_TAG,	  "OS_TYPE=\"Android\""
				+ " A_DEVICE_MANUFACTURER=\"" + Build.MANUFACTURER + "\""
				+ " A_DEVICE_MODEL=\"" + Build.MODEL + "\""
				+ " ANDROID_VERSION=\"" + Build.VERSION.RELEASE + "\""
				+ " ANDROID_SDK=" + Build.VERSION.SDK_INT
				+ " SCREEN_RESOLUTION=\"" + size.x + "x" + size.y + "\""
				+ " SCREEN_SIZE_INCHES=" + String.format("%.2g", screenInches)
				+ " User_UUID=\"" + uuid + "\"");
	}

	@Override
	protected void onPause() {
		getAltoClient().removeProximityClientConnectionListener(proximityClientConnectionAdapter);
		super.onPause();
	}	
	
	private void startAboutActivity() {
		Log.i(LOG_TAG, "About clicked");
		Intent startAboutIntent = new Intent(this, AboutActivity.class);
		startActivity(startAboutIntent);
	}
	
	private void showEulaDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Before we begin");
		builder.setMessage("Please review and accept the EULA and privacy statement.")
		.setPositiveButton("Accept",
				new DialogInterface.OnClickListener() {
					// Acceptance starts the search directly, without restarting the client as
					// onResume does.
					public void onClick(DialogInterface dialog, int id) {
						createEulaFile();
						getAltoClient().getSystemFinder().startSearching();
						getAltoClient().addProximityClientConnectionListener(proximityClientConnectionAdapter);
					}
				}
				)
        .setNegativeButton("Review",
                new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialogInterface, int i) {
	        			startAboutActivity();
	        		}
	        	})
        .setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Only the file's existence matters to isEulaAccepted; the text written is never read. If
	 * creating it fails, the error is logged and the dialog appears again on the next resume.
	 */
	public void createEulaFile() {
		Log.i(LOG_TAG, "EULA has been accepted, creating file.");
		File file = new ContextWrapper(getApplicationContext()).getFileStreamPath(EULA_FILE);
		PrintWriter out = null;
		try {
			out = new PrintWriter(file, "UTF-8");
			out.println("eula accepted");
			out.flush();
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "File not found: " + file.getAbsolutePath(), e);
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Unsupported encoding", e);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
	
	private boolean isEulaAccepted() {
		File file = new ContextWrapper(getApplicationContext()).getFileStreamPath(EULA_FILE);
		return file.exists();
	}
}
