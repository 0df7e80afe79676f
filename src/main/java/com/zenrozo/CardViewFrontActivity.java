/*
 * Shows the front face of the chosen card in a WebView and flips to CardViewBackActivity on a
 * horizontal fling. onCreate wires the logout, email, fax and provider buttons and sets the panels
 * for the rotation. It then runs a background task that updates manager through
 * CLIENT.choice(choice) when an update is needed, and afterwards loads manager.getFrontFile() at
 * the display size. The loading flag, shared by that task and onConfigurationChanged, keeps a
 * rotation from loading the image before the task has finished. onStop and onStart share the saved
 * stop time that drives the idle logout.
 */
package com.zenrozo;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.zenrozo.android.util.CardViewManager;
import com.zenrozo.android.util.PhoneCharacteristic;
import com.zenrozo.android.util.Prefs;
import com.zenrozo.networkhealthidcard.R;

import java.io.IOException;
import java.util.Calendar;

public class CardViewFrontActivity extends CardViewActivity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	
	private RelativeLayout mTitle, mButtons;
	
	/**
	 * Starts true and turns false only once the task's dialog has been dismissed without error.
	 * onConfigurationChanged reloads the image only while it is false.
	 */
	private boolean loading = true;
	
	/**
	 * Kept as a field so the task and onConfigurationChanged use the same view without looking it
	 * up again.
	 */
	private WebView webImage;
	
	/**
	 * Paired registration: added in onStart, removed in onStop.
	 */
	private BroadcastReceiver mReceiver = new ScreenReceiver();
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On a timed logout nothing below runs, so no layout, listener or image task is set up.
		if (LogoutObserver.isTimeLogout(this)) {
			LogoutObserver.logout(this);
		} else {
			setContentView(R.layout.card_front);
			
			mTitle = (RelativeLayout)findViewById(R.id.title);
			mButtons = (RelativeLayout)findViewById(R.id.buttons);
			// A tap on the title opens the send-card chooser (CardViewActivity.onClick).
			mTitle.setOnClickListener(this);
			
			ImageButton logoutButton = (ImageButton) findViewById(R.id.logout_button);
			logoutButton.setOnClickListener(new LogoutClickListener());
			
			ImageButton emailButton = (ImageButton) findViewById(R.id.email_button);
			emailButton.setOnClickListener(new EmailClickListener());
			
			ImageButton faxButton = (ImageButton) findViewById(R.id.fax_button);
			faxButton.setOnClickListener(new FaxClickListener());
			
			ImageButton providerButton = (ImageButton) findViewById(R.id.provider_button);
			
			mUrl = Prefs.getProperty(this, R.string.key_provider);
			
			// Without a provider value, the provider button borrows the fax button's background
			// and listener. The fax button becomes INVISIBLE, so it keeps its space in the layout.
			if (!TextUtils.isEmpty(mUrl)) {
				providerButton.setOnClickListener(new ProviderClickListener());
			} else {
				Drawable back = faxButton.getBackground();
				providerButton.setBackgroundDrawable(back);
				providerButton.setOnClickListener(new FaxClickListener());
				faxButton.setVisibility(View.INVISIBLE);
			}

			// skip_hiding is true only after a swipe made in landscape. It lets the
			// panel state passed in is_hidden carry over.
			displayBars(getIntent().getBooleanExtra(SKIP_HIDING, false));
			
			webImage = (WebView)findViewById(R.id.webimage);
			setupWebView(webImage);
			
			// The dialog is shown on the main thread before the update and dismissed on it
			// afterwards. It cannot be cancelled, so the user waits for the first load.
			new AsyncTask<String, Integer, Boolean>() {
				private final ProgressDialog dialog = new ProgressDialog(CardViewFrontActivity.this);

				@Override
				protected Boolean doInBackground(final String... params) {
					if (manager.isNeedUpdate()) {
						try {
							manager.update(CLIENT.choice(choice).getResponse());
							
							// Reached only after a successful update. The field already starts
							// true, so a rotation during the task skips the reload either way.
							loading = true;
							
						} catch (IOException e) {
							// A failed update is only logged, and the task still returns true so
							// the stored front file is shown.
							LOG.error(e);
						}
					}
					return true;
				}

				@Override
				protected void onPostExecute(final Boolean result) {
					try {
						dialog.dismiss();
						
						// This sits after dismiss inside the try. If dismiss throws, loading stays
						// true and later rotations skip the reload, but loadImage below still
						// runs.
						loading = false;
						
					} catch (Exception e) {}
					
					loadImage(
							webImage,
							manager.getFrontFile(),
							PhoneCharacteristic.getDisplayWidth(CardViewFrontActivity.this),
							PhoneCharacteristic.getDisplayHeight(CardViewFrontActivity.this));
				}

				@Override
				protected void onPreExecute() {
					dialog.setCancelable(false);
					dialog.setMessage("Loading ID Card...");
					dialog.show();
				}
			}.execute();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mReceiver, filter);
		
		// The receiver is registered before this check, so onStop can always unregister it.
		if (LogoutObserver.isTimeLogout(this)) {
			LogoutObserver.logout(this);
		} else {
			final Calendar calendar = Calendar.getInstance();
			final long currentTime = calendar.getTimeInMillis();
			final long last_time = Prefs.getLongProperty(this, R.string.key_last_activity_time);
			
			if (last_time != 0) {
				final int activity_interval = Integer.valueOf(getString(R.string.activity_interval));
				
				// The idle limit is hours converted to milliseconds in int arithmetic. For
				// example, activity_interval 1 gives 3,600,000 ms, and values up to 596 stay
				// within int range.
				if (currentTime - last_time >= 3600 * activity_interval * 1000) {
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
		final long currentTime = calendar.getTimeInMillis();
		
		// This is the stop time onStart compares against; 0 there means the idle check is skipped.
		Prefs.setLongProperty(this, R.string.key_last_activity_time, currentTime);
	}
	
	/**
	 * Sends the choice, skip_hiding and the panel state to the back face, then finishes this face
	 * so flipping never stacks faces.
	 */
	private void startBack(final boolean isSkipHiding) {
		final Intent intent = new Intent(this, CardViewBackActivity.class);
		intent.putExtra(CHOICE_KEY, choice);
		intent.putExtra(SKIP_HIDING, isSkipHiding);
		intent.putExtra(IS_PANEL_HIDDEN, isPanelsHidden);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onDown(final MotionEvent e) {
		// Every touch begins here, so each gesture re-checks the timed logout.
		if (LogoutObserver.isTimeLogout(this)) {
			LogoutObserver.logout(this);
		}
		
		return false;
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		final float e1X = e1.getX();
		final float e2X = e2.getX();
		
		// The gesture needs a horizontal speed above 400 and a start x that differs from the end
		// x. For example, velocityX 900 with x going from 300 to 80 flips to the back face.
		// Passing isLandscape carries the panel state over only in landscape.
		if (Math.abs(velocityX) > 400 && e1X != e2X) {
			startBack(isLandscape);
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onLongPress(final MotionEvent e) {
	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
		return false;
	}
 
	@Override
	public void onShowPress(final MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		// Only landscape toggles the panels; in portrait they stay shown.
		if (isLandscape) {
			switchBars();
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(final MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(final MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(final MotionEvent e) {
		return false;
	}
	
	/**
	 * Portrait shows the panels. Landscape hides them unless a landscape swipe led here, in which
	 * case the is_hidden extra restores the other face's state.
	 */
	private void displayBars(final boolean landscapeSwipe) {
		final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mOrientation = display.getOrientation() + 1;

        // rotation + 1: 2 and 4 are the two landscape rotations
        if (mOrientation == 2 || mOrientation == 4) {
			isLandscape = true;
			
			if (landscapeSwipe) {
				final boolean isHidden = getIntent().getBooleanExtra(IS_PANEL_HIDDEN, false);
				
				if (isHidden) {
					hidePanels();
				} else {
					showPanels();
				}
			} else {
				hidePanels();
			}
		} else {
			isLandscape = false;
			
			showPanels();
		}
	}
	
	private void showPanels() {
		mTitle.setVisibility(View.VISIBLE);
		mButtons.setVisibility(View.VISIBLE);
		isPanelsHidden = false;
	}
	
	private void hidePanels() {
		mTitle.setVisibility(View.GONE);
		mButtons.setVisibility(View.GONE);
		isPanelsHidden = true;
	}
	
	/**
	 * Changes both panels and isPanelsHidden together, so the flag sent by startBack matches what
	 * is on screen.
	 */
	private void switchBars() {
		if (isPanelsHidden) {
			mTitle.setVisibility(View.VISIBLE);
			mButtons.setVisibility(View.VISIBLE);
			isPanelsHidden = false;
		} else {
			mTitle.setVisibility(View.GONE);
			mButtons.setVisibility(View.GONE);
			isPanelsHidden = true;
		}
	}
	
	@Override
	public void onConfigurationChanged(final Configuration conf) {
		super.onConfigurationChanged(conf);

		// Before the first load finishes, a rotation only re-applies the panel rule. The task's
		// onPostExecute then loads the front image at the display size of that moment.
		if (!loading) {
			setupWebView(webImage);
			
			loadImage(
					webImage,
					manager.getFrontFile(),
					PhoneCharacteristic.getDisplayWidth(this),
					PhoneCharacteristic.getDisplayHeight(this));
		}
		
		// No carry-over after a rotation: landscape hides the panels and portrait shows them.
		displayBars(false);
	}
}
