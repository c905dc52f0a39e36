// Stand-in for the billing library (not served by the package registries here): the outcome of a call.
package com.android.billingclient.api;

public class BillingResult {

	private final int responseCode;

	BillingResult(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}

	// The stand-in's codes say all there is to say.
	public String getDebugMessage() {
		return "";
	}
}
