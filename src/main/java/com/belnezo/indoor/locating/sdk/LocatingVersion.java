/*
 * Holds the SDK version string and a separate sub-version string.
 */
package com.belnezo.indoor.locating.sdk;

public class LocatingVersion {
	static String mVersion = "1.1.1";
	static String mSubVersion = "1510191658";
}
