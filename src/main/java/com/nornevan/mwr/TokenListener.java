/*
 * Bridges Firebase Task callbacks to Application. A successful token fetch goes to
 * dispatchTokenFetched, and a finished delete goes to dispatchDeleteComplete. Which of the two
 * runs depends on whether the instance was registered as a success listener or as a completion
 * listener.
 */
package com.nornevan.mwr;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * Listener Task Firebase untuk alur token di {@link Application}.
 */
public final class TokenListener implements OnSuccessListener<String>, OnCompleteListener<Void> {

    public static final int KIND_DELETE_DONE = 1;
    public static final int KIND_TOKEN_FETCH = 2;

    public final int kind;
    public final Application application;

    public TokenListener(Application application, int kind) {
        this.kind = kind;
        this.application = application;
    }

    @Override
    public void onSuccess(String newToken) {
        Application.dispatchTokenFetched(application, newToken);
    }

    @Override
    public void onComplete(Task<Void> task) {
        Application.dispatchDeleteComplete(application, task);
    }
}
