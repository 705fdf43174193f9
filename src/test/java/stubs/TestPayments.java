/*
 * Billing switches for tests, kept among the tests so that the billing stand-in (stubs/Customer)
 * answers unpaid by itself: setPaid gives an account an active 30-day paid plan from now (or takes
 * it away), payCard pays the account's newest card checkout as the payment host's callback would,
 * after which its status answers paid and the account has an active automatic renewal. Both work on
 * the stand-ins started in this Robolectric sandbox.
 */
package stubs;

public final class TestPayments {
    private TestPayments() { }

    public static void setPaid(String identifier, boolean paid) {
        Customer.Account account = customer().find(identifier);
        if (account == null) throw new IllegalArgumentException("no account " + identifier);
        account.paidUntil = paid ? System.currentTimeMillis() + 30L * 86_400_000L : 0;
    }

    /** False when the account has no card checkout. */
    public static boolean payCard(String identifier) {
        Customer.Account account = customer().find(identifier);
        if (account == null || account.checkout == null) return false;
        customer().paidCheckouts.add(account.checkout);
        account.renewal = "active";
        return true;
    }

    private static Customer customer() {
        if (Standins.customer == null) throw new IllegalStateException("stand-ins not started in this sandbox");
        return Standins.customer;
    }
}
