/*
 * Tests ending the session: the logout buttons on the card, choice and content screens, and the
 * logout after an idle hour. idle backdates the last-activity time in Prefs, and screen replays
 * screen broadcasts to the receivers the app registered, so the time checks run without any real
 * waiting.
 */
package com.zenrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Activity;
import android.widget.LinearLayout;

import com.zenrozo.android.service.client.ServiceClient;
import com.zenrozo.android.util.CardViewManager;
import com.zenrozo.android.util.Prefs;
import com.zenrozo.networkhealthidcard.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

public class LogoutTest extends AppTest {

    static void idle(long minutes) {
        // Example: idle(61) stores now minus 61 × 60 × 1000 = 3,660,000 ms, one minute past the
        // hour.
        Prefs.setLongProperty(app(), R.string.key_last_activity_time, System.currentTimeMillis() - minutes * 60 * 1000);
    }

    /** The screen turns off or on: Android hands each receiver that a screen registered that screen as its context. */
    static void screen(Activity screen, String action) {
        for (ShadowApplication.Wrapper registered : shadowOf(app()).getRegisteredReceivers()) {
            // Only receivers whose filter lists the action get it, as with a real broadcast.
            if (registered.getIntentFilter().hasAction(action)) {
                // The screen is passed as the context, so a logout started by the receiver runs
                // from that screen.
                registered.getBroadcastReceiver().onReceive(screen, new Intent(action));
            }
        }
    }

    @Test
    public void logoutButtonsEndTheSessionAndReturnToLogin() {
        login("2002", "4321");
        ChoiceActivity choice = next(ChoiceActivity.class);
        ((LinearLayout) choice.findViewById(R.id.choice)).getChildAt(0).performClick();
        CardViewFrontActivity front = next(CardViewFrontActivity.class);
        front.findViewById(R.id.logout_button).performClick();
        // The login screen is started with CLEAR_TOP and the choice screen behind the card is
        // finishing, so the session's screens are gone.
        assertTrue((started(LoginActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(choice.isFinishing());
        // Logout also deletes the stored card images and drops the client's session.
        assertTrue(new CardViewManager(app()).isNeedUpdate());
        assertFalse(ServiceClient.getInstance().isLogged());

        // The screen left behind sends with the forgotten session, which the service refuses.
        front.findViewById(R.id.email_button).performClick();
        SendTest.send(R.id.emailEditText, "member@example.org");
        assertEquals("Error: Session expired, please log in again", ShadowToast.getTextOfLatestToast());

        login("2002", "4321");
        // The choice and content screens' logout buttons return to login in the same way.
        next(ChoiceActivity.class).findViewById(R.id.logout_button).performClick();
        started(LoginActivity.class);
        login("3003", "5555");
        next(ContentActivity.class).findViewById(R.id.logout_button).performClick();
        started(LoginActivity.class);
        assertFalse(ServiceClient.getInstance().isLogged());
    }

    @Test
    public void idleHourLogsOutOnScreenOnOrTheNextTap() {
        login("3003", "5555");
        ContentActivity content = next(ContentActivity.class);
        // Screen off stamps the time, so turning it on again is within the hour.
        idle(61);
        screen(content, Intent.ACTION_SCREEN_OFF);
        screen(content, Intent.ACTION_SCREEN_ON);
        // Nothing was started and the session stays, because the screen off replaced the backdated
        // stamp.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(ServiceClient.getInstance().isLogged());

        idle(61);
        // Without a screen off first the backdated stamp stands, so screen on logs out and opens
        // the login screen.
        screen(content, Intent.ACTION_SCREEN_ON);
        started(LoginActivity.class);
        assertFalse(ServiceClient.getInstance().isLogged());

        login("3003", "5555");
        content = next(ContentActivity.class);
        idle(61);
        // A tap after an idle hour also logs out instead of opening the card.
        content.findViewById(R.id.view_cards).performClick();
        started(LoginActivity.class);
        assertFalse(ServiceClient.getInstance().isLogged());
    }
}
