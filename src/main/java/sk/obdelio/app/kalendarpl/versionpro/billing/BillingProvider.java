package sk.obdelio.app.kalendarpl.versionpro.billing;

/**
 * Interface that needs to be implemented when using BillingManager. Provides feature of
 * getting subscription information to BillingManager listener.
 */
public interface BillingProvider {
    /**
     * Get instance of {@link BillingManager}.
     * @return {@link BillingManager}
     */
    BillingManager getBillingManager();

    /**
     * Get information about subscription.
     * @return true if subscription is bought
     */
    boolean isKalendarYearlySubscribed();

}
