/**
 * Stand-in for the phone operator's billing service, which cannot be had here. It answers
 * unpaid: no purchase goes through and nothing is owned. Only a test may set paid.
 */
final class Store {
    static boolean paid;

    static boolean tryPurchase() {
        return paid;
    }

    static boolean tryPurchaseExtra() {
        return paid;
    }

    static boolean isOwned(int item) {
        return paid;
    }
}
