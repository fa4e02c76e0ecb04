/*
 * Runs the in-call screen. It keeps one of five fragments in a single container, and
 * onStateChanged picks which one from the client's call, presentation, snapshot and permission
 * state. Menu callbacks end calls, save snapshots, toggle mute, start or stop image sharing and
 * send DTMF keys. Images to share come either from a picker result or from share intents, which
 * are decoded in a background task. The client listener is registered in onResume and removed in
 * onPause, so state callbacks re-run the fragment choice only while the screen is in the
 * foreground.
 */
package com.cisco.alto.client.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.alto.client.application.AltoActivity;
import com.cisco.alto.client.application.AltoApplication;
import com.cisco.alto.client.application.AltoFragment;
import com.cisco.alto.client.application.TypefaceUtil;
import com.cisco.alto.client.presentation.ImageResizer;
import com.cisco.alto.client.presentation.JpegImage;
import com.cisco.alto.client.presentation.NoPresentationFragment;
import com.cisco.alto.client.presentation.PresentationFragment;
import com.cisco.alto.client.presentation.ShareBitmap;
import com.cisco.alto.client.presentation.ShareFragment;
import com.cisco.alto.client.presentation.SnapshotSaver;
import com.cisco.alto.client.update.Version;
import com.cisco.proximity.client.ProximityClientListener;
import com.cisco.proximity.client.ProximityClientStatus;
import com.cisco.proximity.client.R;
import com.cisco.proximity.client.ResultListener;
import com.cisco.proximity.client.protocol2.response.CallStatusInfo;
import com.cisco.proximity.client.util.ResultHandler;
import com.cisco.splunk.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * As a ProximityClientListener, each call, presentation, snapshot or service callback funnels into
 * onStateChanged while the activity is resumed.
 */
public class ConversationsActivity extends AltoActivity implements ProximityClientListener {
    private static final String LOG_TAG = "Alto " + ConversationsActivity.class.getSimpleName();

    private SpinnerFragment spinnerFragment;
    private StageFragment stageFragment;
    private PresentationFragment presentationFragment;
    private NoPresentationFragment noPresentationFragment;
    private ShareFragment shareFragment;

    /**
     * Fragment most recently committed by replaceFragment. It is null until the first replacement,
     * so after recreation the first state change always commits a transaction.
     */
    private AltoFragment visibleFragment;

    /**
     * Request code for the image picker started by startSharing; onActivityResult only handles
     * results carrying this code.
     */
    private static final int RESULT_LOAD_IMAGE = 1337;

    private MenuController menuController;
    private SnapshotSaver snapshotSaver;
    /**
     * True from the start of a ProcessIntentTask until its onPostExecute. While set,
     * onStateChanged shows the spinner unless an image is already being presented.
     */
    private boolean preparingToShare = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(LOG_TAG, "onCreate");

        setContentView(R.layout.conversations);

        TypefaceUtil.setLightTypeFaceOnAllTextViews(this);

        View menuBar = findViewById(R.id.menubar);
        View volumeSliderLayoutHorizontal = findViewById(R.id.volume_slider_layout_horizontal);
        View volumeSliderLayoutVertical = findViewById(R.id.volume_slider_layout_vertical);
        View systemBar = findViewById(R.id.system_bar);
        View keypad = findViewById(R.id.keypad);
        View keypadArrow = findViewById(R.id.keypad_arrow);

        // The controller owns the menu, keypad and volume views and reports button presses through
        // this listener, which forwards each one to the client or to a method below.
        menuController = new MenuController(systemBar, menuBar, keypad, keypadArrow, volumeSliderLayoutHorizontal, volumeSliderLayoutVertical, this, getAltoClient(), new MenuClickListener() {

            @Override
            public void onEndClicked() {
                // On API versions above 2, a call that is still connecting is dropped at once;
                // otherwise the user confirms in a dialog. For example, version 3 while connecting
                // calls endCall, while version 2 while connecting shows the dialog.
                if (getAltoClient().getApiVersion() > 2 && getAltoClient().isCallConnecting()) {
                    endCall();
                }
                else {
                    showEndCallDialog();
                }
            }

            @Override
            public void onSnapshotClicked() {
                // The logger is notified whether or not a snapshot was available to save.
                saveCurrentSnapshot();
                getSessionLogger().notifySnapshotClicked();
            }

            @Override
            public void onAddClicked() {
                startAddActivity();
            }

            @Override
            public void onMuteClicked() {
                AltoApplication.getClient().toggleMute();
                getSessionLogger().notifyMuteClicked();
            }

            @Override
            public void onShareClicked() {
                // The share button toggles: it stops an image presentation in progress, otherwise
                // it opens the picker.
                if (getAltoClient().isPresentingImage()) {
                    stopSharing();
                } else {
                    startSharing();
                }
            }

            @Override
            public void onKeypadKeyClicked(String key) {
                getAltoClient().sendDTMF(key);
            }
        });

