/*
 * Holds the idle-timeout check and forced logout shared by the activities. isTimeLogout compares
 * the current time with the stored last-activity time and also overwrites it, so each check counts
 * as activity. logout ends the session, clears cards and returns to LoginActivity.
 */
package com.zenrozo;

import android.content.Context;
import android.content.Intent;

import com.zenrozo.android.service.client.ServiceClient;
import com.zenrozo.android.util.CardViewManager;
import com.zenrozo.android.util.Prefs;
import com.zenrozo.networkhealthidcard.R;

import java.util.Calendar;

public class LogoutObserver {

    public static void logout(Context context) {
        ServiceClient.getInstance().logout();

        new CardViewManager(context).clear();

        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static boolean isTimeLogout(Context context) {
        long last_time = Prefs.getLongProperty(context,
                R.string.key_last_activity_time);

        Calendar calendar = Calendar.getInstance();
        long current_time = calendar.getTimeInMillis();

        int activity_interval = Integer.valueOf(context.getString(R.string.activity_interval));
        writeNewEventTime(context);
        // activity_interval is in hours: with 1 the limit is 3,600,000 ms. The comparison uses the
        // time read before writeNewEventTime ran.
        return ((current_time - last_time) >= (60 * 1000 * 60 * activity_interval));
    }

    private static void writeNewEventTime(Context context) {
        Prefs.setLongProperty(context, R.string.key_last_activity_time, Calendar.getInstance().getTimeInMillis());
    }

}
