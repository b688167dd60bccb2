/*
 * Tests ShopActivity against a FriendsServer with a signed-in buyer and the BillingManager
 * singleton driven by hand. setUp reports a finished billing setup before building the screen and
 * waits until the product adapter exists. The tests then fire disconnects and setup results at the
 * manager and check the loading overlay and toasts. They also click a product row with and without
 * a prepared purchase.
 */
package com.welbero.android.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.welbero.android.R;
import com.welbero.android.base.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.core.common.billing.BillingManager;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {
    private FriendsServer server;
    private ShopActivity activity;
    private BillingManager billing;

    @Before
    public void setUp() throws Exception {
        server = new FriendsServer();
        FriendsServer.signIn(server.signUp("buyer"));
        billing = BillingManager.getInstance(App.getInstance());
        // Setup is reported as finished with OK, so the screen can load products without a real
        // billing connection.
        billing.onBillingSetupFinished(new BillingResult(BillingClient.BillingResponseCode.OK));
        activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
        // The adapter is only assigned once products have loaded.
        FriendsServer.await(() -> activity.productsAdapter != null);
    }

    @After
    public void tearDown() throws Exception {
        server.server.stop();
    }

    private boolean toasted(int message) {
        return activity.getString(message).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listsProductsAndFollowsTheBillingState() throws Exception {
        // Three regular products and one special one come back, and the overlay is hidden.
        assertEquals(3, activity.productsAdapter.getCount());
        assertEquals(1, activity.specialProductsAdapter.getCount());
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        // A disconnect shows the overlay, a setup with OK hides it, and a setup with ERROR hides
        // it and shows the billing error toast.
        billing.onBillingServiceDisconnected();
        FriendsServer.await(() -> activity.loadingView.getVisibility() == View.VISIBLE);
        billing.onBillingSetupFinished(new BillingResult(BillingClient.BillingResponseCode.OK));
        FriendsServer.await(() -> activity.loadingView.getVisibility() == View.GONE);
        billing.onBillingServiceDisconnected();
        FriendsServer.await(() -> activity.loadingView.getVisibility() == View.VISIBLE);
        billing.onBillingSetupFinished(new BillingResult(BillingClient.BillingResponseCode.ERROR));
        FriendsServer.await(() -> activity.loadingView.getVisibility() == View.GONE && toasted(R.string.shop_billing_error));
    }

    @Test
    public void anUnpaidPurchaseFailsAndATestPurchaseIsCredited() throws Exception {
        // Builds row 0's view through the adapter so it can be clicked like a list row.
        View row = activity.productsAdapter.getView(0, null, activity.productsList);
        row.performClick();
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        // No purchase has been prepared, so this one fails, and the overlay is gone afterwards.
        FriendsServer.await(() -> toasted(R.string.shop_purchase_failed));
        assertEquals(View.GONE, activity.loadingView.getVisibility());

        // The nanoTime token differs on each run, and the prepared purchase makes the next click
        // succeed.
        BillingClient.setTestPurchase(new Purchase("{\"productId\":\"diamonds_250\",\"purchaseToken\":\"" + System.nanoTime() + "\"}", ""));
        row.performClick();
        FriendsServer.await(() -> toasted(R.string.shop_purchase_success));
        // The credited balance is shown as 270.
        assertEquals("270", activity.diamondsLabel.getText().toString());
    }
}
