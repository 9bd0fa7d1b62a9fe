// Stand-in for Play services' ConnectionResult, the outcome handed to a failed connection's listener.
package com.google.android.gms.common;

/**
 * Empty here, unlike Play services' ConnectionResult, which carries an error code and a possible
 * resolution.
 */
public class ConnectionResult {
}
