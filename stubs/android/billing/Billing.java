package billing;

/**
 * Stand-in for the app store's billing service, which is not rebuilt: there is no store, so every
 * purchase answers unpaid. Only a test's own call to setPurchase gives one purchase.
 */
public class Billing {

	public static final String ITEM_TYPE_INAPP = "inapp";

	/** A completed purchase as the store hands it over: item type, purchase data and signature. */
	public static class Purchase {
		public final String itemType;
		public final String data;
		public final String signature;

		public Purchase(String itemType, String data, String signature) {
			this.itemType = itemType;
			this.data = data;
			this.signature = signature;
		}
	}

	private static Purchase purchase;

	/** Buys the item: null when unpaid, as it always is without a test's purchase. */
	public static Purchase buy(String sku) {
		return purchase;
	}

	/** The purchase is used up, so the item can be bought again. */
	public static void consume(String purchaseData) {
		if (purchase != null && purchase.data.equals(purchaseData)) {
			purchase = null;
		}
	}

	/** For tests only: the purchase that the next buy hands over. */
	public static void setPurchase(Purchase testPurchase) {
		purchase = testPurchase;
	}
}
