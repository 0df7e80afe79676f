/*
 * Applies the shared button background drawable and white text colour to whatever button is passed
 * in, changing it in place and keeping no state.
 */
package com.zenrozo.android.util;

import android.graphics.Color;
import android.widget.Button;

import com.zenrozo.networkhealthidcard.R;

/**
 * Gives a button the app's look: the button selector (darker while pressed) with white text.
 */
public class ButtonUtil {

    public static void setupButton(Button button) {
        button.setBackgroundResource(R.drawable.button);
        button.setTextColor(Color.WHITE);
    }
}
