/*
 * Stores the member id and PIN for the remember-login option in a private file of its own. Loads
 * return null when nothing was saved, saving writes both keys in one commit, and deleting removes
 * just those two keys, as LoginTest checks by starting a fresh login screen each time.
 */
package com.zenrozo.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the saved login in its own preferences file, apart from Prefs, so that clearing the
 * session properties keeps it.
 */
public class SettingsManager {

    private static final String FILE = "settings";
    private static final String MEMBER_ID = "member_id";
    private static final String PIN = "pin";

    private final SharedPreferences preferences;

    public SettingsManager(Context context) {
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public String loadMemberId() {
        return preferences.getString(MEMBER_ID, null);
    }

    public String loadPin() {
        return preferences.getString(PIN, null);
    }

    public void saveCredentials(String memberId, String pin) {
        // Per SharedPreferences.Editor, putting a null string removes that key.
        preferences.edit().putString(MEMBER_ID, memberId).putString(PIN, pin).commit();
    }

    public void deleteCredentials() {
        preferences.edit().remove(MEMBER_ID).remove(PIN).commit();
    }
}
