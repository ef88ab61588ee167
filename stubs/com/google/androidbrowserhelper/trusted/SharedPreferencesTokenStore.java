/*
 * Stub: a small replacement for the browser helper's SharedPreferencesTokenStore (not served by
 * any registry here): androidx.browser's TokenStore kept in SharedPreferences.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;

public class SharedPreferencesTokenStore implements TokenStore {
    private static final String PREFS_NAME = "TrustedWebActivityTokenStore";
    private static final String KEY_TOKEN = "token";

    private final SharedPreferences prefs;

    public SharedPreferencesTokenStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void store(Token token) {
        // A null token clears the store.
        prefs.edit().putString(KEY_TOKEN, token == null ? null
                : Base64.encodeToString(token.serialize(), Base64.NO_WRAP)).apply();
    }

    @Override
    public Token load() {
        String saved = prefs.getString(KEY_TOKEN, null);
        return saved == null ? null : Token.deserialize(Base64.decode(saved, Base64.NO_WRAP));
    }
}
