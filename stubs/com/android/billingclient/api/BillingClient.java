// Stand-in for the billing library (not served by the package registries here): the client.
// It keeps the store in memory, shared by every client, and answers unpaid: a billing flow buys
// nothing unless a test has called approveNextPurchase() first.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

	public static final class BillingResponseCode {
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		// Pending purchases never arise here: every approved flow is paid at once.
		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	// The store's purchases, held until consumed; the store sells in-app products only.
	private static final List<Purchase> purchases = new ArrayList<>();
	private static boolean approveNext;

	private final PurchasesUpdatedListener listener;
	private boolean connected;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	// For tests alone: the next billing flow, on any client, is paid.
	public static void approveNextPurchase() {
		approveNext = true;
	}

	public void startConnection(BillingClientStateListener stateListener) {
		connected = true;
		stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
	}

	public void endConnection() {
		connected = false;
	}

	private BillingResult status(int code) {
		return new BillingResult(connected ? code : BillingResponseCode.SERVICE_DISCONNECTED);
	}

	// The store has no price list, so each product's price is empty.
	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
		List<SkuDetails> details = new ArrayList<>();
		for (String sku : params.skus) {
			details.add(new SkuDetails(sku));
		}
		responseListener.onSkuDetailsResponse(status(BillingResponseCode.OK), connected ? details : null);
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(connected ? new ArrayList<>(purchases) : null);
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!connected) {
			return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
		}
		if (!approveNext) {
			listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
		} else {
			approveNext = false;
			Purchase purchase = new Purchase(params.skuDetails.getSku(), UUID.randomUUID().toString());
			purchases.add(purchase);
			listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
		}
		return new BillingResult(BillingResponseCode.OK);
	}

	private Purchase held(String purchaseToken) {
		for (Purchase purchase : purchases) {
			if (purchase.getPurchaseToken().equals(purchaseToken)) {
				return purchase;
			}
		}
		return null;
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
		Purchase purchase = connected ? held(params.purchaseToken) : null;
		if (purchase != null) {
			purchase.acknowledged = true;
		}
		responseListener.onAcknowledgePurchaseResponse(status(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
		Purchase purchase = connected ? held(params.purchaseToken) : null;
		purchases.remove(purchase);
		responseListener.onConsumeResponse(status(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
	}
}
