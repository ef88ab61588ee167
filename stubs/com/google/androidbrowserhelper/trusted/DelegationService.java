/*
 * Stub: a small replacement for the browser helper's DelegationService (not served by any
 * registry here): androidx.browser's TrustedWebActivityService, trusting the browser whose Token
 * the TWA launch stored.
 */
package com.google.androidbrowserhelper.trusted;

import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityService;

public class DelegationService extends TrustedWebActivityService {
    @Override
    public TokenStore getTokenStore() {
        return new SharedPreferencesTokenStore(this);
    }
}
