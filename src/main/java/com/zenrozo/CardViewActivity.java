/*
 * Base activity for screens that show a card image in a WebView and let the user send that card by
 * email or fax, open a provider link, or log out. onCreate reads the card choice and the provider
 * URL from the launching intent. The send tasks later pass that choice, with the typed address or
 * number, to the service client. Every listener except the logout one first asks LogoutObserver
 * whether the session has timed out, and if so logs out instead of acting. Images are shown
 * through loadImage, which wraps the file in a small HTML page and picks a WebView zoom from the
 * image and screen sizes.
 */
package com.zenrozo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenrozo.android.log.Log;
import com.zenrozo.android.service.client.ServiceClient;
import com.zenrozo.android.service.client.ServiceResponse;
import com.zenrozo.android.util.ButtonUtil;
import com.zenrozo.android.util.CardViewManager;
import com.zenrozo.android.util.ServiceTask;
import com.zenrozo.android.util.ToastUtil;
import com.zenrozo.networkhealthidcard.R;

import java.io.File;
import java.io.IOException;

/**
 * Subclasses wire the protected listeners to their own buttons. The activity itself is the click
 * handler that opens the email-or-fax chooser.
 */
public abstract class CardViewActivity extends Activity implements OnClickListener{
	
    /**
     * Static singletons, so every instance and every inner task shares the same client and log.
     */
    protected static final ServiceClient CLIENT = ServiceClient.getInstance();
    protected static final Log LOG = Log.getInstance();
    protected static final int ORIENTATION_LANDSCAPE = 4;

    public static final String CHOICE_KEY = "choice";
    public static final String SKIP_HIDING = "skip_hiding";
    public static final String IS_PANEL_HIDDEN = "is_hidden";
    
    private static final String EMAIL_ADDRESS_REGEX = 
    	"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";
    
    /**
     * Static, so it holds the URL from whichever instance ran onCreate last; ProviderClickListener
     * opens it.
     */
    protected static String mUrl;
    
    /**
     * Created in onCreate and cleared on the back key and on logout.
     */
    protected CardViewManager manager;
    
    protected boolean isLandscape = false;
    protected boolean isPanelsHidden = false;
    
    /**
     * Card identifier taken from the CHOICE_KEY extra and sent with every email or fax request.
     */
    protected String choice;

    protected int mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = new CardViewManager( this );
        // Reads through getExtras(), so the launching intent must carry an extras bundle. If the
        // PROVIDER_URL extra is absent, getStringExtra returns null and mUrl is set to null.
        choice = getIntent().getExtras().getString(CHOICE_KEY);
        mUrl = getIntent().getStringExtra(ContentActivity.PROVIDER_URL);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
                        
        // The timeout check comes first, so a timed-out session logs out even when the key is
        // back. The key is still passed to the superclass afterwards.
        if (LogoutObserver.isTimeLogout(this)) {
            LogoutObserver.logout(this);
        }
        
