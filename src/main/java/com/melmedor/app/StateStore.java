package com.melmedor.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The job state of each account, kept as checked JSON in the "dtb" preferences under
 * account + ".state", beside the account's prayer settings.
 */
final class StateStore {
    /** Held around reading and writing the state. */
    static final Object LOCK = new Object();
    private final SharedPreferences preferences;

    StateStore(Context context) {
        preferences = context.getSharedPreferences("dtb", Context.MODE_PRIVATE);
    }

    /** The active account, or "" while none is set. */
    String account() {
        return preferences.getString("account", "");
    }

    /** The active account's state; an account with none saved has the empty state. */
    JSONObject load() {
        synchronized (LOCK) {
            return StateValidator.validate(preferences.getString(account() + ".state", "{}"));
        }
    }

    /** An edit that stores the state for the active account, once StateValidator accepts it; the caller commits. */
    SharedPreferences.Editor put(String state) {
        synchronized (LOCK) {
            StateValidator.validate(state);
            return preferences.edit().putString(account() + ".state", state);
        }
    }

    boolean save(String state) {
        return put(state).commit();
    }

    /** PrayerEngine hears the change of "account" and moves the prayer alarm to the new account. */
    boolean switchTo(String account) {
        return preferences.edit().putString("account", account).commit();
    }
}