        // Used by saveCurrentSnapshot to write the current presentation bitmap to the gallery.
        snapshotSaver = new SnapshotSaver(getAltoApplication());

        // create fragments
        spinnerFragment = new SpinnerFragment();
        // New fragment objects are made on every onCreate, so the fields always refer to instances
        // of this activity's lifetime rather than restored ones.
        stageFragment = new StageFragment();
        presentationFragment = new PresentationFragment();
        noPresentationFragment = new NoPresentationFragment();
        shareFragment = new ShareFragment();

        // The spinner is added only on a fresh start; after recreation the FragmentManager restores
        // the fragment it held, and the first replaceFragment swaps it for one of these.
        if (savedInstanceState == null) {
            // add initial fragment to fragment container
            getFragmentManager().beginTransaction()
                    .add(R.id.conversations_fragment_container, spinnerFragment, SpinnerFragment.class.getSimpleName())
                    .disallowAddToBackStack()
                    .commit();
        }

        // Shown after the initial fragment transaction is queued; onResume later sets fullscreen
        // and labels.
        menuController.showMenu();
    }

    /**
     * Ends every call, but only while in a call or connecting. The spinner is shown first. ok does
     * nothing, so the spinner stays until a listener callback runs onStateChanged.
     */
    private void endAllCalls() {
        if (getAltoClient().inCall() || getAltoClient().isCallConnecting()) {
            showSpinnerFragment();
            getAltoClient().disconnectAll(new ResultListener() {
                @Override
                public void ok() {
                }

                @Override
                public void error(String errorMessage) {
                    // On failure the log always gets the message, but the toast appears only on
                    // local builds. onStateChanged then replaces the spinner with whatever the
                    // current state calls for.
                    Log.e(LOG_TAG, "Failed to disconnectAll: " + errorMessage);
                    // We assume that we are logged out of the conversation at this point - is this correct?
                    if (Version.isLocalBuild(Version.getLocalVersion(getApplicationContext()))) {
                        Toast.makeText(getApplicationContext(), "Failed to disconnectAll: " + errorMessage, Toast.LENGTH_LONG).show();
                    }
                    onStateChanged();
                }
            });
        }
    }

    /**
     * Same flow as endAllCalls but ends a single call; it is reached directly from the end button
     * when a call is connecting on API versions above 2.
     */
    private void endCall() {
        if (getAltoClient().inCall() || getAltoClient().isCallConnecting()) {
            showSpinnerFragment();
            getAltoClient().disconnectCall(new ResultListener() {
                @Override
                public void ok() {
                }

                @Override
                public void error(String errorMessage) {
                    Log.e(LOG_TAG, "Failed to disconnect: " + errorMessage);
                    // We assume that we are logged out of the conversation at this point - is this correct?
                    if (Version.isLocalBuild(Version.getLocalVersion(getApplicationContext()))) {
                        Toast.makeText(getApplicationContext(), "Failed to disconnect: " + errorMessage, Toast.LENGTH_LONG).show();
                    }
                    onStateChanged();
                }
            });
        }
    }

    /**
     * Each show method sets the menu timeout before swapping fragments. Only the presentation view
     * can let the menu hide on its own.
     */
    private void showNoOnePresentingFragment(boolean shareToClientAvailable) {
        menuController.setShouldTimeOut(false);
        noPresentationFragment.setShareToClientAvailable(shareToClientAvailable);
        replaceFragment(noPresentationFragment);
    }

    private void showPresentationFragment() {
        // The menu times out only when something is presenting and snapshots are cached. For
        // example, presenting with an empty cache keeps the menu up.
        menuController.setShouldTimeOut(getAltoClient().isPresenting() && getAltoClient().getSnapshotCache().hasSnapshots());
        replaceFragment(presentationFragment);
    }

    private void showShareFragment() {
        menuController.setShouldTimeOut(false);
        replaceFragment(shareFragment);
    }

    private void showSpinnerFragment() {
        menuController.setShouldTimeOut(false);
        replaceFragment(spinnerFragment);
    }

    private void showStageFragment() {
        menuController.setShouldTimeOut(false);
        replaceFragment(stageFragment);
    }

    private void saveCurrentSnapshot() {
        // Saves whatever bitmap the presentation fragment currently shows. A null bitmap only
        // produces a toast and an error log, and the save result is reported by toast from the
        // callback.
        Bitmap currentBitmap = presentationFragment.getCurrentBitmap();

        if (null == currentBitmap) {
            Toast.makeText(getAltoApplication(), "No snapshot to save", Toast.LENGTH_LONG).show();
            Log.e(LOG_TAG, "Unable to save snapshot as it is null");
        } else {

            snapshotSaver.saveSnapshotToMediaStore(currentBitmap, new ResultHandler<Boolean>() {
                @Override
                public void result(Boolean result) {
                    if (result) {
                        Toast.makeText(getAltoApplication(), "Snapshot saved to gallery.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getAltoApplication(), "Failed to save snapshot.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Lists every call's display name and asks for confirmation. The confirm button always ends
     * all calls, whatever its label says.
     */
    private void showEndCallDialog() {
        String displayNameList = "";
        String actionButtonLabel;

        List<CallStatusInfo> callStatusInfoList = getAltoClient().getCallStatus();
        for (CallStatusInfo callStatusInfo : callStatusInfoList) {
            // Each name gets a trailing newline. For example, two calls named A and B give the
            // message "A\nB\n".
            displayNameList += callStatusInfo.getDisplayName() + "\n";
        }

        // The label depends on the call count: 1 gives "End", 2 gives "End both", and any other
        // count, including 0 or 3, gives "End all".
        switch (callStatusInfoList.size()) {
            case 1: actionButtonLabel = "End"; break;
            case 2: actionButtonLabel = "End both"; break;
            default: actionButtonLabel = "End all"; break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("You are ending call with:")
                .setMessage(displayNameList)
                .setPositiveButton(actionButtonLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getSessionLogger().notifyEndCallConfirmed();
                        endAllCalls();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getSessionLogger().notifyEndCallAborted();
                    }
                })
                .setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Key events are forwarded to the activity so hardware keys keep their activity
                // handling while the dialog has focus.
                return dispatchKeyEvent(event);
            }
        });
        dialog.show();
    }

    /**
     * After stopping, the current status is fed straight into callStatusChanged, which re-runs
     * onStateChanged at once instead of waiting for a client callback.
     */
    private void stopSharing() {
        getAltoClient().stopPresentation();
        callStatusChanged(getAltoClient().getCallStatus(), getAltoClient().getMaxNumberOfCalls());
    }

    /**
     * Opens a chooser for any image type; the pick comes back through onActivityResult with
     * RESULT_LOAD_IMAGE.
     */
    private void startSharing() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select picture from: "), RESULT_LOAD_IMAGE);
    }

    /**
     * Returns true when a transaction is committed and false when the fragment is already visible.
     * This way repeated state callbacks do not recommit the same fragment. Nothing is put on the
     * back stack, so Back does not step through earlier states.
     */
    private boolean replaceFragment(AltoFragment altoFragment) {
        if ((null == visibleFragment) || (visibleFragment != altoFragment)) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.conversations_fragment_container, altoFragment, altoFragment.getClass().getSimpleName());
            transaction.disallowAddToBackStack();
            transaction.commit();
            visibleFragment = altoFragment;

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled picks, empty results and other request codes fall through to the superclass
        // only.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != intent) {
            Uri uri = intent.getData();
            ShareBitmap shareBitmap = getShareBitmapFromUri(uri);

            List<ShareBitmap> bitmaps = new ArrayList<>();
            bitmaps.add(shareBitmap);
            startSharingWithBitmaps(bitmaps);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Reads the image's orientation from the content resolver, then decodes the full stream. It
     * runs on the UI thread from onActivityResult and on a background thread from
     * ProcessIntentTask. BitmapFactory returns null for data it cannot decode, and that null is
     * passed on inside the ShareBitmap.
     */
    private ShareBitmap getShareBitmapFromUri(Uri uri) {
        Bitmap bits;

        String orientationColumn[] = {MediaStore.Images.Media.ORIENTATION};
        Cursor cur = getContentResolver().query(uri, orientationColumn, null, null, null);

        // Stays 0 when the query returns no cursor, no row or no orientation column (a provider
        // that only knows name and size); the cursor is closed in any case.
        int degrees = 0;

        if (cur != null && cur.moveToFirst() && cur.getColumnIndex(orientationColumn[0]) >= 0) {
            // For example, a gallery entry with orientation 90 yields a ShareBitmap carrying 90
            // degrees.
            degrees = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
        }
        if (cur != null) {
            cur.close();
        }
        try {
            InputStream input = getContentResolver().openInputStream(uri);
            bits = BitmapFactory.decodeStream(input);
            input.close();

        } catch (IOException e) {
            // I/O failures while reading the stream are rethrown unchecked, so they end the
            // calling thread or task instead of returning a partial result.
            throw new RuntimeException(e);
        }
        return new ShareBitmap(bits, degrees);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(LOG_TAG, "onResume");

        // Nothing is set up while the client is disconnected, so no listener is registered and the
        // fragment stays as it was.
        if (isAltoClientConnected()) {
            if (isShareIntent(getIntent())) {
                Log.d(LOG_TAG, "Got ACTION_SEND intent. Preparing to share content");
                preparingToShare = true;
                // The clone gives the task its own copy, because the next line changes the action
                // on the original intent.
                new ProcessIntentTask(this, (Intent) getIntent().clone()).execute();
                // Setting action to MAIN otherwise we will process this intent again on the next resume
                getIntent().setAction(Intent.ACTION_MAIN);
            } else if (getAltoApplication().getPendingShareIntent() != null) {
                preparingToShare = true;
                // A share intent stored by the application is used only once; it is cleared right
                // after its task starts.
                new ProcessIntentTask(this, getAltoApplication().getPendingShareIntent()).execute();
                getAltoApplication().setPendingShareIntent(null);
            }

            // Runs before the listener is added, so the screen matches the current state even if
            // no callback follows. With preparingToShare set, it shows the spinner.
            onStateChanged();
            getAltoClient().addProximityClientListener(this);

            TextView textView = (TextView) findViewById(R.id.system_name);
            textView.setText(getAltoClient().getPairedSystemName());
            textView.setContentDescription(getAltoClient().getPairedSystemName());

            updateDisplayName();
            Configuration config = getResources().getConfiguration();
            updateFullScreenSettings(config);
        }
    }

    /**
     * True only for a non-null intent whose action is ACTION_SEND or ACTION_SEND_MULTIPLE; a null
     * intent or null action gives false.
     */
    public static boolean isShareIntent(Intent intent) {
        return intent != null &&
                (intent.getAction() != null) &&
                (Intent.ACTION_SEND.equals(intent.getAction()) ||
                        Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())
                );
    }

    /**
     * Resized copies are stored in the client's sharing cache before the share fragment is shown.
     * An empty list only logs, and the visible fragment stays as it was.
     */
    private void startSharingWithBitmaps(List<ShareBitmap> bitmaps) {
        if (bitmaps.size() > 0) {
            getAltoClient().getSharingCache().setBitmaps(ImageResizer.resizeImages(bitmaps));
            showShareFragment();
        } else {
            Log.e(LOG_TAG, "Sharing was started but bitmaps contained 0 items");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(LOG_TAG, "onConfigurationChanged");
        updateFullScreenSettings(newConfig);
        menuController.setMenuBarOrientation(newConfig);
    }

    /**
     * Landscape hides the status bar; portrait and any other orientation clear the flag again.
     */
    private void updateFullScreenSettings(Configuration config) {
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Decision order: presenting an image wins even while connecting or preparing a share.
     * Otherwise, connecting or preparing shows the spinner. Then presentation or cached snapshots
     * come next, then active calls, then dialer or placeholder. For example, with no image,
     * nothing connecting, no presentation, no snapshots, zero calls and call control enabled, the
     * dialer activity is started.
     */
    private void onStateChanged() {
        // Always share out photo if we got one
        if (getAltoClient().isPresentingImage()) {
            showShareFragment();
        } else if (!getAltoClient().isCallConnecting() && !preparingToShare) {
            if (getAltoClient().isPresenting() || getAltoClient().getSnapshotCache().hasSnapshots()) {
                if (getAltoClient().isShareToClientEnabled()) {
                    showPresentationFragment();
                } else {
                    // Not authorized to share
                    showNoOnePresentingFragment(getAltoClient().isShareToClientEnabled());
                }
            } else {
                // Any active call, even one, shows the stage; with no calls the choice depends on
                // whether call control is enabled.
                if (getAltoClient().getCallStatus().size() > 0) {
                    showStageFragment();
                } else {
                    if (getAltoClient().isCallControlEnabled()) {
                        startDialerActivity();
                    } else {
                        showNoOnePresentingFragment(getAltoClient().isShareToClientEnabled());
                    }
                }
            }
        } else {
            showSpinnerFragment();
        }
    }

    /**
     * The participant view may be absent from the current layout, hence the null check before
     * setting the paired system name.
     */
    private void updateDisplayName() {
        TextView participantView = (TextView) findViewById(R.id.participant);
        if (participantView != null) {
            String pairedSystemName = getAltoClient().getPairedSystemName();
            participantView.setText(pairedSystemName);
        }
    }

    @Override
    protected void onPause() {
        Log.i(LOG_TAG, "onPause");
        // Mirrors the registration in onResume, so client callbacks never switch fragments while
        // the activity is paused.
        getAltoClient().removeProximityClientListener(this);
        updateDisplayName();
        super.onPause();
    }

    @Override
    public void presentationStateChanged(boolean isPresenting) {
        // When the presentation ends while the client still reports an image being presented, the
        // sharing cache is emptied before the fragment is chosen again.
        if (!isPresenting && getAltoClient().isPresentingImage()) {
            getAltoClient().getSharingCache().clear();
        }
        
        onStateChanged();
    }

    @Override
    public void callStatusChanged(List<CallStatusInfo> callStatus, int maxNumberOfCalls) {
        onStateChanged();
    }

    @Override
    public void snapshotAvailable(String id) {
    }

    @Override
    public void snapshotDownloaded(JpegImage jpegImage) {
        onStateChanged();
    }

    @Override
    public void historicSnapshotDownloaded(JpegImage jpegImage) {
        onStateChanged();
    }

    @Override
    public void muteStateChanged(boolean muted) {
    }

    @Override
    public void serviceAvailabilityChanged(boolean callControl, boolean shareFrom, boolean shareTo) {
        onStateChanged();
    }

    @Override
    public void serviceStatusChanged(ProximityClientStatus status) {
    }

    @Override
    public void volumeChanged(int volume) {
    }

    public MenuController getMenuController() {
        return menuController;
    }

    public PresentationFragment getPresentationFragment() {
        return presentationFragment;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "onDestroy");
        if (menuController != null) {
            menuController.unregisterListeners();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(LOG_TAG, "onNewContent");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(LOG_TAG, "onPostCreate");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.i(LOG_TAG, "onPostResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(LOG_TAG, "onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(LOG_TAG, "onRestart");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i(LOG_TAG, "onRestoreInstanceState");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(LOG_TAG, "onSaveInstanceState");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(LOG_TAG, "onStop");
    }

    /**
     * Turns share intents into decoded images off the UI thread while a progress dialog is shown.
     * The bitmaps field is written in doInBackground and read in onPostExecute, which AsyncTask
     * runs afterwards on the UI thread.
     */
    private class ProcessIntentTask extends AsyncTask<Object, Void, Boolean> {
        private final ProgressDialog dialog;
        private Intent intent;
        private List<ShareBitmap> bitmaps;

        public ProcessIntentTask(Activity activity, Intent intent) {
            this.intent = intent;
            dialog = new ProgressDialog(activity);
            dialog.setTitle("Preparing to share content");
            dialog.setMessage("This may take a while...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //display the progress dialog
            dialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            dialog.dismiss();
            // The flag is cleared before sharing or re-evaluating, because onStateChanged would
            // otherwise keep showing the spinner.
            preparingToShare = false;
            if (result) {
                startSharingWithBitmaps(bitmaps);
            } else {
                Log.e(LOG_TAG, "Failed to share content");
                // With nothing decoded, the screen falls back to whatever the current client state
                // calls for.
                onStateChanged();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            Log.d(LOG_TAG, "On progress update");
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                // Compares the first six characters ignoring case. For example, "IMAGE/png"
                // matches, while "video/mp4" and a null type do not.
                if (intent.getType() != null && intent.getType().regionMatches(true, 0, "image/", 0, 6)) {
                    Log.d(LOG_TAG, "Got image from ACTION_SEND intent");
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    bitmaps = new ArrayList<>();
                    bitmaps.add(getShareBitmapFromUri(uri));
                } else {
                    Log.d(LOG_TAG, "Got file type from ACTION_SEND that we do not handle");
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                if (intent.getType() != null && intent.getType().regionMatches(true, 0, "image/", 0, 6)) {
                    Log.d(LOG_TAG, "Got multiple images from ACTION_SEND_MULTIPLE intent");
                    List<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    bitmaps = new ArrayList<>();
                    for (Uri uri : imageUris) {
                        bitmaps.add(getShareBitmapFromUri(uri));
                    }
                } else {
                    Log.d(LOG_TAG, "Got file type from ACTION_SEND_MULTIPLE that we do not handle");
                }
            } else {
                Log.i(LOG_TAG, "Intent contained no supported content to share");
            }

            // Success needs at least one decoded entry. For example, a "text/plain" share leaves
            // bitmaps null and returns false, so onPostExecute re-runs onStateChanged.
            return bitmaps != null && bitmaps.size() != 0;
        }
    }

}
