/*
 * Stub: a small replacement for the browser helper's SessionStore (not served by any registry
 * here), with only the member the app calls.
 */
package com.google.androidbrowserhelper.trusted;

public class SessionStore {
    private SessionStore() {}

    /** One Custom Tabs session a task, so that a new launch in the same task reuses its session. */
    public static int makeSessionId(int taskId) {
        return taskId;
    }
}
