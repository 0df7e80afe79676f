/*
 * Tests sending the card from its front screen by email or fax through the send dialogs. send
 * fills the latest dialog's field and presses Send, and lastSent reads the newest line of the
 * outbox file that the card service was given. Each test therefore checks both the toast and the
 * recorded line, which holds the request kind, member id, card key and sent value, separated by
 * tabs.
 */
package com.zenrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zenrozo.networkhealthidcard.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class SendTest extends AppTest {

    /** Types into the open send dialog's field and presses Send; returns the dialog. */
    static AlertDialog send(int field, String text) {
        // The latest dialog is the one the preceding click opened; a dialog left open after
        // invalid input is used again by the next call.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        // awaitService returns at once when no progress dialog shows, as after input the screen
        // refuses.
        dialog.findViewById(R.id.sendButton).performClick();
        awaitService();
        return dialog;
    }

    static String lastSent() throws Exception {
        List<String> outbox = Files.readAllLines(Paths.get("target", "outbox.txt"));
        // Only the last line is read, which is the record of the most recent send.
        return outbox.get(outbox.size() - 1);
    }

    @Test
    public void emailButtonSendsTheCardToAValidAddress() throws Exception {
        login("1001", "1234");
        CardViewFrontActivity front = next(CardViewFrontActivity.class);
        front.findViewById(R.id.email_button).performClick();

        // An address with nothing after the @ is refused with a toast, and the dialog stays open
        // for another try.
        AlertDialog dialog = send(R.id.emailEditText, "member@");
        assertEquals("Incorrect Email", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The spaces around the address are gone in the recorded line, and the successful send
        // closes the dialog.
        send(R.id.emailEditText, " member@example.org ");
        assertFalse(dialog.isShowing());
        assertEquals("Card has been sent to Email", ShadowToast.getTextOfLatestToast());
        assertEquals("email\t1001\tA1001\tmember@example.org", lastSent());
    }

    @Test
    public void faxNeedsTenCharactersAndTakesTheProviderButtonWithoutASite() throws Exception {
        login("1001", "1234");
        CardViewFrontActivity front = next(CardViewFrontActivity.class);
        // This member's login kept no provider site, so the fax button is hidden and the provider
        // button opens the fax dialog instead.
        assertEquals(View.INVISIBLE, front.findViewById(R.id.fax_button).getVisibility());
        front.findViewById(R.id.provider_button).performClick();

        // Nine characters are refused and the dialog stays open; the ten below are sent.
        AlertDialog dialog = send(R.id.faxEditText, "555123456");
        assertEquals("Invalid Fax", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        send(R.id.faxEditText, "5551234567");
        assertEquals("Card has been sent to Fax", ShadowToast.getTextOfLatestToast());
        assertEquals("fax\t1001\tA1001\t5551234567", lastSent());
    }

    @Test
    public void titleOpensTheChooserThatSendsByEmailOrFax() throws Exception {
        login("1001", "1234");
        CardViewFrontActivity front = next(CardViewFrontActivity.class);
        // Tapping the title opens a chooser listing Email then Fax; item 1 opens the fax dialog
        // and item 0 the email dialog.
        front.findViewById(R.id.title).performClick();
        ShadowAlertDialog chooser = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("Email", chooser.getItems()[0].toString());
        assertEquals("Fax", chooser.getItems()[1].toString());
        chooser.clickOnItem(1);
        send(R.id.faxEditText, "5550001111");
        assertEquals("fax\t1001\tA1001\t5550001111", lastSent());

        front.findViewById(R.id.title).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        send(R.id.emailEditText, "family@example.org");
        assertEquals("email\t1001\tA1001\tfamily@example.org", lastSent());
    }

    @Test
    public void providerButtonOpensTheSiteKeptAtLogin() {
        login("3003", "5555");
        next(ContentActivity.class).findViewById(R.id.view_cards).performClick();
        CardViewFrontActivity front = next(CardViewFrontActivity.class);
        // With a site kept at login the fax button shows, and the provider button opens that site
        // instead of a dialog.
        assertEquals(View.VISIBLE, front.findViewById(R.id.fax_button).getVisibility());
        front.findViewById(R.id.provider_button).performClick();
        Intent site = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://providers.example.org/network", site.getDataString());
    }
}
