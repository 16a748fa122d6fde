// Stand-in for Google Play services' GooglePlayServicesUtil, which no registry here serves.
// It reports the services as present.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		// Always false, unlike Play services, where codes such as a missing or outdated service
		// are recoverable.
		return false;
	}
}
