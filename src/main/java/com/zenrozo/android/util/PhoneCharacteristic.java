/*
 * Looks up the default display from the window manager on every call rather than caching it, so
 * after a rotation the width and height returned change to match the new orientation.
 */
package com.zenrozo.android.util;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

/**
 * The display's size in pixels, in its current orientation.
 */
public class PhoneCharacteristic {

    public static int getDisplayWidth(Context context) {
        return getDisplay(context).getWidth();
    }

    public static int getDisplayHeight(Context context) {
        return getDisplay(context).getHeight();
    }

    private static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
}
