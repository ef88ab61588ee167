/*
 * Delegation service that adds nothing to the library's base class.
 */
package com.nornevan.mwr;

public class DelegationService extends com.google.androidbrowserhelper.trusted.DelegationService {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
