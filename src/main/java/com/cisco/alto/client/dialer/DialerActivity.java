/*
 * Runs the dial screen, where a search field both dials and searches contacts. As the user types,
 * a search is scheduled once typing has paused for 300 ms; it runs a remote contact search and
 * adds matching recents to the results, and an empty field shows all recents instead. Dialing from
 * the field or from a list row adds the entry to recents, dials, and opens the conversation
 * screen. onResume registers the proximity listener and handles any call intent, and onPause
 * removes the listener. The pendingRemoteSearch and searchWhenReady flags make sure only one
 * remote search is outstanding at a time.
 */
package com.cisco.alto.client.dialer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.alto.client.application.AltoActivity;
import com.cisco.alto.client.application.AltoApplication;
import com.cisco.alto.client.application.TypefaceUtil;
import com.cisco.proximity.client.ContactResultListener;
import com.cisco.proximity.client.ProximityClientAdapter;
import com.cisco.proximity.client.ProximityClientListener;
import com.cisco.proximity.client.R;
import com.cisco.proximity.client.protocol2.response.CallStatusInfo;
import com.cisco.proximity.client.protocol2.response.ContactSearchHit;
import com.cisco.proximity.client.protocol2.response.ContactType;
import com.cisco.splunk.Log;

import java.util.List;
import java.util.Map;

/**
 * The activity is its own TextWatcher on searchField, so onTextChanged drives the buttons, the
 * debounce and the list contents.
 */
public class DialerActivity extends AltoActivity implements TextWatcher {

    private static final String LOG_TAG = "Alto " + DialerActivity.class.getSimpleName();

    private EditText searchField;
    private ImageButton searchFieldClearButton;
    private Button callButton;
    private ListView contactListView;
    private ContactListAdapter contactListAdapter;
    private ProximityClientListener proximityClientListener;
    private RecentsController recentsController;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The controller is fetched first because the population call at the end of onCreate and
        // the listeners all read from it.
        recentsController = getAltoClient().getRecentsController();

        setContentView(R.layout.dialpad);
        TypefaceUtil.setLightTypeFaceOnAllTextViews(this);

