/*
 * Turns an intent naming one product into a single store purchase. getIntentForProduct packs the
 * product's enum name, a source and an extra string into the intent. onCreate reads the name back,
 * buys the product's SKU and logs the outcome with the source. It then finishes at once with
 * RESULT_OK or RESULT_CANCELED, so the caller learns the outcome only from the result code.
 */
package com.elbedor.android.lib.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.iap.ElbedorProduct;

import billing.BillingClient;

/** Buys one product through the store, then finishes. */
public class IAPActivity extends Activity {

	private static final String EXTRA_PRODUCT = "product";
	private static final String EXTRA_SOURCE = "source";
	private static final String EXTRA_EXTRA = "extra";

	/**
	 * The product travels as its enum name, so onCreate can rebuild it with valueOf.
	 */
	public static Intent getIntentForProduct(Context context, ElbedorProduct product, String source, String extra) {
		return new Intent(context, IAPActivity.class)
				.putExtra(EXTRA_PRODUCT, product.name())
				.putExtra(EXTRA_SOURCE, source)
				.putExtra(EXTRA_EXTRA, extra);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// valueOf throws if the extra is missing or names no constant, so start this activity only
		// through getIntentForProduct.
		ElbedorProduct product = ElbedorProduct.valueOf(getIntent().getStringExtra(EXTRA_PRODUCT));
		boolean purchased = BillingClient.purchase(product.getSku());
		Logger.d("IAPActivity.onCreate", "purchase of " + product + " from " + getIntent().getStringExtra(EXTRA_SOURCE) + ": " + purchased);
		setResult(purchased ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
