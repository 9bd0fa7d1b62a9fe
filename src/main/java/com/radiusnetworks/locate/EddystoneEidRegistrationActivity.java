/*
 * Runs a Google sign-in flow: onCreate opens the account picker, and the chosen account name is
 * kept in accountName. If the device reports a connected network, a background TokenTask requests
 * an OAuth token for the beacon registry scope. When the token call needs user action, the task
 * launches a recovery screen whose result comes back to onActivityResult, which tries again. A
 * token is stored in authToken and passed to BeaconAppState.log. The task then either fetches EID
 * parameters and sends a beacon registration, or shows a success dialog that finishes the
 * activity. Request codes 1000 and 1001 tie each launched screen to its result.
 */
package com.radiusnetworks.locate;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;

import beacon.BeaconAppState;
import registration.BeaconRegistrationClient;
import registration.EidParams;
import registration.EidParamsClient;
import registration.RegistrationResponse;

/**
 * An activity that picks a Google account and obtains an auth token for it,
 * to be used for Eddystone EID registration.
 */
public class EddystoneEidRegistrationActivity extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener {

    private static final String LOG_TAG = EddystoneEidRegistrationActivity.class.getSimpleName();
    /**
     * The oauth2: prefix tells GoogleAuthUtil.getToken to treat the rest as an OAuth 2 scope.
     */
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userlocation.beacon.registry";

    /**
     * Null until the picker returns, and while it is null requestAuthToken reopens the picker
     * instead of fetching.
     */
    String accountName;
    /**
     * Written on the background thread and read by the registration callbacks.
     */
    String authToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_eddystone_registration);
        pickAccount();

    }

    /**
     * Start an intent to pick the account to register with
     */
    private void pickAccount() {
        // Limits the choice to Google accounts; false lets the picker return at once when only one
        // matching account exists.
        Intent intent = AccountPicker.newChooseAccountIntent(
                null,
                null,
                new String[]{"com.google"},
                false,
                null,
                null,
                null,
                null);

        // 1000 marks the picker's result in onActivityResult.
        startActivityForResult(intent, 1000);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The failure is only logged; no retry or message follows.
        Log.d(LOG_TAG, "connection to google authentication failed");
    }

    /**
     * Two request codes arrive here. 1000 is the account picker, and 1001 is the recovery screen
     * launched by fetchToken. Both retry the token only while a network connection is reported as
     * connected; otherwise a toast is shown and nothing is retried. A declined recovery screen
     * retries nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted recovery screen continues to a retry; the logging below just lists the
        // returned extras.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            Log.d(LOG_TAG, "Got request authorization result");
            Log.d(LOG_TAG, "Result is " + resultCode + " (-1 is OK)");
            Log.d(LOG_TAG, "data is " + data);
            if (data != null && data.getExtras() != null) {
                for (String key : data.getExtras().keySet()) {
                    Log.d(LOG_TAG, "Extra key: " + key);
                }
            }

            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, which is handled the
            // same as being offline.
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                requestAuthToken();
            }
            else {
                Toast toast = Toast.makeText(this, "Sorry, this device is not connect to the internet.  " +
                        "Please try again later.", Toast.LENGTH_SHORT);
                toast.show();

            }
        }
        if (requestCode == 1000) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Stored before the network check, so a later retry through requestAuthToken
                    // uses this account without reopening the picker.
                    accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    ConnectivityManager connectivityManager =
                            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        requestAuthToken();
                    }
                    else {
                        Toast toast = Toast.makeText(this, "Sorry, this device is not connect to the internet.  " +
                                "Please try again later.", Toast.LENGTH_SHORT);
                        toast.show();

                    }
                    break;
                case Activity.RESULT_CANCELED:
                    // A cancelled picker is not reopened; the activity stays on its layout with no
                    // token.
                    Toast.makeText(this, "You must pick an account", Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    }

    /**
     * Request an auth token for the picked account, or pick an account first if there is none
     */
    private void requestAuthToken() {
        if (accountName == null) {
            pickAccount();
        } else {
            // getToken blocks on the network, so the request runs off the main thread in an
            // AsyncTask.
            new TokenTask(this, accountName, SCOPE).execute();
        }
    }

    /**
     * An async task to get an auth token for the picked account
     */
    class TokenTask extends AsyncTask<Void, Void, Void> {

        String pendingRegistration;
        String accountName;
        String scope;
        /**
         * Passed to GoogleAuthUtil.getToken as its context.
         */
        Activity activity;

        TokenTask(Activity aActivity, String aAccountName, String aScope) {
            activity = aActivity;
            scope = aScope;
            accountName = aAccountName;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Assigns the outer activity's field, so the nested callbacks below read the same
                // token.
                authToken = fetchToken();
                if (authToken != null) {
                    Log.e(LOG_TAG, "GOT A TOKEN");
                    BeaconAppState.getInstance().log(authToken);
                    // With a pending registration, fetch the EID params and register;
                    // otherwise confirm the authentication and finish
                    if (pendingRegistration != null) {
                        // fetch their EID account params
                        new EidParamsClient().fetchParams(authToken, new EidParamsClient.Callback() {
                            @Override
                            public void onResponse(EidParams paramsResponse, Exception e) {
                                Log.d(LOG_TAG, "Got params response: "+paramsResponse+" with exception: "+e);
                                if (paramsResponse != null) {
                                    // Registration takes the first and second values from the
                                    // params response; its result is only logged.
                                    new BeaconRegistrationClient().registerBeacon(authToken, paramsResponse.getFirstParam(), paramsResponse.getSecondParam(), new BeaconRegistrationClient.Callback() {
                                        @Override
                                        public void onResponse(RegistrationResponse response, Exception e) {
                                            Log.d(LOG_TAG, "Got response from beacon registration");
                                        }
                                    });
                                }
                            }
                        });
                    }
                    else {
                        // doInBackground runs off the main thread, so the dialog is built on the
                        // UI thread.
                        EddystoneEidRegistrationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(EddystoneEidRegistrationActivity.this);
                                alertDialog.setTitle("Authentication Successful");
                                alertDialog.setMessage("Tap OK to continue.");
                                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        EddystoneEidRegistrationActivity.this.finish();
                                    }
                                });
                                alertDialog.show();
                            }
                        });
                    }
                }
            } catch (IOException e) {
                // An I/O failure leaves authToken unchanged and shows nothing to the user.
                Log.e(LOG_TAG, "fetch token failed", e);
            }
            return null;
        }

        /**
         * Get an auth token for the requested scope, or null if none could be obtained
         */
        protected String fetchToken() throws IOException {
            try {
                // Blocks until it returns a token or throws for a recoverable, authentication or
                // I/O failure.
                return GoogleAuthUtil.getToken(activity, accountName, scope);
            } catch (UserRecoverableAuthException userRecoverableException) {
                // Let the user act on the recoverable problem; the result comes back as request 1001
                Log.e(LOG_TAG, "recoverable exception", userRecoverableException);
                // The intent is started from the background thread. Its result comes back as
                // request 1001, which retries the token. Meanwhile null is returned, so this run
                // of doInBackground does nothing more.
                startActivityForResult(userRecoverableException.getIntent(), 1001);
            } catch (GoogleAuthException e) {
                // A non-recoverable authentication error falls through to return null.
                Log.e(LOG_TAG, "google auth exception", e);
            }
            return null;
        }
    }

}
