// Stand-in for the billing library (not served by the package registries here): a product on sale.
package com.android.billingclient.api;

public class SkuDetails {

	private final String sku;

	SkuDetails(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	// The stand-in has no price list.
	public String getPrice() {
		return "";
	}
}