        searchField = (EditText) findViewById(R.id.search_field);
        searchField.setImeOptions(EditorInfo.IME_ACTION_GO);
        searchField.addTextChangedListener(this);
        // Any editor action, not only GO, dials the current text, and returning true consumes the
        // action.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                Log.d(LOG_TAG, "User pressed enter, calling.");
                // An empty field is ignored so that an empty address is never dialed.
                if (searchField.getText().length() != 0) {
                    callTextInField();
                } else {
                    Log.d(LOG_TAG, "User pressed enter, but search field was empty. Ignoring.");
                }
                return true; // consume
            }
        });

        searchFieldClearButton = (ImageButton) findViewById(R.id.search_field_clear);
        searchFieldClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchFieldClearClicked();
            }
        });

        callButton = (Button) findViewById(R.id.call_button);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callTextInField();
            }
        });

        contactListView = (ListView) findViewById(R.id.contact_list);
        contactListAdapter = new ContactListAdapter(this, R.layout.list_item);
        contactListView.setAdapter(contactListAdapter);
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row is a map with "type", "name" and "uri" keys; a type containing
                // "recents" counts as a recent, while search hits must match ContactType.searchHit
                // exactly.
                Map<String, String> map = contactListAdapter.getItem(position);
                String contactType = map.get("type");
                if (contactType.contains("recents")) {
                    Log.i(LOG_TAG, "CallingFrom=Recents");
                    getSessionLogger().notifyCallFromRecents();
                }
                else if (contactType.equals(ContactType.searchHit.toString())) {
                    Log.i(LOG_TAG, "CallingFrom=SearchHit");
                    getSessionLogger().notifyCallFromSearchHit();
                }
                else {
                    Log.e(LOG_TAG, "Error unknown contact type: " + contactType);
                }

                String name = map.get("name");
                String uri = map.get("uri");

                // Recents are updated before dialing, and the conversation screen is opened after
                // the dial request is sent.
                recentsController.addToRecents(name, uri);

                getAltoClient().dial(name, uri);
                startConversationsActivity();
            }
        });
        contactListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only recents rows open the delete dialog; for other rows the long press is left
                // unconsumed.
                boolean consumed = true;
                final Map<String, String> map = contactListAdapter.getItem(position);
                String contactType = map.get("type");
                if(contactType.contains("recents")) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DialerActivity.this);
                    alertDialogBuilder.setTitle("Delete " + map.get("name"));
                    alertDialogBuilder
                            .setMessage("Are you sure you want to delete " + map.get("uri") + "?")
                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.i(LOG_TAG, "Deleted recent by user interaction.");
                                    // The row is removed from the adapter at once, and the stored
                                    // recent is deleted by its name and uri.
                                    contactListAdapter.remove(map);
                                    recentsController.deleteExistingRecents(map.get("name"), map.get("uri"));
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                // Cancel does nothing, and setCancelable(true) also lets the
                                // dialog be dismissed without choosing.
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            }).setCancelable(true);

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                else {
                    consumed = false;
                }
                return consumed;
            }
        });

        proximityClientListener = new ProximityClientAdapter() {
            @Override
            public void callStatusChanged(List<CallStatusInfo> callStatusInfoList, int maxNumberOfCalls) {
                // The list is refreshed with recents only while the field is empty, so search
                // results being shown are not replaced.
                if (searchField.getText().length() == 0) {
                    populateContactList(recentsController.getAllRecents());
                }
            }
        };

        populateContactList(recentsController.getAllRecents());
    }

    private void searchFieldClearClicked() {
        searchField.setText("");
    }

    protected void onResume() {
        super.onResume();

        // When the client is not connected, the whole resume setup is skipped, including listener
        // registration.
        if (isAltoClientConnected()) {
            TextView systemNameView = (TextView) findViewById(R.id.system_name);
            systemNameView.setText(getAltoClient().getPairedSystemName());

            populateContactList(recentsController.getAllRecents());

            getAltoClient().addProximityClientListener(proximityClientListener);


            // The activity's own ACTION_CALL intent takes priority. Otherwise a pending intent
            // stored on the application is used and then cleared so it is handled once; with
            // neither, the field is reset.
            if(isCallIntent(getIntent())) {
                handleCallIntent(getIntent());
            }
            else if (getAltoApplication().getPendingCallIntent() != null) {
                handleCallIntent(getAltoApplication().getPendingCallIntent());
                getAltoApplication().setPendingCallIntent(null);
            }
            else {
                searchField.setText("");
            }

            // already in a call: go straight to the conversation
            if (getAltoClient().inCall() && !(this instanceof AddActivity)) {
                startConversationsActivity();
            }
        }
    }

    private void handleCallIntent(Intent callIntent) {

        Log.d(LOG_TAG, "call intent: " + callIntent.getAction() + " " + callIntent.getData());

        // Without the autoDial extra, the address is only placed in the field and the user must
        // press call.
        boolean autoDial = callIntent.getBooleanExtra("autoDial", false);

        // Setting the text fires onTextChanged, which schedules a search for the address.
        searchField.setText(callIntent.getData().toString());

        if (autoDial) {
            Log.i(LOG_TAG, "Call intent with autodial flag received. Dialing.");
            callTextInField();
        }
    }

    /**
     * The uri is read before the field is cleared. Clearing fires onTextChanged with empty text,
     * which hides the buttons and shows all recents again.
     */
    public void callTextInField() {
        Log.i(LOG_TAG, "CallingFrom=SearchFieldInput");
        getSessionLogger().notifyCallFromSearchFieldInput();
        String uri = searchField.getText().toString();
        getAltoClient().dial(uri);
        recentsController.addToRecents(uri);
        searchField.setText("");
        startConversationsActivity();
    }

    /**
     * Shows an animated spinner as the field's left drawable, or restores the search icon; devices
     * that do not give back an AnimationDrawable keep the plain icon.
     */
    private void setSearchFieldSpinner(boolean show) {
        if (show) {

            Drawable drawable = getResources().getDrawable(R.drawable.searchinput_spinner_animation);
            if (drawable instanceof AnimationDrawable) {
                searchField.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                // The drawable is read back from the view because start() must run on the instance
                // the view holds.
                Drawable[] compoundDrawables = searchField.getCompoundDrawables();

                if (compoundDrawables[0] instanceof AnimationDrawable) {
                    AnimationDrawable animatedDrawable = (AnimationDrawable) compoundDrawables[0];
                    animatedDrawable.start();
                }
                else {
                    searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_icon, 0, 0, 0);
                    Log.w(LOG_TAG, "AnimationDrawable not supported by " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
                }

            } else {
                Log.w(LOG_TAG, "AnimationDrawable not supported by " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
            }
        }
        else {
            searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_icon, 0, 0, 0);
        }
    }

    /**
     * True while a remote search is awaiting its ok or error callback.
     */
    private boolean pendingRemoteSearch;
    /**
     * Records that another search was requested while one was pending. The requested pattern is
     * not kept; the follow-up search uses whatever text the field holds at that time.
     */
    private boolean searchWhenReady;
    private void performSearch(String pattern) {
        setSearchFieldSpinner(true);

        // For example, if "abc" is typed while the search for "ab" is pending, only this flag is
        // set. When "ab" returns, a single new search runs for the current field text.
        if (pendingRemoteSearch) {
            searchWhenReady = true;
        }
        else {
            pendingRemoteSearch = true;
            getAltoClient().searchForContact(pattern, new ContactResultListener() {
                @Override
                public void ok(List<ContactSearchHit> contactSearchHits) {
                    pendingRemoteSearch = false;
                    // Results that arrive after the field was cleared are dropped, so the recents
                    // view shown for an empty field stays.
                    if (!searchField.getText().toString().isEmpty()) {
                        List<ContactSearchHit> filteredRecents = recentsController.searchRecents(searchField.getText().toString());
                        // Local recents that match the current text are appended after the remote
                        // hits, in the same list.
                        contactSearchHits.addAll(filteredRecents);
                        populateContactList(contactSearchHits);
                    } else {
                        Log.d(LOG_TAG, "Not populating with search results, since search field is empty");
                    }
                    setSearchFieldSpinner(false);

                    // pendingRemoteSearch is already false here, so this call sends a real request
                    // rather than just setting the flag again.
                    if (searchWhenReady) {
                        performSearch(searchField.getText().toString());
                        searchWhenReady = false;
                    }
                }

                @Override
                public void error(String errorMessage) {
                    // An error clears the list but leaves searchWhenReady as it is, so a queued
                    // search runs only after a later successful search.
                    pendingRemoteSearch = false;
                    contactListAdapter.clearContactList();
                    setSearchFieldSpinner(false);
                }
            });
        }
    }

    private void populateContactList(List<ContactSearchHit> contacts) {
        // An empty list hides the view entirely; the adapter is updated in both cases.
        if (contacts.size() == 0) {
            contactListView.setVisibility(View.GONE);
        }
        else {
            contactListView.setVisibility(View.VISIBLE);
        }
        contactListAdapter.populateContactList(contacts);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    /**
     * The search scheduled for when typing pauses. Each text change cancels the previous one, so
     * only the last edit within 300 ms triggers a search.
     */
    private Runnable userStoppedTyping;

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        if (userStoppedTyping != null) {
            HANDLER.removeCallbacks(userStoppedTyping);
        }
        if (searchField.length() > 0) {
            callButton.setVisibility(View.VISIBLE);
            searchFieldClearButton.setVisibility(View.VISIBLE);

            // count > 0 means characters were inserted, so deleting back to an "@" does not
            // trigger this. For "bob@", the paired system's domain is appended and selected, so
            // further typing replaces it; the append re-enters this method through the watcher.
            if (count > 0 && searchField.getText().toString().endsWith("@")) {
                // text ending in @ was added: append the paired system's domain and select it
                int startSelection = searchField.getText().toString().length();
                searchField.append(AltoApplication.getClient().getPairedSystemInfo().getDomain());
                // The selection runs from the old end to the new end, which covers only the
                // appended domain.
                searchField.setSelection(startSelection, searchField.getText().toString().length());
                callButton.setVisibility(View.VISIBLE);
            }
            else {
                // give user a little time to finish typing
                userStoppedTyping = new Runnable() {
                    @Override
                    public void run() {
                        performSearch(searchField.getText().toString());
                    }
                };
                // The search runs on HANDLER 300 ms after the last change.
                HANDLER.postDelayed(userStoppedTyping, 300);
            }
        }
        else {
            // With the field empty, the buttons are hidden, the spinner is stopped and all recents
            // are shown. A search still in flight will not overwrite this view because its
            // callback checks for empty text.
            callButton.setVisibility(View.GONE);
            searchFieldClearButton.setVisibility(View.GONE);
            setSearchFieldSpinner(false);
            populateContactList(recentsController.getAllRecents());
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    public RecentsController getRecentsController() {
        return recentsController;
    }

    @Override
    protected void onPause() {
        // The listener is removed here to pair with its registration in onResume, so call status
        // changes do not refresh the list while the screen is paused.
        getAltoClient().removeProximityClientListener(proximityClientListener);
        super.onPause();
    }

    public static boolean isCallIntent(Intent callIntent) {
        // This is null-safe for both the intent and its action; only ACTION_CALL counts.
        return callIntent != null && callIntent.getAction() != null && callIntent.getAction().equals(Intent.ACTION_CALL);
    }
}
