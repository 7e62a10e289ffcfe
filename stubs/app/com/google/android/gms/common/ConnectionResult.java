/*
 * Stand-in for Google Play services (a host program that can't be had here): a plain replacement
 * written for this project, not the library itself.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
