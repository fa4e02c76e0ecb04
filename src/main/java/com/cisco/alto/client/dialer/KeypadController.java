/*
 * Wires twelve keypad buttons (0–9, # and *) to a single click handler, which passes the pressed
 * button's label text to a KeypadListener. The keypad and its pointer arrow are shown and hidden
 * together, and the arrow is placed under keypadButton before each show.
 */
package com.cisco.alto.client.dialer;

import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.cisco.proximity.client.R;

/**
 * Controls the appearance of the keypad and forwards key presses.
 */
public class KeypadController implements View.OnClickListener {

    /**
     * Receives the label text of each pressed button.
     */
    private final KeypadListener keypadListener;
    private final GridLayout keypad;
    private final View keypadArrow;
    private final Button keypadButton;

    public KeypadController(KeypadListener keypadListener, GridLayout keypad, View keypadArrow, Button keypadButton) {
        this.keypadListener = keypadListener;
        this.keypad = keypad;
        this.keypadArrow = keypadArrow;
        this.keypadButton = keypadButton;

        // The lookups are scoped to the keypad layout, which must contain all twelve ids; a
        // missing id leaves null and fails when its listener is set.
        final Button keypad0 = (Button) keypad.findViewById(R.id.keypad0);
        final Button keypad1 = (Button) keypad.findViewById(R.id.keypad1);
        final Button keypad2 = (Button) keypad.findViewById(R.id.keypad2);
        final Button keypad3 = (Button) keypad.findViewById(R.id.keypad3);
        final Button keypad4 = (Button) keypad.findViewById(R.id.keypad4);
        final Button keypad5 = (Button) keypad.findViewById(R.id.keypad5);
        final Button keypad6 = (Button) keypad.findViewById(R.id.keypad6);
        final Button keypad7 = (Button) keypad.findViewById(R.id.keypad7);
        final Button keypad8 = (Button) keypad.findViewById(R.id.keypad8);
        final Button keypad9 = (Button) keypad.findViewById(R.id.keypad9);
        final Button keypadHash = (Button) keypad.findViewById(R.id.keypadHash);
        final Button keypadStar = (Button) keypad.findViewById(R.id.keypadStar);


        // One listener serves every button; onClick tells them apart only by label text.
        keypad0.setOnClickListener(this);
        keypad1.setOnClickListener(this);
        keypad2.setOnClickListener(this);
        keypad3.setOnClickListener(this);
        keypad4.setOnClickListener(this);
        keypad5.setOnClickListener(this);
        keypad6.setOnClickListener(this);
        keypad7.setOnClickListener(this);
        keypad8.setOnClickListener(this);
        keypad9.setOnClickListener(this);
        keypadHash.setOnClickListener(this);
        keypadStar.setOnClickListener(this);
    }

    /**
     * Toggle keypad visibility; show it if it's currently invisible, hide it otherwise.
     */
    public void toggleKeypadVisibility() {
        if (isKeypadVisible()) {
            hide();
        }
        else {
            show();
        }
    }

    public void updateKeypadArrowPosition() {
        // getX is relative to the view's parent, so the X of the row two levels up is added. For
        // example, a button at 40 in a row at 100 puts the arrow at 140. That ancestor must be a
        // LinearLayout.
        keypadArrow.setX(keypadButton.getX() + ((LinearLayout) keypadButton.getParent().getParent()).getX());
    }

    @Override
    public void onClick(View view) {
        // Only Buttons are registered, so the cast holds; the label, such as "5" or "#", is
        // forwarded.
        Button button = (Button) view;
        keypadListener.keypadClicked(button.getText().toString());
    }

    public boolean isKeypadVisible() {
        // INVISIBLE also counts as hidden here, so toggling from that state shows the keypad.
        return keypad.getVisibility() == View.VISIBLE;
    }

    public void hideIfVisible() {
        if (isKeypadVisible()) {
            hide();
        }
    }
    
    private void hide() {
        // GONE rather than INVISIBLE releases the layout space of both views.
        keypadArrow.setVisibility(View.GONE);
        keypad.setVisibility(View.GONE);
    }

    private void show() {
        // The arrow position is recomputed on every show, so it follows any layout change that
        // happened while the keypad was hidden.
        updateKeypadArrowPosition();
        keypadArrow.setVisibility(View.VISIBLE);
        keypad.setVisibility(View.VISIBLE);
    }
}
