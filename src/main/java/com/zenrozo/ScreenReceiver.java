/*
 * Ties screen broadcasts to the idle logout kept in LogoutObserver. Screen off writes the current
 * time under the same last-activity key that LogoutTest backdates to trigger the idle check, so an
 * off followed by an on in quick succession keeps the session. Any other action matches neither
 * branch and is ignored.
 */
package com.zenrozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrozo.android.util.Prefs;
import com.zenrozo.networkhealthidcard.R;

import java.util.Calendar;

/**
 * Screen on/off receiver of the logged-in screens. Screen off stamps the last-activity time, as
 * onStop does; screen on runs the idle check and logs out when it fires.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            Prefs.setLongProperty(context, R.string.key_last_activity_time, Calendar.getInstance().getTimeInMillis());
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && LogoutObserver.isTimeLogout(context)) {
            LogoutObserver.logout(context);
        }
    }
}
