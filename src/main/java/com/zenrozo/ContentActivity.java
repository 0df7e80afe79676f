/*
 * Shows the signed-in home screen with three actions (view cards, open the provider site, log out)
 * and enforces an idle timeout around them. Lifecycle and input methods first ask LogoutObserver
 * whether the idle limit has passed, and if so hand control to its logout, which ends the session,
 * clears cards and returns to LoginActivity. The last-activity time lives in Prefs and is shared
 * with LoginActivity and LogoutObserver. onStop writes it so the next onStart can measure how long
 * the screen was away.
 */
package com.zenrozo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zenrozo.android.service.client.ServiceClient;
import com.zenrozo.android.service.entity.Response;
import com.zenrozo.android.service.entity.ResponseItem;
import com.zenrozo.android.util.CardViewManager;
import com.zenrozo.android.util.Prefs;
import com.zenrozo.networkhealthidcard.R;

import java.util.Calendar;

public class ContentActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra key under which LoginActivity passes the provider URL; it is also forwarded to
     * CardViewFrontActivity when a single card opens.
     */
    public static final String PROVIDER_URL = "provider_url";
    private static final ServiceClient CLIENT = ServiceClient.getInstance();

    private LinearLayout mViewCards;
    private LinearLayout mProviders;
    private ImageButton mLogout;

    /**
     * Provider URL from the launching intent, used by the providers button and passed on when
     * opening a single card.
     */
    private String mUrl;

    /**
     * Registered in onStart and unregistered in onStop; the two calls must stay paired, since
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content);

        Intent intent = getIntent();
        mUrl = intent.getStringExtra(PROVIDER_URL);

        mViewCards = (LinearLayout) findViewById(R.id.view_cards);
        mViewCards.setOnClickListener(this);

        mProviders = (LinearLayout) findViewById(R.id.providers);
        mProviders.setOnClickListener(this);

        mLogout = (ImageButton) findViewById(R.id.logout_button);
        mLogout.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);

        // isTimeLogout also stores the current time as the last activity time, so the check itself
        // counts as activity.
        if (LogoutObserver.isTimeLogout(this)) {
            LogoutObserver.logout(this);
        } else {
            Calendar calendar = Calendar.getInstance();
            long current_time = calendar.getTimeInMillis();
            long last_time = Prefs.getLongProperty(this,
                    R.string.key_last_activity_time);
            if (last_time != 0) {
                int activity_interval = Integer.valueOf(getString(R.string.activity_interval));
                // activity_interval is a count of hours: with a value of 2 the limit is 7,200,000
                // ms. On expiry the same steps as the logout button run.
                if ((current_time - last_time) >= (3600000 * activity_interval)) {
                    CLIENT.logout();
                    new CardViewManager(this).clear();

                    Intent intent = new Intent(this,
                            LoginActivity.class);
                    // If LoginActivity is already in the back stack, CLEAR_TOP finishes the
                    // activities above it, including this one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    this.startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(mReceiver);
        // Stamping the time on leaving lets the next onStart or isTimeLogout measure how long the
        // app was away.
        Prefs.setLongProperty(this, R.string.key_last_activity_time, Calendar.getInstance().getTimeInMillis());
    }

    @Override
    public void onClick(View v) {
        if (LogoutObserver.isTimeLogout(this)) {
            LogoutObserver.logout(this);
        } else {
            switch (v.getId()) {
                case R.id.view_cards:

                    Response response = CLIENT.getLoginResponse();

                    // Exactly one member skips the choice screen and opens that member's card
                    // directly; zero or several members go to ChoiceActivity.
                    if (response.getResponseList().size() == 1) {
                        ResponseItem item = response.getResponseList().get(0);

                        Intent intent = new Intent(ContentActivity.this, CardViewFrontActivity.class);
                        intent.putExtra(CardViewActivity.CHOICE_KEY, item.getKey());
                        intent.putExtra(PROVIDER_URL, mUrl);
                        startActivity(intent);
                    } else {

                        Intent intent = new Intent(
                                ContentActivity.this,
                                ChoiceActivity.class
                        );

                        startActivity(intent);
                    }
                    break;
                case R.id.providers:
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(mUrl));
                    startActivity(i);
                    break;
                case R.id.logout_button:
                    CLIENT.logout();
                    new CardViewManager(this).clear();

                    Intent intent = new Intent(this,
                            LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    this.startActivity(intent);
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (LogoutObserver.isTimeLogout(this)) {
            LogoutObserver.logout(this);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        // After a timed-out logout, returning false keeps the key from the default handling.
        return false;
    }
}
