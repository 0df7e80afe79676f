/*
 * Collects a member ID and PIN, optionally remembers them through SettingsManager, and signs in
 * through the shared ServiceClient in a LoginTask. On success the task routes by what the login
 * response holds: a provider URL leads to ContentActivity, a single member leads to that member's
 * card, and anything else leads to ChoiceActivity. The save-login checkbox drives storage:
 * checking it saves the current fields, unchecking it deletes stored credentials, and failed
 * validation unchecks it. Before each login the shared Prefs are cleared and the last-activity
 * time is reset, so the idle timeout used by the other screens starts fresh.
 */
package com.zenrozo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.zenrozo.android.service.client.ServiceClient;
import com.zenrozo.android.service.client.ServiceResponse;
import com.zenrozo.android.service.entity.ResponseItem;
import com.zenrozo.android.util.ButtonUtil;
import com.zenrozo.android.util.CardViewManager;
import com.zenrozo.android.util.NetworkUtil;
import com.zenrozo.android.util.Prefs;
import com.zenrozo.android.util.ServiceTask;
import com.zenrozo.android.util.SettingsManager;
import com.zenrozo.android.util.ToastUtil;
import com.zenrozo.networkhealthidcard.R;

import java.io.IOException;
import java.util.Calendar;

public class LoginActivity extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private static final ServiceClient CLIENT = ServiceClient.getInstance();

    private SettingsManager manager;

    private EditText memberIdEditText;
    private EditText pinCodeEditText;

    private CheckBox saveLoginCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        manager = new SettingsManager(this);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Each time this screen is created, leftover cards and the WebView cache are wiped. The
        // true argument also removes cached disk files, so nothing from a previous session
        // remains.
        new CardViewManager(this).clear();
        WebView webView = new WebView(this);
        webView.clearCache(true);

        Button loginButton = (Button) findViewById(R.id.login_button);
        ButtonUtil.setupButton(loginButton);
        loginButton.setOnClickListener(this);

        saveLoginCheckBox = (CheckBox) findViewById(R.id.saveLoginInfoCheckBox);
        memberIdEditText = (EditText) findViewById(R.id.memberIdEditText);
        pinCodeEditText = (EditText) findViewById(R.id.pinCodeEditText);

        String loadedMemberId = manager.loadMemberId();
        // Each stored value checks the box on its own, so a stored PIN alone also restores the
        // checked state.
        if (loadedMemberId != null) {
            memberIdEditText.setText(loadedMemberId);
            saveLoginCheckBox.setChecked(true);
        }
        String loadedPin = manager.loadPin();
        if (loadedPin != null) {
            pinCodeEditText.setText(loadedPin);
            saveLoginCheckBox.setChecked(true);
        }
        // The listener is attached only after the fields are filled, so the setChecked(true) calls
        // above don't fire onCheckedChanged and re-save the values.
        saveLoginCheckBox.setOnCheckedChangeListener(this);

    }

    private String readMemberId() {
        return memberIdEditText.getText().toString();
    }

    private String readPinCode() {
        return pinCodeEditText.getText().toString();
    }

    @Override
    public void onClick(View v) {
        String memberId = readMemberId();
        String pin = readPinCode();
        boolean saveLogin = saveLoginCheckBox.isChecked();

        if (TextUtils.isEmpty(memberId)) {
            ToastUtil.showText(this, "Member Id is empty");
            // Unchecking fires onCheckedChanged, which deletes any stored credentials, so an empty
            // field never stays saved.
            if (saveLogin)
                saveLoginCheckBox.setChecked(false);
        } else if (TextUtils.isEmpty(pin)) {
            ToastUtil.showText(this, "Pin is empty");
            if (saveLogin)
                saveLoginCheckBox.setChecked(false);
        } else {
            if (saveLogin) {
                // Saving happens before the network check, so credentials are kept even when the
                // login cannot start.
                manager.saveCredentials(memberId, pin);
            }
            if (!NetworkUtil.isNetworkConnected(this)) {
                ToastUtil.showText(this, "There is no network connection");
            } else {
                // Clearing must come before writing the timestamp, or the fresh time would be
                // erased. The fresh time lets the idle checks on the next screens measure from
                // this login.
                Prefs.clearProperties(LoginActivity.this);
                Prefs.setLongProperty(LoginActivity.this, R.string.key_last_activity_time, Calendar.getInstance().getTimeInMillis());
                new LoginTask(this).execute(memberId, pin);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            String memberId = readMemberId();
            String pin = readPinCode();
            // The fields are read at the moment the box is checked and saved as they stand, even
            // if empty.
            manager.saveCredentials(memberId, pin);
        } else {
            manager.deleteCredentials();
        }
    }

    private class LoginTask extends ServiceTask<String, Object> {

        public LoginTask(Context context) {
            // The text passed on is the message ServiceTask receives for this task.
            super(context, "Login...");
        }

        @Override
        protected void exec(String... params) throws IOException, Exception {
            // Parameter order must match execute(memberId, pin) in onClick.
            String memberId = params[0];
            String pin = params[1];
            // The result is stored in the response field inherited from ServiceTask.
            response = CLIENT.login(memberId, pin);
        }

        @Override
        protected void onResponse(ServiceResponse response) {
            // Success is judged by the client's logged-in state, not by the response status; the
            // status appears only in the failure message.
            if (!CLIENT.isLogged()) {
                ToastUtil.showText(LoginActivity.this,
                        "Couldn't login: " + response.getResponse().getStatus());
            } else {

                int memberCount = response.getResponse().getResponseList().size();
                int urlsCount = 0;

                if (response.getResponse().getUrlList() != null) {
                    urlsCount = response.getResponse().getUrlList().size();
                }

                // The URL list takes precedence over the member count. With one URL and three
                // members, ContentActivity opens with the first URL. With a null URL list and one
                // member, that member's card opens directly.
                if (urlsCount > 0) {
                    ResponseItem item = response.getResponse().getUrlList().get(0);

                    Intent intent = new Intent(LoginActivity.this, ContentActivity.class);
                    intent.putExtra(ContentActivity.PROVIDER_URL, item.getValue());
                    LoginActivity.this.startActivity(intent);

                    // The first URL is also kept in Prefs under key_provider.
                    Prefs.setProperty(LoginActivity.this, R.string.key_provider, item.getValue());

                } else if (memberCount == 1) {
                    ResponseItem item = response.getResponse().getResponseList().get(0);

                    Intent intent = new Intent(LoginActivity.this, CardViewFrontActivity.class);
                    intent.putExtra(CardViewActivity.CHOICE_KEY, item.getKey());
                    LoginActivity.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(LoginActivity.this,
                            ChoiceActivity.class);
                    LoginActivity.this.startActivity(intent);
                }
            }
        }
    }

}
