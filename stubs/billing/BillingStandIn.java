package billing;

/**
 * Stand-in for the app store's billing service (in-app purchases of the app's plans), which is not
 * rebuilt here. It answers "not paid" to every purchase. Only a test's own call to
 * setPaidForTests may make it answer paid.
 */
public final class BillingStandIn {

    private static boolean paidForTests = false;

    /** For tests only: makes the following purchases answer paid (true) or not paid (false). */
    public static void setPaidForTests(boolean paid) {
        paidForTests = paid;
    }

    /** Returns the purchase time in milliseconds of a paid purchase of the plan, or -1 when not paid. */
    public static long purchase(String planCode) {
        return paidForTests ? System.currentTimeMillis() : -1;
    }
}
