/*
 * Tests the card screens end to end: the content menu's two buttons, choosing among several
 * members' cards, swiping between the front and back screens, and the landscape layout. Each test
 * logs in as a member whose login answer leads to a particular screen. It then opens each started
 * screen with next, so the card download has finished before the assertions run.
 */
package com.zenrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenrozo.android.util.CardViewManager;
import com.zenrozo.networkhealthidcard.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

public class CardTest extends AppTest {

    /** A finger on the card from one x to another: a horizontal swipe, or a tap where they are equal. */
    static void touch(View card, float fromX, float toX) {
        // All three events share one down time; the move sits half way, so a swipe from 300 to 100
        // passes 200 and lifts at 100, 20 ms after the press.
        long time = SystemClock.uptimeMillis();
        // y stays at 200 throughout, so only horizontal motion is reported.
        card.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void providerMenuOpensTheCardAndTheSite() {
        // This member's login leads to the content menu.
        login("3003", "5555");
        ContentActivity content = next(ContentActivity.class);
        // The view cards button starts the front screen with the card key and the provider site
        // URL as extras.
        content.findViewById(R.id.view_cards).performClick();
        Intent card = started(CardViewFrontActivity.class);
        assertEquals("P3003", card.getStringExtra(CardViewActivity.CHOICE_KEY));
        assertEquals("https://providers.example.org/network", card.getStringExtra(ContentActivity.PROVIDER_URL));

        content.findViewById(R.id.providers).performClick();
        // The provider button opens the site with a view intent instead of one of the app's
        // screens.
        Intent site = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://providers.example.org/network", site.getDataString());

        // Back leaves the menu, as on any screen.
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(content.isFinishing());
    }

    @Test
    public void chosenMemberCardIsFetchedAndShownThenFetchedAnewAfterBack() throws Exception {
        // This member's login leads to the choice list, which has three children.
        login("2002", "4321");
        LinearLayout choice = (LinearLayout) next(ChoiceActivity.class).findViewById(R.id.choice);
        assertEquals(3, choice.getChildCount());
        // The second child is a card choice, labelled with a member name from the answer.
        Button peter = (Button) choice.getChildAt(1);
        assertEquals("Peter Jones", peter.getText().toString());

        peter.performClick();
        CardViewFrontActivity front = next(CardViewFrontActivity.class);
        CardViewManager manager = new CardViewManager(app());
        // The web view loads the downloaded front file, not the remote image URL.
        assertEquals("file://" + manager.getFrontFile().getAbsolutePath(), shownImage(front.findViewById(R.id.webimage)));
        // Kept so the next choice's download can be compared with it.
        byte[] peterCard = Files.readAllBytes(manager.getFrontFile().toPath());

        // Back finishes the front screen and leaves the stored images missing, so the next choice
        // must download again.
        front.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(front.isFinishing());
        assertTrue(manager.isNeedUpdate());

        // The third choice puts its own card key on the new front screen, and its downloaded front
        // differs from the first card's.
        choice.getChildAt(2).performClick();
        assertEquals("F2002C", next(CardViewFrontActivity.class).choice);
        assertFalse(manager.isNeedUpdate());
        assertFalse(java.util.Arrays.equals(peterCard, Files.readAllBytes(manager.getFrontFile().toPath())));
    }

    @Test
    public void swipeFlipsTheCardBothWays() {
        login("1001", "1234");
        CardViewFrontActivity front = next(CardViewFrontActivity.class);
        // A swipe from right to left finishes the front screen and starts the back screen with the
        // same choice.
        touch(front.findViewById(R.id.webimage), 300, 100);
        assertTrue(front.isFinishing());
        CardViewBackActivity back = next(CardViewBackActivity.class);
        assertEquals("A1001", back.choice);
        assertEquals("file://" + new CardViewManager(app()).getBackFile().getAbsolutePath(), shownImage(back.findViewById(R.id.webimage)));

        // A swipe from left to right goes back to the front.
        touch(back.findViewById(R.id.webimage), 100, 300);
        assertEquals("A1001", next(CardViewFrontActivity.class).choice);
    }

    @Test
    public void rotationReloadsTheImageAndTapTogglesThePanelsInLandscape() {
        login("1001", "1234");
        ActivityController<CardViewFrontActivity> controller =
                Robolectric.buildActivity(CardViewFrontActivity.class, started(CardViewFrontActivity.class)).setup();
        awaitService();
        CardViewFrontActivity front = controller.get();
        View buttons = front.findViewById(R.id.buttons);
        assertEquals(View.VISIBLE, buttons.getVisibility());

        // Both the resource qualifier and the display rotation change, so resources and the
        // display size read as landscape.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(((WindowManager) front.getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Configuration landscape = new Configuration(front.getResources().getConfiguration());
        // configurationChange hands the new configuration to the running screen, which is expected
        // to hide the buttons and reload the page with a width rule.
        controller.configurationChange(landscape);
        assertEquals(View.GONE, buttons.getVisibility());
        assertTrue(shadowOf((WebView) front.findViewById(R.id.webimage)).getLastLoadDataWithBaseURL().data.contains("#imgId {width:"));

        // Equal start and end x make a tap, which shows the buttons again in landscape.
        touch(front.findViewById(R.id.webimage), 200, 200);
        assertEquals(View.VISIBLE, buttons.getVisibility());
    }
}
