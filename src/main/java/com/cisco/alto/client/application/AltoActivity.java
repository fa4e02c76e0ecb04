/*
 * Base class for the app's screens that keeps the foreground UI in step with the proximity client.
 * Each resume records the current activity, registers the WiFi receiver and client listeners, and
 * cancels the pending RUNNABLE. Each pause undoes the registrations and schedules RUNNABLE, which
 * after TIMEOUT stops ultrasound search unless a call is active and sets stoppedByTimeout so the
 * next resume restarts it. Client events go through showAppropriateActivity or
 * showUnavailableActivityIfAppropriate to showActivity. showActivity launches nothing while a
 * forced update is pending or when the target is already the recorded current activity. The class
 * also manages a WiFi warning, a drishti warning and an incoming-call dialog.
 */
package com.cisco.alto.client.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Toast;

import com.cisco.alto.client.dialer.AddActivity;
import com.cisco.alto.client.dialer.ConversationsActivity;
import com.cisco.alto.client.dialer.DialerActivity;
import com.cisco.alto.client.pairing.PairingActivity;
import com.cisco.alto.client.pairing.WelcomeActivity;
import com.cisco.proximity.client.ProximityClient;
import com.cisco.proximity.client.ProximityClientAdapter;
import com.cisco.proximity.client.ProximityClientConnectionAdapter;
import com.cisco.proximity.client.ProximityClientStatus;
import com.cisco.proximity.client.SystemFinder;
import com.cisco.proximity.client.protocol2.response.CallStatus;
import com.cisco.proximity.client.protocol2.response.CallStatusInfo;
import com.cisco.proximity.client.protocol2.response.InitConnectionStatusResponse;
import com.cisco.splunk.Log;
import com.cisco.splunk.SessionLogger;

import java.util.List;

/**
 * Base activity exposing shared functionality to its subclasses.
 */
public abstract class AltoActivity extends Activity {

    private boolean disabledViaUltrasound = false;
    private boolean deactivatedViaUltrasound = false;

    /**
     * Delay in milliseconds before RUNNABLE runs after a pause; every startTimeout call restarts
     * this 5000 ms window.
     */
    private static final int TIMEOUT = 5000;
    private static final String LOG_TAG = "Alto " + AltoActivity.class.getSimpleName();
    /**
     * The handler is static and on the main looper, so the static RUNNABLE is posted and cancelled
     * on one queue whichever subclass paused or resumed.
     */
    public static Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * This only runs if no AltoActivity resumed within TIMEOUT of the last pause, because onResume
     * removes it. While the call status list is non-empty it reschedules itself, so listening
     * continues for the whole call. Once the list is null or empty it stops searching and flags
     * that the timeout did so.
     */
    private static final Runnable RUNNABLE = new Runnable() {
        @Override
        public void run() {
            AltoApplication.getClient().getSessionLogger().notifyWasInBackground();
            List<CallStatusInfo> status = AltoApplication.getClient().getCallStatus();
            if (status != null && !status.isEmpty()) {
                Log.d(LOG_TAG, "In call, continuing to listen for ultrasound");
                startTimeout();
            } else {
                Log.d(LOG_TAG, "Stopping listening because no activities is in the foreground");
                final SystemFinder finder = AltoApplication.getClient().getSystemFinder();
                finder.stopSearching();
                stoppedByTimeout = true;
            }
        }
    };

    private BroadcastReceiver broadcastReceiver;
    private boolean seenConfig = false;
    /**
     * Set when the WiFi warning is shown and cleared only when WiFi reconnects, so pressing Ok
     * does not make it appear again on the next resume while still offline.
     */
    private boolean dialogShown;
    /**
     * Static so that whichever activity resumes next learns that the timeout, not a screen,
     * stopped the search.
     */
    private static boolean stoppedByTimeout = false;
    private AlertDialog dialog;
    private ProximityClientAdapter proximityClientAdapter;
    private ProximityClientConnectionAdapter proximityClientConnectionAdapter;
    private AlertDialog incomingCallDialog;
    /**
     * Static and set both on showing and on Ok, so the drishti warning appears at most once per
     * process across all screens.
     */
    private static boolean drishtiDialogShown = false;
    private AlertDialog drishtiDialog;

