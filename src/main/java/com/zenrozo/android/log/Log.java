/*
 * One shared logger that sends errors to the platform log under a single fixed tag, with the
 * throwable's stack trace attached.
 */
package com.zenrozo.android.log;

/**
 * The app's log, written to android.util.Log.
 */
public class Log {

    private static final String TAG = "NetworkHealthIdCard";
    private static final Log INSTANCE = new Log();

    public static Log getInstance() {
        return INSTANCE;
    }

    public void error(Throwable e) {
        // String.valueOf turns a null message into the text "null" instead of passing null on.
        android.util.Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
