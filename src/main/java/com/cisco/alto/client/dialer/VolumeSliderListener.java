/*
 * Callback for the volume level a user settles on with the slider.
 */
package com.cisco.alto.client.dialer;

public interface VolumeSliderListener {
	void onSliderPositionSet(int progress);
}
