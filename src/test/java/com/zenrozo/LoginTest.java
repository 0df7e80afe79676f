/*
 * Tests the login screen: which screen each member's login opens, how refusals, empty fields, an
 * unreachable service and a missing network are reported, and how the saved login is restored and
 * forgotten. The three member logins cover the three routes, content menu, card front and choice
 * list, each checked through the intent the app started.
 */
package com.zenrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenrozo.android.util.Prefs;
import com.zenrozo.networkhealthidcard.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    @Test
    public void loginOpensTheScreenThatTheAnswerCallsFor() {
        login("3003", "5555");
        Intent content = started(ContentActivity.class);
        assertEquals("https://providers.example.org/network", content.getStringExtra(ContentActivity.PROVIDER_URL));
        // The provider site from the login answer is also kept in Prefs, where SendTest later
        // finds it behind the card screen's provider button.
        assertEquals("https://providers.example.org/network", Prefs.getProperty(app(), R.string.key_provider));

        login("1001", "1234");
        // This member's login skips both the menu and the choice list and opens the card front
        // with the card key as an extra.
        assertEquals("A1001", started(CardViewFrontActivity.class).getStringExtra(CardViewActivity.CHOICE_KEY));

        login("2002", "4321");
        started(ChoiceActivity.class);
    }

    @Test
    public void refusedOrIncompleteLoginStaysOnTheLoginScreen() {
        // A wrong PIN gets a refusal whose message the screen puts in its toast.
        login("2002", "0000");
        assertEquals("Couldn't login: Invalid member id or PIN", ShadowToast.getTextOfLatestToast());
        // Each empty field gets its own message.
        login("", "4321");
        assertEquals("Member Id is empty", ShadowToast.getTextOfLatestToast());
        login("2002", "");
        assertEquals("Pin is empty", ShadowToast.getTextOfLatestToast());

        String url = System.getProperty("service.url");
        // Points the client at a port nothing answers on, so the request fails and ServiceTask
        // shows a service error; the finally restores the real URL for the tests after this one.
        System.setProperty("service.url", "http://localhost:1/");
        try {
            login("2002", "4321");
        } finally {
            System.setProperty("service.url", url);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Service error: "));

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network NetworkUtil reports offline, and the screen toasts instead of
        // logging in.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        login("2002", "4321");
        assertEquals("There is no network connection", ShadowToast.getTextOfLatestToast());
        // The queue of started screens is empty, so none of these failed logins opened a screen.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void savedLoginFillsTheNextStartUntilForgotten() {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) first.findViewById(R.id.saveLoginInfoCheckBox)).setChecked(true);
        login(first, "2002", "4321");
        started(ChoiceActivity.class);

        // A fresh login screen reads the saved pair back and shows the box checked.
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("2002", ((EditText) second.findViewById(R.id.memberIdEditText)).getText().toString());
        assertEquals("4321", ((EditText) second.findViewById(R.id.pinCodeEditText)).getText().toString());
        CheckBox box = (CheckBox) second.findViewById(R.id.saveLoginInfoCheckBox);
        assertTrue(box.isChecked());

        // An empty member id unchecks the box, which forgets the pair.
        login(second, "", "4321");
        assertFalse(box.isChecked());
        LoginActivity third = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // After the pair is forgotten, the next screen starts with an empty PIN and the box
        // unchecked.
        assertEquals("", ((EditText) third.findViewById(R.id.pinCodeEditText)).getText().toString());
        assertFalse(((CheckBox) third.findViewById(R.id.saveLoginInfoCheckBox)).isChecked());
    }
}
