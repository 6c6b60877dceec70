/*
 * Stand-in for the app store's billing service, which is not rebuilt here.
 * It answers "not purchased" for every product; only a test's own call to
 * setPurchasedForTest changes that, and no purchase ever goes through.
 */
package billing;

import java.util.HashSet;
import java.util.Set;

public final class BillingClient {

	private static final Set<String> purchasedSkus = new HashSet<>();

	private BillingClient() {
	}

	public static synchronized boolean isPurchased(String sku) {
		return purchasedSkus.contains(sku);
	}

	/** Asks the store to buy a product: the stand-in always answers unpaid. */
	public static boolean purchase(String sku) {
		return false;
	}

	public static synchronized void setPurchasedForTest(String sku, boolean purchased) {
		if (purchased)
			purchasedSkus.add(sku);
		else
			purchasedSkus.remove(sku);
	}
}