    public AltoApplication getAltoApplication() {
        return (AltoApplication)getApplication();
    }

    public boolean isAltoClientConnected() {
        return (getAltoClient() != null) && getAltoClient().isConnected();
    }

    public ProximityClient getAltoClient() {
        return AltoApplication.getClient();
    }

    public SessionLogger getSessionLogger() {
        return AltoApplication.getClient().getSessionLogger();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once per activity and non-cancelable; its Ok button does nothing beyond closing
        // the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please connect to wifi to use Acme Proximity")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // User clicked OK button
                    }
                })
                .setCancelable(false);
        dialog = builder.create();

        final AlertDialog.Builder drishtiBuilder = new AlertDialog.Builder(this);
        drishtiBuilder.setMessage("This product does not support sending presentation snapshots to the proximity client. "
                +"Call controls and other functionality is still available.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        drishtiDialogShown = true;
                    }
                })
                .setCancelable(false);
        drishtiDialog = drishtiBuilder.create();

        // forces seenConfig to false when onCreate is called
        seenConfig = false;
        setupWifiConnectionListener();

        // These callbacks are attached in onResume and detached in onPause, so only the foreground
        // activity reacts to connection events.
        proximityClientConnectionAdapter = new ProximityClientConnectionAdapter() {
            @Override
            public void getSystemNameOk(final String ip, final String systemName) {
                // Welcome is shown only when the client status is ENABLED, which keeps it from
                // covering the unavailable screen.
                if (getAltoClient().getClientStatus() == ProximityClientStatus.ENABLED) {
                    startWelcomeActivity();
                }
            }

            @Override
            public void initConnectionOk(final String ip, final InitConnectionStatusResponse systemInfo) {
                // sites is null here, so the incoming-call dialog is left as it is.
                showAppropriateActivity(systemInfo.isCallControlEnabled(), null);
            }

            @Override
            public void disconnected(final String address, boolean restart) {

                // Only a disconnect that asks for a restart leads back to pairing. If showActivity
                // starts nothing (pairing already current, or a forced update pending), the client
                // is restarted instead.
                if(restart) {
                    if (!startPairingActivity()) {
                        getAltoApplication().restartClient();
                    }
                }
            }

            @Override
            public void recorderNotInitialized() {
                // The Toast is posted through runOnUiThread so it is shown on the UI thread
                // whichever thread delivers this callback.
                AltoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AltoActivity.this, "Unable to listen to microphone, please kill any app using the microphone and restart Acme Proximity.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        };

        proximityClientAdapter = new ProximityClientAdapter() {

            @Override
            public void presentationStateChanged(final boolean presenting) {
                // Only the start of a presentation changes screen; when presenting ends, the
                // current screen is kept.
                if (getAltoClient().isConnected() && presenting) {
                    startConversationsActivity();
                }
            }

            @Override
            public void callStatusChanged(final List<CallStatusInfo> sites, final int maxNumberOfCalls) {
                // Passing the sites lets showAppropriateActivity also show or hide the
                // incoming-call dialog.
                showAppropriateActivity(getAltoClient().isCallControlEnabled(), sites);
            }

            @Override
            public void serviceAvailabilityChanged(boolean callControl, boolean shareFrom, boolean shareTo) {
                Log.d(LOG_TAG, "CallControl: " + callControl + " shareFrom: " + shareFrom + " shareTo: " + shareTo);
                showAppropriateActivity(callControl, null);
            }

            @Override
            public void serviceStatusChanged(final ProximityClientStatus status) {
                Log.d(LOG_TAG, "status: " + status.name());
                showUnavailableActivityIfAppropriate(status);
            }
        };
    }

    /**
     * Does nothing while disconnected. For example, with call control enabled but inCall() true,
     * shouldShowConversationsActivity wins and conversations is shown; with call control enabled
     * and nothing in progress, the dialer is shown. Both launches finish the current activity, and
     * showActivity skips the launch if that screen is already current.
     */
    private void showAppropriateActivity(boolean callControlEnabled, List<CallStatusInfo> sites) {
        if (getAltoClient().isConnected()) {
            if (callControlEnabled && !shouldShowConversationsActivity()) {
                startDialerActivity();
            } else {
                startConversationsActivity();
            }

            // A null sites list, as passed from initConnectionOk and serviceAvailabilityChanged,
            // leaves the dialog state untouched.
            if(sites != null) {
                if (incomingCallDialogShouldShow(sites)) {
                    showIncomingCallDialog();
                } else {
                    hideIncomingCallDialogIfVisible();
                }
            }
        }
    }

    private void showUnavailableActivityIfAppropriate(ProximityClientStatus status) {
        // Any of these three statuses leads to the unavailable screen; other statuses change
        // nothing here.
        if(status == ProximityClientStatus.DEACTIVATED
                || status == ProximityClientStatus.DISABLED
                || status == ProximityClientStatus.SPARK) {
            startUnavailableActivity();
        }
    }

    private boolean incomingCallDialogShouldShow(List<CallStatusInfo> sites) {
        // Paired systems reporting an API version below 2 never get the dialog, which is the same
        // threshold dispatchKeyEvent uses for volume keys.
        if(!getAltoClient().isConnected() || getAltoClient().getPairedSystemInfo().getApiVersion() < 2) {
            return false;
        }

        for(CallStatusInfo callStatusInfo : sites) {
            // A ringing call already in the previously handled list is skipped, so a call that was
            // answered or declined is not offered again.
            if(callStatusInfo.getCallStatus().equals(CallStatus.RINGING) && !getAltoClient().getPreviouslyHandledCalls().contains(callStatusInfo)) {
                return true;
            }
        }
        return false;
    }

    private void showIncomingCallDialog() {
        Log.d(LOG_TAG, "Showing incoming call dialog");
        // Any earlier dialog is dismissed first, so at most one incoming-call dialog exists at a
        // time.
        hideIncomingCallDialogIfVisible();

        String dialogTitle;
        String dialogPositiveText;
        String dialogNegativeText;
        int numberOfCallers = 0;

        StringBuilder incomingCallNames = new StringBuilder();
        // Names come from the client's current call status, not from the sites list that triggered
        // the check.
        for(CallStatusInfo callStatusInfo : getAltoClient().getCallStatus()) {
            if(callStatusInfo.getCallStatus().equals(CallStatus.RINGING)) {
                incomingCallNames.append(callStatusInfo.getDisplayName()).append("\n");
                numberOfCallers++;
            }
        }

        // Examples: 3 ringing calls give "Add all" and "Decline all", and 2 give "both". With 1
        // call, or 0 if the status changed meanwhile, the single-call wording is used.
        if(numberOfCallers >= 3) {
            dialogTitle = "Incoming calls:";
            dialogPositiveText = "Add all";
            dialogNegativeText = "Decline all";
        } else if(numberOfCallers == 2) {
            dialogTitle = "Incoming calls:";
            dialogPositiveText = "Add both";
            dialogNegativeText = "Decline both";
        } else {
            dialogTitle = "Incoming call:";
            dialogPositiveText = "Answer";
            dialogNegativeText = "Decline";
        }

        AlertDialog.Builder incomingCallBuilder = new AlertDialog.Builder(this);
        incomingCallBuilder.setTitle(dialogTitle)
                .setMessage(incomingCallNames.toString())
                .setPositiveButton(dialogPositiveText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getAltoClient().answerCall();
                        // The reference is dropped because the button already closed the dialog.
                        incomingCallDialog = null;
                    }
                })
                .setNegativeButton(dialogNegativeText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getAltoClient().declineCall();
                        incomingCallDialog = null;
                    }
                })
                .setCancelable(false);

        incomingCallDialog = incomingCallBuilder.create();
        incomingCallDialog.show();
    }

    private void hideIncomingCallDialogIfVisible() {
        if(incomingCallDialog != null) {
            if (incomingCallDialog.isShowing()) {
                Log.d(LOG_TAG, "Hiding incoming call dialog");
                incomingCallDialog.dismiss();
            }
            // The reference is cleared even when the dialog is no longer showing, so
            // getIncomingCallDialog returns null afterwards.
            incomingCallDialog = null;
        }
    }


    /**
     * Any single condition is enough to prefer conversations over the dialer.
     */
    private boolean shouldShowConversationsActivity() {
        final ProximityClient client = getAltoClient();
        return client.inCall()
                || client.getSnapshotCache().hasSnapshots()
                || client.isPresenting()
                || getAltoApplication().getPendingShareIntent() != null
                || client.isPresentingImage();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records the current foreground activity
        getAltoApplication().setCurrentActivity(this.getClass());

        // Register listener for when WiFi is down.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // This registration must be paired with the unregisterReceiver in onPause.
        registerReceiver(broadcastReceiver, intentFilter);
        Log.d(LOG_TAG, "Registered");
        // Redirects to pairing when not connected. Pairing and welcome are exempt, and the
        // unavailable screen is exempt unless the client status is ENABLED. For example,
        // UnavailableActivity with a DISABLED status stays put.
        if ((!(this instanceof UnavailableActivity) || getAltoClient().getClientStatus() == ProximityClientStatus.ENABLED)
                && !(this instanceof PairingActivity) && !(this instanceof WelcomeActivity)
                && !isAltoClientConnected()) {
            Log.i(LOG_TAG, "Activity " + getClass().getSimpleName() + " started PairingActivity due to not connected to any system");
            // Share and call intents are parked on the application because startPairingActivity
            // finishes this activity and its intent would be lost.
            if(ConversationsActivity.isShareIntent(getIntent())) {
                Log.i(LOG_TAG, "App was started with sharing intent, but not paired. Saving intent for later");
                getAltoApplication().setPendingShareIntent(getIntent());
            }
            if(DialerActivity.isCallIntent(getIntent())) {
                Log.i(LOG_TAG, "App was started with call intent, but not paired. Saving intent for later");
                getAltoApplication().setPendingCallIntent(getIntent());
            }
            startPairingActivity();

        }

        // Re-enable ultrasound discovery
        if(stoppedByTimeout) {
            Log.d(LOG_TAG, "Ultrasound was stopped by activity lifecycle timeout. Starting again.");
            // The flag is cleared before restarting so later resumes do not start the search
            // again.
            stoppedByTimeout = false;
            getAltoClient().getSystemFinder().startSearching();
        }

        // Cancel disabling of ultrasound
        Log.d(LOG_TAG, "Activity resumed, removing timeout added on onPause");
        // This cancels the RUNNABLE scheduled by the previous activity's onPause, so switching
        // screens within 5000 ms never stops the search.
        HANDLER.removeCallbacks(RUNNABLE);

        // Warn if not on WiFi
        final ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // No warning is shown when no WiFi network info is available.
        if (connManager != null && connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
            if (!connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                showWifiWarning();
            }
        }

        getAltoClient().addProximityClientConnectionListener(proximityClientConnectionAdapter);
        getAltoClient().addProximityClientListener(proximityClientAdapter);

        showDrishtiWarningIfApplicable();

        // The dialog is re-evaluated with the current status because call events were not received
        // while this activity was paused.
        if(incomingCallDialogShouldShow(getAltoClient().getCallStatus())) {
            showIncomingCallDialog();
        } else {
            hideIncomingCallDialogIfVisible();
        }
    }

    @Override
    protected void onPause() {
        getAltoClient().removeProximityClientConnectionListener(proximityClientConnectionAdapter);
        getAltoClient().removeProximityClientListener(proximityClientAdapter);
        unregisterReceiver(broadcastReceiver);
        Log.d(LOG_TAG, "Unregistered");

        // Add ultrasound disabling
        startTimeout();
        Log.d(LOG_TAG, "Activity paused, starting pairing timeout");
        // The dialog is hidden on pause; onResume shows it again if a call is still ringing and
        // unhandled.
        hideIncomingCallDialogIfVisible();
        super.onPause();
    }

    /**
     * Removing before posting keeps at most one RUNNABLE pending, so each call restarts the 5000
     * ms delay.
     */
    private static void startTimeout() {
        // Add ultrasound disabling
        HANDLER.removeCallbacks(RUNNABLE);
        HANDLER.postDelayed(RUNNABLE, TIMEOUT);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        final ProximityClient proximityClient = AltoApplication.getClient();
        final InitConnectionStatusResponse info = proximityClient.getPairedSystemInfo();
        // Volume keys change the paired system's volume only for key-down events when call control
        // is enabled and the system reports API version 2 or higher. Everything else goes to the
        // normal dispatch.
        if(proximityClient.isCallControlEnabled() && event.getAction() == KeyEvent.ACTION_DOWN && info != null && info.getApiVersion() >= 2) {
            int keyCode = event.getKeyCode();
            if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                proximityClient.increaseVolume();
            }
            else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                proximityClient.decreaseVolume();
            }
            else {
                handled = super.dispatchKeyEvent(event);
            }
        }
        else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // The task is moved to the back instead of finishing, and the client is stopped; the
        // pairing count is logged and then reset.
        moveTaskToBack(true);
        getAltoClient().stop(false);
        Log.i(LOG_TAG, "Application exiting. NumPairings=" + getAltoApplication().getNumPairings());
        getAltoApplication().resetNumPairings();
    }

    private void setupWifiConnectionListener() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                // A connected WiFi network dismisses the warning, and any other state shows it.
                if (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                    dismissWifiWarning();
                } else {
                    showWifiWarning();
                }
            }
        };
    }

    private void dismissWifiWarning() {
        // Clearing dialogShown here lets the next disconnect show the warning again.
        if (dialog.isShowing()) {
            Log.d(LOG_TAG, "Dismiss wifi");
            dialog.cancel();
        }
        dialogShown = false;
    }

    private void showWifiWarning() {
        if (!dialog.isShowing() && !dialogShown) {
            Log.d(LOG_TAG, "Show wifi");
            dialog.show();
            dialogShown = true;
        }
    }

    private void showDrishtiWarningIfApplicable() {
        // The warning shows only when the dialog exists, is not visible, has not been shown in
        // this process, and the client is connected. The paired system's product and software
        // version strings must also contain the given substrings.
        if (drishtiDialog != null && getAltoClient() != null && !drishtiDialog.isShowing() && !drishtiDialogShown && getAltoClient().isConnected() &&
                getAltoClient().getPairedSystemInfo().getProduct().contains("SX10") && getAltoClient().getPairedSystemInfo().getSoftwareVersion().contains("TC7.2.0")) {
            Log.d(LOG_TAG, "Showing drishti warning");
            drishtiDialog.show();
            drishtiDialogShown = true;
        }
    }

    /**
     * Returns true only when an intent was actually started. disconnected relies on this to
     * restart the client when no pairing screen was launched.
     */
    private boolean showActivity(final Class<? extends Activity> activity, final int flags, final boolean finishCurrent) {
        boolean started = false;
        // Don't display any other activities when forced update dialog is visible
        if (getAltoApplication().isForceUpdateTriggered()) {
            Log.i(LOG_TAG, "Not displaying any new activities because update dialog is visible");
        }
        else {
            final Class<? extends Activity> currentActivity = getAltoApplication().getCurrentActivity();
            // The current activity is the class recorded in onResume, so a screen that is already
            // in front is not launched again.
            if (currentActivity != null && currentActivity == activity) {
                // already showing this activity, don't launch it again
            } else {
                Log.i(getClass().getSimpleName(), "Showing activity " + activity.getSimpleName());
                final Intent intent = new Intent(this, activity);
                // A flags value of 0 adds nothing; startAddActivity uses it together with
                // finishCurrent false to keep the current screen beneath.
                if (flags != 0) {
                    intent.addFlags(flags);
                }
                startActivity(intent);
                if (finishCurrent) {
                    finish();
                }
                started = true;
            }
        }
        return started;
    }

    private void startWelcomeActivity() {
        showActivity(WelcomeActivity.class, Intent.FLAG_ACTIVITY_NO_HISTORY, true);
    }

    protected void startConversationsActivity() {
        showActivity(ConversationsActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME, true);
    }

    protected void startDialerActivity() {
        // Without call control, the dialer is never shown and conversations is used instead.
        if (getAltoClient().isCallControlEnabled()) {
            showActivity(DialerActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME, true);
        } else {
            startConversationsActivity();
        }
    }

    private boolean startPairingActivity() {
        // CLEAR_TOP removes activities above an existing pairing instance in the task, and this
        // activity is finished as well.
        return showActivity(PairingActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME, true);
    }

    private void startUnavailableActivity() {
        showActivity(UnavailableActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME, true);
    }

    protected void startAddActivity() {
        showActivity(AddActivity.class, 0, false);
    }

    public AlertDialog getIncomingCallDialog() {
        return incomingCallDialog;
    }
}
