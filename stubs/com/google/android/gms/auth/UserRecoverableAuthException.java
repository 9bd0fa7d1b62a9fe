// Stand-in for Play services' UserRecoverableAuthException: the user must act on the Intent from getIntent() first.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /**
     * The screen that lets the user resolve the problem.
     */
    public Intent getIntent() {
        return intent;
    }
}
