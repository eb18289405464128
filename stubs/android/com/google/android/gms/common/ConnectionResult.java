// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult): a failed connection.
package com.google.android.gms.common;

/**
 * Why a stand-in client did not connect: nobody is signed in to Google on the device.
 */
public class ConnectionResult {
}
