/*
 * Lists one button per item of the client's login response and opens the front card face for the
 * item tapped. onCreate sets the layout, stores this instance in the static ACTIVITY field, wires
 * the logout button and builds the list through onNewIntent, which rebuilds it on each call. Like
 * the card faces, onStop saves the current time and onStart compares against it, logging out and
 * starting LoginActivity once the gap reaches activity_interval hours.
 */
package com.zenrozo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zenrozo.android.service.client.ServiceClient;
import com.zenrozo.android.service.entity.Response;
import com.zenrozo.android.service.entity.ResponseItem;
import com.zenrozo.android.util.ButtonUtil;
import com.zenrozo.android.util.CardViewManager;
import com.zenrozo.android.util.Prefs;
import com.zenrozo.networkhealthidcard.R;

import java.util.Calendar;

public class ChoiceActivity extends Activity {
	
	/**
	 * Set to the most recently created instance in onCreate.
	 */
	public static ChoiceActivity ACTIVITY;
	
	private LinearLayout choice;
	
	private static final ServiceClient CLIENT = ServiceClient.getInstance();
	
	private BroadcastReceiver mReceiver = new ScreenReceiver();
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choice);
		
		ACTIVITY = this;
		
		ImageButton logoutButton = (ImageButton) findViewById(R.id.logout_button);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// A timed logout takes precedence. Otherwise the client is logged out,
				// CardViewManager.clear() runs, and LoginActivity is started with
				// FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an existing
				// LoginActivity in the task.
				if (LogoutObserver.isTimeLogout(ChoiceActivity.this)) {
					LogoutObserver.logout(ChoiceActivity.this);
				} else {
					CLIENT.logout();
					
					(new CardViewManager(ChoiceActivity.this)).clear();
					
					final Intent intent = new Intent(ChoiceActivity.this, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});
		
		choice = (LinearLayout) findViewById(R.id.choice);
		// Calling onNewIntent directly builds the first list through the same code that later
		// intents use.
		onNewIntent(getIntent());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Registered before the logout checks, so onStop's unregister always has a matching
		// registration.
		registerReceiver(mReceiver, filter);
		
		if (LogoutObserver.isTimeLogout(this)) {
			LogoutObserver.logout(this);
		} else {
			final Calendar calendar = Calendar.getInstance();
			final long current_time = calendar.getTimeInMillis();
			final long last_time = Prefs.getLongProperty(this, R.string.key_last_activity_time);
			
			if (last_time != 0) {
				final int activity_interval = Integer.valueOf(getString(R.string.activity_interval));
				
				// The limit is computed in int milliseconds. For example, activity_interval 3
				// gives 10,800,000 ms, or three hours. A stored time of 0 skips this check.
				if (current_time - last_time >= 3600 * activity_interval * 1000) {
					CLIENT.logout();
					
					(new CardViewManager(this)).clear();
					
					final Intent intent = new Intent(this, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		unregisterReceiver(mReceiver);
		
		final Calendar calendar = Calendar.getInstance();
		final long current_time = calendar.getTimeInMillis();
		
		Prefs.setLongProperty(this, R.string.key_last_activity_time, current_time);
	}
	
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		
		// Clearing first keeps a repeated call from adding a second set of buttons.
		choice.removeAllViews();
		
		Response response = CLIENT.getLoginResponse();
		
		// Each button shows the item's value, while the item's key is what travels to
		// CardViewFrontActivity as CHOICE_KEY. An empty list leaves no buttons.
		for (final ResponseItem item : response.getResponseList()) {
			Button button = new Button(this);
			ButtonUtil.setupButton(button);
			button.setWidth(LayoutParams.FILL_PARENT);
			button.setHeight(LayoutParams.WRAP_CONTENT);
			button.setText(item.getValue());
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					if (LogoutObserver.isTimeLogout(ChoiceActivity.this)) {
						LogoutObserver.logout(ChoiceActivity.this);
					} else {
						// This activity is not finished, so it stays below the card face that
						// opens.
						Intent intent = new Intent(ChoiceActivity.this, CardViewFrontActivity.class);
						intent.putExtra(CardViewActivity.CHOICE_KEY, item.getKey());
						startActivity(intent);
					}
				}
			});
			
			choice.addView(button);
		}
	}
}
