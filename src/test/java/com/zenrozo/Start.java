package com.zenrozo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host here (README.md): the card service stand-in on a
 * free port, then the launcher activity. Given -Dmember and -Dpin it logs in as a user would and
 * prints the screen reached.
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity login = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        System.out.println("Started " + describe(login));
        String memberId = System.getProperty("member");
        if (memberId != null) {
            login((LoginActivity) login, memberId, System.getProperty("pin", ""));
            Intent next = shadowOf(app()).peekNextStartedActivity();
            if (next == null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            } else {
                System.out.println("Reached " + describe(next(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class))));
            }
        }
    }

    private static String describe(Activity activity) {
        return activity.getClass().getSimpleName() + ":" + describe(activity.getWindow().getDecorView());
    }

    private static String describe(View view) {
        if (view instanceof WebView) {
            return " [card image " + shownImage(view) + "]";
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            return " [" + (text.length() > 0 ? text.getText() : text.getHint()) + "]";
        } else if (view instanceof ViewGroup) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(describe(((ViewGroup) view).getChildAt(i)));
            }
            return text.toString();
        }
        return "";
    }
}
