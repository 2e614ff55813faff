package billing;

/**
 * Stand-in for the app store's in-app billing service, which is not rebuilt here. It answers
 * unpaid, always: no product is owned and every purchase is refused. Only a test may set it to
 * paid, by code in this package under src/test.
 */
public final class StoreBilling {

    public interface PurchaseListener {
        void onPurchaseFinished(String productId, boolean purchased, String message);
    }

    /** Set to true by tests alone. */
    static boolean paid;

    private StoreBilling() {
    }

    public static boolean isPurchased(String productId) {
        return paid;
    }

    /** Answers at once: refused with a message, unless a test set the stand-in to paid. */
    public static void purchase(String productId, PurchaseListener listener) {
        listener.onPurchaseFinished(productId, paid, paid ? null : "In-app billing is not available");
    }
}
