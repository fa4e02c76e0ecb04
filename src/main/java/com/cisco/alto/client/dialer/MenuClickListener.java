/*
 * Callbacks for keypad keys and the end, mute, add, share and snapshot menu actions.
 */
package com.cisco.alto.client.dialer;

public interface MenuClickListener {
    void onKeypadKeyClicked(String key);
    void onEndClicked();
    void onMuteClicked();
    void onAddClicked();
    void onShareClicked();
    void onSnapshotClicked();
}
