// Stand-in for Play services' GoogleAuthUtil: asks Android's AccountManager for the token.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /**
     * Blocks until the account's authenticator answers, so it must not run on the main thread.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        Bundle result;
        try {
            // With notifyAuthFailure false, an answer that needs the user carries an Intent.
            result = AccountManager.get(context)
                    .getAuthToken(new Account(accountName, "com.google"), scope, null, false, null, null)
                    .getResult();
        } catch (AuthenticatorException | OperationCanceledException e) {
            throw new GoogleAuthException(e);
        }
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT, Intent.class);
        if (intent != null) {
            throw new UserRecoverableAuthException("The user must act before a token is issued", intent);
        }
        return result.getString(AccountManager.KEY_AUTHTOKEN);
    }
}
