package com.elbedor.android.lib.common.iap;

/** The products that can be bought in the app. */
public enum ElbedorProduct {
	/**
	 * Purchases are looked up by this SKU string.
	 */
	UNLIMITED_MAP_DOWNLOADS("unlimited_map_downloads");

	private final String sku;

	ElbedorProduct(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
