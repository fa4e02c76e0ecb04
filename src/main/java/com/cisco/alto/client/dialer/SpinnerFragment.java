package com.cisco.alto.client.dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cisco.alto.client.application.AltoFragment;
import com.cisco.proximity.client.R;

/**
 * Shown in the conversation while a call connects or shared content is prepared.
 */
public class SpinnerFragment extends AltoFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.spinner_fragment, container, false);
    }
}
