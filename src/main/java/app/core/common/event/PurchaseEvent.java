package app.core.common.event;

import app.core.common.billing.BillingManager;

// PurchaseEvent - A purchase step; a COMPLETED purchase succeeded when resultCode is 0 (billing OK).
public class PurchaseEvent {
    public final BillingManager.PurchaseState state;
    public final int resultCode;

    public PurchaseEvent(BillingManager.PurchaseState state, int resultCode) {
        this.state = state;
        this.resultCode = resultCode;
    }
}
