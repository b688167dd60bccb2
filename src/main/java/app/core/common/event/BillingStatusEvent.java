/*
 * Carries the BillingManager connection state posted on each setState call, repeats of the same
 * state included.
 */
package app.core.common.event;

import app.core.common.billing.BillingManager;

// BillingStatusEvent - The billing connection changed state.
public class BillingStatusEvent {
    public final BillingManager.ConnectionState state;

    public BillingStatusEvent(BillingManager.ConnectionState state) {
        this.state = state;
    }
}
