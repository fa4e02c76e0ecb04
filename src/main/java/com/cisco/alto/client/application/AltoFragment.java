package com.cisco.alto.client.application;

import android.app.Fragment;

import com.cisco.proximity.client.ProximityClient;

/**
 * Base fragment giving its subclasses the application and the shared client, like AltoActivity.
 */
public abstract class AltoFragment extends Fragment {

    public AltoApplication getAltoApplication() {
        return (AltoApplication)getActivity().getApplication();
    }

    public ProximityClient getAltoClient() {
        return AltoApplication.getClient();
    }
}