    	else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Only the first back press, with repeat count 0, clears the manager and finishes;
            // repeats from a held key skip this.
            manager.clear();
            finish();
        }
        
        // Runs for every key, so the default handling still applies after finish().
        return super.onKeyDown( keyCode, event );
        
    }
    
	/**
	 * Click handler for the send button. It shows a chooser with Email at index 0 and Fax at index
	 * 1, plus Cancel. Each choice checks the timeout again, then the access flag from resources,
	 * before building its own input dialog.
	 */
	public void onClick(View v) {
		
        if (LogoutObserver.isTimeLogout(this)) {
            LogoutObserver.logout(this);
        }
        
        else {
			final Resources res = getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(res.getString(R.string.send_card_title));
			// The order matters because which, in the item listener, is an index into this array.
			CharSequence[] items = {res.getString(R.string.email_button), res.getString(R.string.fax_button)};
	        // Inside the anonymous listeners this refers to the listener, so the activity is
	        // captured here for the builders and toasts.
	        final Activity activity = CardViewActivity.this;
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
					if(LogoutObserver.isTimeLogout(CardViewActivity.this)){
						LogoutObserver.logout(CardViewActivity.this);
					}
					else if (which == 0){
						// The email_access boolean resource gates the feature; when it is false,
						// only a toast is shown.
						if(res.getBoolean(R.bool.email_access)){
		    		    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    		    	builder.setTitle(getResources().getString(R.string.email_title));
		    		    	builder.setCancelable(true);
		    		        LayoutInflater inflater = (LayoutInflater) activity
		    		        	.getSystemService(LAYOUT_INFLATER_SERVICE);
		    		        final View layout = inflater.inflate(R.layout.send_email_dialog, 
		    		        		(ViewGroup)findViewById(R.id.layout_root));
		    		        builder.setView(layout);
		    		        // Associate with button
		    		        Button sendButton = (Button)layout.findViewById(R.id.sendButton);
		    		        ButtonUtil.setupButton(sendButton);
		    		        Button closeButton = (Button)layout.findViewById(R.id.closeButton);
		    		        ButtonUtil.setupButton(closeButton);
		    		        // Show the dialog
		    		        final AlertDialog sendDialog = builder.create();
		    		        sendDialog.show();
		    		        // Set an onClickListener
		    		        sendButton.setOnClickListener(new OnClickListener() {
		    		        	public void onClick(View v) {
		    						if(LogoutObserver.isTimeLogout(CardViewActivity.this)){
		    							LogoutObserver.logout(CardViewActivity.this);
		    						}
		    						else{
		    							EditText emailEditText = (EditText) layout.findViewById(R.id.emailEditText);
		    				            // Attached on each Send press. From then on, every key in
		    				            // the field runs the timeout check and returns false, so
		    				            // the key still reaches the text field.
		    				            emailEditText.setOnKeyListener(new OnKeyListener() {
		
		    								public boolean onKey(View v, int keyCode, KeyEvent event) {
		    									if(LogoutObserver.isTimeLogout(CardViewActivity.this)){
		    										LogoutObserver.logout(CardViewActivity.this);
		    									}
		    									return false;
		    								}
		    				            });
		    				            
		    							String email = emailEditText.getText().toString().trim();
		    				            
		    	   		                // Only a full regex match starts SendMailTask, and the
		    	   		                // dialog closes as soon as the task is started. A
		    	   		                // non-matching address keeps the dialog open and shows a
		    	   		                // toast.
		    	   		                if (email.matches(EMAIL_ADDRESS_REGEX)) {
		    	                    		new SendMailTask()
		    	                    			.execute(email);
		    	                    		sendDialog.dismiss();
		    	   		                }
		    	   		                else{
		    	   		                	ToastUtil.showText(activity, "Incorrect Email");
		    	   		                }
		    						}
		    		        	}
		    		        });
		    		        closeButton.setOnClickListener(new OnClickListener() {
		    		        	public void onClick(View v) {
									if(LogoutObserver.isTimeLogout(CardViewActivity.this)){
										LogoutObserver.logout(CardViewActivity.this);
									}
									else{
			    		        		sendDialog.cancel();
									}
		    		        	}
		    		        });
						}else{
		   		        	ToastUtil.showText(activity, "You don't have access to send email");
						}
			            
					}
					else 
						if(which == 1){
							// Mirrors the email branch: fax_access gates it, and send_fax_dialog
							// supplies faxEditText.
							if(res.getBoolean(R.bool.fax_access)){
					        	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					        	builder.setTitle(res.getString(R.string.fax_title));
					        	builder.setCancelable(true);
					            LayoutInflater inflater = (LayoutInflater) activity
					            	.getSystemService(LAYOUT_INFLATER_SERVICE);
					            final View layout = inflater.inflate(R.layout.send_fax_dialog, 
					            		(ViewGroup)findViewById(R.id.layout_root));
					            builder.setView(layout);
					            Button sendButton = (Button)layout.findViewById(R.id.sendButton);
					            ButtonUtil.setupButton(sendButton);
					            Button closeButton = (Button)layout.findViewById(R.id.closeButton);
						        ButtonUtil.setupButton(closeButton);
					            final AlertDialog sendDialog = builder.create();
					            sendDialog.show();
					            sendButton.setOnClickListener(new OnClickListener() {
					            	public void onClick(View v) {
										if(LogoutObserver.isTimeLogout(CardViewActivity.this)){
											LogoutObserver.logout(CardViewActivity.this);
										}
										else{
											EditText faxEditText = (EditText) layout.findViewById(R.id.faxEditText);
					    		            faxEditText.setOnKeyListener(new OnKeyListener() {

												public boolean onKey(View v, int keyCode, KeyEvent event) {
													if(LogoutObserver.isTimeLogout(CardViewActivity.this)){
														LogoutObserver.logout(CardViewActivity.this);
													}
													return false;
												}
					    		            });
					    		            
											// Trimmed first, so surrounding spaces do not count; "
											// 5551234567 " becomes 10 characters and is sent.
											String fax = faxEditText.getText().toString().trim();
											
											// Exactly 10 characters are required, as on the fax button's path.
											if (fax.length() != 10) {
												Toast.makeText(CardViewActivity.this, "Invalid Fax", Toast.LENGTH_LONG).show();
											} else {
												new SendFaxTask().execute(fax);
												sendDialog.dismiss();
											}
										}
					            	}
					            });
					            closeButton.setOnClickListener(new OnClickListener() {
					            	public void onClick(View v) {
										if(LogoutObserver.isTimeLogout(CardViewActivity.this)){
											LogoutObserver.logout(CardViewActivity.this);
										}
										else{
					                		sendDialog.cancel();
										}
					            	}
					            });
							}else{
		   		            	ToastUtil.showText(activity, "You don't have access to send fax");
							}
						}
			    }
			});
			// Cancel also runs the timeout check and only cancels the chooser when the session is
			// still live.
			builder.setNegativeButton(res.getString(R.string.cancel_button), 
					new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
						if(LogoutObserver.isTimeLogout(CardViewActivity.this)){
							LogoutObserver.logout(CardViewActivity.this);
						}
						else{
			        	   dialog.cancel();
						}
			           }
			    });
			AlertDialog alert = builder.create();
			alert.show();
        }
	}
    
    /**
     * Fax button listener used outside the chooser. It reads fax_access before the timeout check,
     * so a user without access gets the toast even after a timeout.
     */
    protected class FaxClickListener implements OnClickListener {

		public void onClick(View v) {
			if (getResources().getBoolean(R.bool.fax_access)) {
				if (LogoutObserver.isTimeLogout(CardViewActivity.this)) {
					LogoutObserver.logout(CardViewActivity.this);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							CardViewActivity.this);
					builder.setTitle(getResources().getString(
							R.string.fax_title));
					builder.setCancelable(true);
					LayoutInflater inflater = (LayoutInflater) CardViewActivity.this
							.getSystemService(LAYOUT_INFLATER_SERVICE);
					final View layout = inflater.inflate(
							R.layout.send_fax_dialog,
							(ViewGroup) findViewById(R.id.layout_root));
					builder.setView(layout);
					Button sendButton = (Button) layout
							.findViewById(R.id.sendButton);
					ButtonUtil.setupButton(sendButton);
					Button closeButton = (Button) layout
							.findViewById(R.id.closeButton);
					ButtonUtil.setupButton(closeButton);
					final AlertDialog sendDialog = builder.create();
					sendDialog.show();
					sendButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (LogoutObserver
									.isTimeLogout(CardViewActivity.this)) {
								LogoutObserver.logout(CardViewActivity.this);
							} else {
								EditText faxEditText = (EditText) layout
										.findViewById(R.id.faxEditText);
								faxEditText
										.setOnKeyListener(new OnKeyListener() {

											public boolean onKey(View v,
													int keyCode, KeyEvent event) {
												if (LogoutObserver
														.isTimeLogout(CardViewActivity.this)) {
													LogoutObserver
															.logout(CardViewActivity.this);
												}
												return false;
											}
										});

								String fax = faxEditText.getText().toString()
										.trim();
								// Any length other than 10 after trimming, including empty input,
								// shows Invalid Fax and keeps the dialog open.
								if (fax.length() != 10) {
									Toast.makeText(CardViewActivity.this,
											"Invalid Fax", Toast.LENGTH_LONG)
											.show();
								} else {
									new SendFaxTask().execute(fax);
									sendDialog.dismiss();
								}
							}
						}
					});
					closeButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (LogoutObserver
									.isTimeLogout(CardViewActivity.this)) {
								LogoutObserver.logout(CardViewActivity.this);
							} else {
								sendDialog.cancel();
							}
						}
					});
				}
			} else {
				ToastUtil.showText(CardViewActivity.this,
						"You don't have access to send fax");
			}
		}
    }
    
    /**
     * Email button listener used outside the chooser. It checks the timeout first, then
     * email_access, then builds the same dialog as the chooser's email branch.
     */
    protected class EmailClickListener implements OnClickListener {
		public void onClick(View v) {
			if (LogoutObserver.isTimeLogout(CardViewActivity.this)) {
				LogoutObserver.logout(CardViewActivity.this);
			} else if (getResources().getBoolean(R.bool.email_access)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						CardViewActivity.this);
				builder.setTitle(getResources().getString(
						R.string.email_title));
				builder.setCancelable(true);
				LayoutInflater inflater = (LayoutInflater) CardViewActivity.this
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				final View layout = inflater.inflate(
						R.layout.send_email_dialog,
						(ViewGroup) findViewById(R.id.layout_root));
				builder.setView(layout);
				// Associate with button
				Button sendButton = (Button) layout
						.findViewById(R.id.sendButton);
				ButtonUtil.setupButton(sendButton);
				Button closeButton = (Button) layout
						.findViewById(R.id.closeButton);
				ButtonUtil.setupButton(closeButton);
				// Show the dialog
				final AlertDialog sendDialog = builder.create();
				sendDialog.show();
				// Set an onClickListener
				sendButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (LogoutObserver.isTimeLogout(CardViewActivity.this)) {
							LogoutObserver.logout(CardViewActivity.this);
						} else {
							EditText emailEditText = (EditText) layout
									.findViewById(R.id.emailEditText);
							emailEditText.setOnKeyListener(new OnKeyListener() {

								public boolean onKey(View v, int keyCode,
										KeyEvent event) {
									if (LogoutObserver
											.isTimeLogout(CardViewActivity.this)) {
										LogoutObserver
												.logout(CardViewActivity.this);
									}
									return false;
								}
							});

							String email = emailEditText.getText().toString()
									.trim();

							if (email.matches(EMAIL_ADDRESS_REGEX)) {
								new SendMailTask().execute(email);
								sendDialog.dismiss();
							} else {
								ToastUtil.showText(CardViewActivity.this,
										"Incorrect Email");
							}
						}
					}
				});
				closeButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (LogoutObserver.isTimeLogout(CardViewActivity.this)) {
							LogoutObserver.logout(CardViewActivity.this);
						} else {
							sendDialog.cancel();
						}
					}
				});
			} else {
				ToastUtil.showText(getBaseContext(),
						"You don't have access to send email");
			}
		}
	}
    
    /**
     * Opens mUrl with ACTION_VIEW, so the system picks an app that handles the URI, such as a
     * browser for an http link.
     */
    protected class ProviderClickListener implements OnClickListener {
		public void onClick(View v) {

			if (LogoutObserver.isTimeLogout(CardViewActivity.this)) {
				LogoutObserver.logout(CardViewActivity.this);
			} else {

				// mUrl comes from the PROVIDER_URL extra of the most recently created instance of
				// this activity.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
				startActivity(intent);
			}
		}
	}
    
	/** Sends the current card to an email address. */
    private class SendMailTask extends ServiceTask<String, Object> {
    	/**
    	 * Passes the activity and the progress text to ServiceTask. exec stores the client's reply
    	 * in the inherited response field.
    	 */
    	public SendMailTask() {
    		super(CardViewActivity.this, "Sending Email...");
    	}
    	protected void exec(String... params) throws IOException, Exception {
    		
            String email = params[0];
            // params[0] is the single address given to execute; it is sent together with the card
            // choice read in onCreate.
            response = CLIENT.sendEmail(choice, email);
            
    	}
        protected void onResponse(ServiceResponse response) {
            // Only the status "OK" counts as success. Any other value is shown after "Error: ",
            // and since "OK".equals(null) is false, a null status prints "Error: null".
            String status = response.getResponse().getStatus();
            if ("OK".equals(status)) {
            	ToastUtil.showText(CardViewActivity.this, "Card has been sent to Email");
            }
            else {
            	ToastUtil.showText(CardViewActivity.this, "Error: " + status);
            }
    	}
    }
    
    /**
     * Same flow as SendMailTask, but it calls sendFax with the 10-character number.
     */
    private class SendFaxTask extends ServiceTask<String, Object> {
    	public SendFaxTask() {
    		super(CardViewActivity.this , "Sending Fax...");
    	}
    	protected void exec(String... params) throws IOException, Exception {
    		
            String fax = params[0];
            // params[0] is the trimmed number that passed the length check in a fax dialog.
            response = CLIENT.sendFax(choice, fax);
            
    	}
        protected void onResponse(ServiceResponse response) {
            String status = response.getResponse().getStatus();
            if ("OK".equals(status)) {
            	ToastUtil.showText(CardViewActivity.this, "Card has been sent to Fax");
            }
            else {
            	ToastUtil.showText(CardViewActivity.this, "Error: " + status);
            }
    	}
    }
    
    /**
     * Skips the timeout check because it logs out anyway. It ends the client session, clears the
     * card manager, finishes the ChoiceActivity held in its static field if one is set, then
     * starts LoginActivity.
     */
    protected class LogoutClickListener implements OnClickListener {
    	
    	public void onClick(View v) {
			CLIENT.logout();
			manager.clear();
			if (ChoiceActivity.ACTIVITY != null) {
				ChoiceActivity.ACTIVITY.finish();
			}
			final Intent intent = new Intent(CardViewActivity.this, LoginActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing LoginActivity in the
			// task instead of stacking a new one on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Turns on built-in zoom controls, draws scrollbars over the content, and sets LOAD_NO_CACHE
	 * so page loads do not use the WebView cache.
	 */
	protected static void setupWebView(final WebView webView) {
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Transparent, so the activity background shows behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

    /**
     * Returns a WebView initial-scale percentage that fits the whole image. The usable height is
     * the display height minus 120 pixels, the smaller of the two axis ratios wins, and one is
     * subtracted after rounding. For example, a 480x800 display gives 480x680; a 600x900 image
     * gives ratios 0.8 and 0.756, so round(75.6) is 76 and the result is 75.
     */
    protected int getInitialScale(Bitmap img) {

		float scale;
		float scaleX;
		float scaleY;

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        final int w = display.getWidth();
        final int h = display.getHeight() - 40 - 80;

		int width = img.getWidth();
		int height = img.getHeight();

		scaleX = (float) w / width;
		scaleY = (float) h / height;

		// Taking the smaller ratio keeps both dimensions inside the area; when the ratios are
		// equal, scaleX is the same value.
		if (scaleX > scaleY) {
			scale = scaleY;
		} else {
			scale = scaleX;
		}

		return Math.round(100.0F * scale) - 1;
	}
    
    protected void loadImage(WebView webView, File file, int width, int height) {
					webView.clearCache(true);

					final String imgUrl = file.getName();
                String path = file.getAbsolutePath();
                // lastIndexOf finds the name at the end of the path, so the prefix keeps its
                // trailing slash.
                final String baseUrl = path.substring(0, path.lastIndexOf(imgUrl));
			    final String html = getHtml(imgUrl, height, width);
                try {
						// Wide images (width > height) get 100 percent; others are decoded and
						// scaled to the screen through getInitialScale.
						webView.setInitialScale(getScale(height, width, file));
                    webView.loadDataWithBaseURL("file://"+baseUrl, html, "text/html", "utf-8", "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast
                            .makeText(this, "There is no network connection", Toast.LENGTH_SHORT)
                                    .show();
                    finish();
                }

			}
    
    /**
     * Builds a page whose table-cell wrapper centers the image vertically while the center tag
     * centers it horizontally. When w > h, the image gets an id whose CSS sets width w and height
     * h - 15. For example, w=800 and h=480 write width:800;height:465;. Otherwise no size is set,
     * and the scale from getScale controls the fit.
     */
    private String getHtml(String imgUrl , int h , int w){
	    
	    String style = "";
	    String imgTag = "";
	    
	    String html;
    	
		if (w > h) {
			String wh = "width:" + w + ";" + "height:" + (h - 15) + ";";
			style = "<style>" + "#imgId {" + wh + "}"+ "body { margin:0;}" + "#header {width:100%;height:100%;display:table;}"
					+ "#banners {display:table-cell;vertical-align:middle;}"
					+ "#banners span {display:block;}</style>";
			imgTag = "<center><img src=\"" + imgUrl + "\" id=\"imgId\" /></center>";
		} else {

			style = "<style>body { margin:0;}"
					+ "#header {width:100%;height:100%;display:table;}"
					+ "#banners {display:table-cell;vertical-align:middle;}"
					+ "#banners span {display:block;}</style>";
			imgTag = "<center><img src=\"" + imgUrl + "\" /></center>";
		}

		html = "<html><head>" + style + "</head><body>"
				+ "<div id=\"header\"><div id=\"banners\"><span>" + imgTag
				+ "</span></div></div></body></html>";
		
		return html;
    }

     private int getScale(int h , int w , File f){
	    	
		    // Uses the same w > h test as getHtml: a CSS-sized image keeps scale 100, and any
		    // other image is decoded from the file so its dimensions drive getInitialScale.
		    if (w > h) {
	    	    return 100;
	    	} else {
	    	    Bitmap img = BitmapFactory.decodeFile(f.getAbsolutePath());
	    	    
	    	    return getInitialScale(img);
	    	}
     }
    

}
