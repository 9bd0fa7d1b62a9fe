// Stand-in for Play services' GoogleApiClient, for its connection-failure listener.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

/**
 * Only the failure listener is here; Play services' GoogleApiClient also declares connect(),
 * disconnect() and a Builder.
 */
public abstract class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
