// Stand-in for the billing library (not served by the package registries here): a purchase the store holds.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

	public static final class PurchaseState {
		public static final int PURCHASED = 1;
	}

	public static class PurchasesResult {
		private final List<Purchase> purchases;

		PurchasesResult(List<Purchase> purchases) {
			this.purchases = purchases;
		}

		public List<Purchase> getPurchasesList() {
			return purchases;
		}
	}

	private final String sku;
	private final String purchaseToken;
	boolean acknowledged;

	Purchase(String sku, String purchaseToken) {
		this.sku = sku;
		this.purchaseToken = purchaseToken;
	}

	public String getSku() {
		return sku;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	// The store records only paid purchases.
	public int getPurchaseState() {
		return PurchaseState.PURCHASED;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}

	// The stand-in keeps no payloads.
	public String getDeveloperPayload() {
		return "";
	}
}
