/*
 * Shared singleton that answers which paid features the user has: unlimited map downloads count as
 * owned when the billing client reports their product's SKU as purchased.
 */
package com.elbedor.android.lib.appfeatures;

import com.elbedor.android.lib.common.iap.ElbedorProduct;

import billing.BillingClient;

public class AppFeatureManager {

	private static final AppFeatureManager instance = new AppFeatureManager();

	public static AppFeatureManager getInstance() {
		return instance;
	}

	public ElbedorProduct getProductForUnlimitedMapDownloads() {
		return ElbedorProduct.UNLIMITED_MAP_DOWNLOADS;
	}

	public boolean hasUnlimitedMapDownloads() {
		return BillingClient.isPurchased(getProductForUnlimitedMapDownloads().getSku());
	}
}
