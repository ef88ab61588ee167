/*
 * Stub: a small replacement for the browser helper's TwaLauncher (not served by any registry
 * here). Opens a URL in the provider browser as a Trusted Web Activity through androidx.browser
 * and stores that provider's Token, so that DelegationService trusts it.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

/**
 * Opens a URL from the provider chosen by TwaProviderPicker or given to the constructor: it binds
 * that provider's Custom Tabs service, launches a Trusted Web Activity in a new session and then
 * stores the provider's Token. When the picker chose another mode, the bind fails or no session is
 * made, it opens a plain Custom Tab or a VIEW intent instead.
 */
public class TwaLauncher {
    private final Context context;
    private final String providerPackage;
    private final TwaProviderPicker.LaunchMode launchMode;
    private final int sessionId;
    private final TokenStore tokenStore;
    private CustomTabsServiceConnection connection;

    /** The provider is the one TwaProviderPicker picks. */
    public TwaLauncher(Context context) {
        this(context, null, 0, new SharedPreferencesTokenStore(context));
    }

    public TwaLauncher(Context context, String providerPackage, int sessionId, TokenStore tokenStore) {
        this.context = context;
        this.sessionId = sessionId;
        this.tokenStore = tokenStore;
        if (providerPackage == null) {
            TwaProviderPicker.Action action = TwaProviderPicker.pickProvider(context.getPackageManager());
            this.providerPackage = action.provider;
            this.launchMode = action.launchMode;
        } else {
            this.providerPackage = providerPackage;
            this.launchMode = TwaProviderPicker.LaunchMode.TRUSTED_WEB_ACTIVITY;
        }
    }

    public void launch(Uri url) {
        if (launchMode != TwaProviderPicker.LaunchMode.TRUSTED_WEB_ACTIVITY) {
            openWithoutSession(url);
            return;
        }
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                CustomTabsSession session = client.newSession(null, sessionId);
                if (session == null) {
                    openWithoutSession(url);
                    return;
                }
                new TrustedWebActivityIntentBuilder(url).build(session).launchTrustedWebActivity(context);
                tokenStore.store(Token.create(providerPackage, context.getPackageManager()));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                connection = null;
            }
        };
        if (!CustomTabsClient.bindCustomTabsService(context, providerPackage, connection)) {
            connection = null;
            openWithoutSession(url);
        }
    }

    /** A Custom Tab in the provider, or a plain browser when the picker found no Custom Tabs. */
    private void openWithoutSession(Uri url) {
        if (launchMode == TwaProviderPicker.LaunchMode.BROWSER) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, url).setPackage(providerPackage));
            return;
        }
        CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
        intent.intent.setPackage(providerPackage);
        intent.launchUrl(context, url);
    }

    public void destroy() {
        if (connection != null) context.unbindService(connection);
        connection = null;
    }
}
