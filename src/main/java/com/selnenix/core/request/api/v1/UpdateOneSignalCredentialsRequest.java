/*
 * Holds one OneSignalCredentials object as a plain nullable property. The setter stores the object
 * and the getter returns the same reference, with no checks.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.OneSignalCredentials;

public class UpdateOneSignalCredentialsRequest {
	private OneSignalCredentials oneSignalCredentials;

	public OneSignalCredentials getOneSignalCredentials() {
		return oneSignalCredentials;
	}

	public void setOneSignalCredentials(OneSignalCredentials oneSignalCredentials) {
		this.oneSignalCredentials = oneSignalCredentials;
	}
}
