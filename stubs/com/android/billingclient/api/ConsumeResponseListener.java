// Stand-in for the billing library (not served by the package registries here): hears a consumption.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
