/*
 * Drives a volume control that exists twice, as a horizontal and a vertical layout, each with a
 * slider and a speaker icon. Only one layout is visible at a time, picked by the last orientation
 * passed in, and both sliders and icons are kept in step so switching layouts shows the same
 * level. The listener hears a new level only when the user lets go of a slider.
 */
package com.cisco.alto.client.dialer;

import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.cisco.proximity.client.R;

public class VolumeSliderController implements SeekBar.OnSeekBarChangeListener {
	
	private final View horizontalLayout;
	private final SeekBar horizontalSlider;
	private final ImageView horizontalSliderIcon;
	
	private final View verticalLayout;
	private final SeekBar verticalSlider;
	private final ImageView verticalSliderIcon;
	
	private VolumeSliderListener listener;
	
	/**
	 * Starts false, so the horizontal layout is used until an orientation is passed in.
	 */
	private boolean landscape;
	/**
	 * Last requested visibility, kept so an orientation change can apply it to the other layout.
	 */
	private int visibility;

	public VolumeSliderController(View horizontal, View vertical, VolumeSliderListener listener) {
		this.listener = listener;
		
		horizontalLayout = horizontal;
		horizontalSlider = (SeekBar) horizontal.findViewById(R.id.volume_slider_horizontal);
		horizontalSliderIcon = (ImageView) horizontal.findViewById(R.id.volume_slider_icon_horizontal);
		
		verticalLayout = vertical;
		verticalSlider = (SeekBar) vertical.findViewById(R.id.volume_slider_vertical);
		verticalSliderIcon = (ImageView) vertical.findViewById(R.id.volume_slider_icon_vertical);
		
		horizontalSlider.setOnSeekBarChangeListener(this);
		verticalSlider.setOnSeekBarChangeListener(this);
	}
	
	/**
	 * Programmatic changes still update the icons through onProgressChanged, but they never reach
	 * the listener, which is called only from onStopTrackingTouch.
	 */
	public void setVolumePosition(int volume) {
		horizontalSlider.setProgress(volume);
		verticalSlider.setProgress(volume);
	}

	public void setVisibility(int newVisibility) {
		visibility = newVisibility;
		if(landscape) {
			horizontalLayout.setVisibility(View.GONE);
			verticalLayout.setVisibility(newVisibility);
		} else {
			horizontalLayout.setVisibility(newVisibility);
			verticalLayout.setVisibility(View.GONE);
		}
	}

	public void setVolumeSliderOrientation(Configuration newConfig) {
		landscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
		setVisibility(visibility);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Icon bands: 0 shows the struck speaker, 1 to 33 speaker_1, 34 to 66 speaker_2, above 66
		// speaker_3; for example 50 picks speaker_2.
		if (progress > 66) {
			horizontalSliderIcon.setImageResource(R.drawable.volumeslider_speaker_3);
			verticalSliderIcon.setImageResource(R.drawable.volumeslider_speaker_3);
		} else if (progress > 33) {
			horizontalSliderIcon.setImageResource(R.drawable.volumeslider_speaker_2);
			verticalSliderIcon.setImageResource(R.drawable.volumeslider_speaker_2);
		} else if (progress > 0) {
			horizontalSliderIcon.setImageResource(R.drawable.volumeslider_speaker_1);
			verticalSliderIcon.setImageResource(R.drawable.volumeslider_speaker_1);
		} else {
			horizontalSliderIcon.setImageResource(R.drawable.volumeslider_speaker_strike);
			verticalSliderIcon.setImageResource(R.drawable.volumeslider_speaker_strike);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	/**
	 * Runs once per drag with the final position; it also updates the accessibility description of
	 * both icons.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int progress =  seekBar.getProgress();
		horizontalSliderIcon.setContentDescription("Volume set to: " + progress);
		verticalSliderIcon.setContentDescription("Volume set to: " + progress);
		listener.onSliderPositionSet(progress);
	}
}
