// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesClient): the callbacks of a
// stand-in PlusClient's connection.
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * The connection callbacks of a Google Play services client.
 */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
