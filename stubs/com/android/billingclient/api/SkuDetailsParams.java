// Stand-in for the billing library (not served by the package registries here): the products to look up.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

	final List<String> skus;

	private SkuDetailsParams(List<String> skus) {
		this.skus = skus;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private List<String> skus;

		public Builder setSkusList(List<String> skus) {
			this.skus = skus;
			return this;
		}

		// The store sells in-app products only.
		public Builder setType(String skuType) {
			return this;
		}

		public SkuDetailsParams build() {
			return new SkuDetailsParams(skus);
		}
	}
}
