/*
 * Shared base of the app's Robolectric tests. One card service is built when the class loads, from
 * the members file and an outbox file with port 0, and its real port goes into the service.url
 * property that ServiceClient reads on every call. The helpers drive screens the way the app is
 * used: login fills both fields and clicks, started checks which screen was launched, next builds
 * that screen from its intent, and awaitService pumps the main looper until no progress dialog
 * shows.
 */
package com.zenrozo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.zenrozo.networkhealthidcard.R;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.nio.file.Paths;

import stubs.CardService;

/**
 * Runs the app against the card service stand-in, started once on a free port, as a user would:
 * typing, pressing and waiting for the service's answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static, so every test class and test shares one running service and one outbox.
     */
    static final CardService SERVICE = startService();

    private static CardService startService() {
        try {
            CardService service = new CardService(Paths.get("stubs", "members.txt"), Paths.get("target", "outbox.txt"), 0);
            // Set before any request, since the client reads the property at request time.
            System.setProperty("service.url", "http://localhost:" + service.getPort() + "/");
            return service;
        } catch (IOException e) {
            // A static initializer cannot throw IOException, so the failure is rethrown unchecked
            // and the test classes fail to load.
            throw new IllegalStateException(e);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Types the member id and PIN into the login screen and presses Login. */
    static LoginActivity login(LoginActivity login, String memberId, String pin) {
        ((EditText) login.findViewById(R.id.memberIdEditText)).setText(memberId);
        ((EditText) login.findViewById(R.id.pinCodeEditText)).setText(pin);
        login.findViewById(R.id.login_button).performClick();
        awaitService();
        return login;
    }

    static LoginActivity login(String memberId, String pin) {
        // setup runs create, start and resume, so the screen is ready for typing.
        return login(Robolectric.buildActivity(LoginActivity.class).setup().get(), memberId, pin);
    }

    /** Runs the UI thread until the progress dialog of a service call is gone. */
    static void awaitService() {
        // Polls up to 1000 times with a 10 ms sleep, so it waits about ten seconds plus idle time
        // before giving up.
        for (int i = 0; i < 1000; i++) {
            // Idling runs the work posted to the main thread, so delivered results such as the
            // dialog's dismissal take effect.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // No dialog, a dialog of another kind, or a dismissed one means no call is pending; a
            // click that never opened a progress dialog returns at once.
            if (!(dialog instanceof ProgressDialog) || !dialog.isShowing()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("the service did not answer");
    }

    /** The file of the image that a card's web view shows. */
    static String shownImage(View card) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) card).getLastLoadDataWithBaseURL();
        // The regex keeps only the src value of the img tag; example: base B with data containing
        // <img src="x.png"> gives B followed by x.png.
        return page.baseUrl + page.data.replaceAll(".*<img src=\"([^\"]*)\".*", "$1");
    }

    /** The intent of the screen that the app started next, which must be of that class. */
    static Intent started(Class<? extends Activity> screen) {
        // getNextStartedActivity consumes the intent, so each started screen can be checked only
        // once.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the screen that the app started next, as the system would. */
    static <T extends Activity> T next(Class<T> screen) {
        // Building with the started intent gives the new screen the extras the app put on it.
        T activity = Robolectric.buildActivity(screen, started(screen)).setup().get();
        awaitService();
        return activity;
    }
}
