/*
 * Inflates the stage layout without attaching it to the container, applies the regular typeface to
 * every text view inside it, and returns it as the fragment's view.
 */
package com.cisco.alto.client.dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cisco.alto.client.application.AltoFragment;
import com.cisco.alto.client.application.TypefaceUtil;
import com.cisco.proximity.client.R;

public class StageFragment extends AltoFragment
{
    @Override public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.stage_fragment, container, false );

        TypefaceUtil.setRegularTypefaceOnAllTextViews( (ViewGroup) view );

        return view;
    }
}
