package com.cisco.alto.client.presentation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cisco.alto.client.application.AltoFragment;
import com.cisco.alto.client.application.TypefaceUtil;
import com.cisco.proximity.client.R;

/**
 * During the conference, this is a screen which is displayed when nothing is shared
 * either from the app to clients in the room or from clients in the room to the
 * app.
 */
public class NoPresentationFragment extends AltoFragment {
    /**
     * Starts true, so "No one is presenting" shows until the flag is cleared.
     */
    private boolean shareToClientAvailable = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.no_presentation_fragment, container, false);
        TypefaceUtil.setRegularTypefaceOnAllTextViews((ViewGroup) view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the flag on every resume, because changes made while not resumed are only
        // stored.
        setAppropriateText();
    }

    public void setShareToClientAvailable(boolean shareToClientAvailable) {
        this.shareToClientAvailable = shareToClientAvailable;
        // The text view is found through the activity, so it is only touched while resumed.
        // Otherwise onResume applies the stored flag later.
        if (isResumed())
            setAppropriateText();
    }

    private void setAppropriateText() {
        TextView reason = (TextView) getActivity().findViewById(R.id.no_presentation_text);
        if (shareToClientAvailable) {
            reason.setText("No one is presenting");
        } else {
            reason.setText("Presenting to clients disabled");
        }
    }
}
