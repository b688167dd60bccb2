/*
 * Keeps one Play Billing client per process, created on the first getInstance with the application
 * context and connected at once. Connection results update the public state field and are posted
 * as BillingStatusEvent. purchase posts a PROCESSING PurchaseEvent and launches the store flow.
 * The store answers in onPurchasesUpdated, which sends each purchase to the server through redeem.
 * Outcomes arrive as COMPLETED PurchaseEvents, with code OK only when the server confirms the
 * credit; a success also stores the new balance and posts DiamondsUpdatedEvent. Events are posted
 * on whichever thread the callback runs, OkHttp's worker thread included.
 */
package app.core.common.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.welbero.android.api.ApiClient;
import com.welbero.android.api.ApiConfig;
import com.welbero.android.base.App;
import com.welbero.android.event.DiamondsUpdatedEvent;
import com.welbero.android.session.AppSession;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

import app.core.common.event.BillingStatusEvent;
import app.core.common.event.PurchaseEvent;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Play Billing for the diamond shop. The connection state and every purchase step are posted on
 * the app bus; a paid purchase is redeemed on the server, which credits the diamonds.
 */
public class BillingManager implements BillingClientStateListener, PurchasesUpdatedListener {
    public enum ConnectionState { NOT_READY, READY, ERROR }

    public enum PurchaseState { PROCESSING, COMPLETED }

    private static BillingManager instance;
    /**
     * NOT_READY until setup answers, and again after a disconnect.
     */
    public ConnectionState state = ConnectionState.NOT_READY;
    private final BillingClient client;

    private BillingManager(Context context) {
        // Purchase updates come back to this object, and startConnection reports through
        // onBillingSetupFinished or onBillingServiceDisconnected.
        client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        client.startConnection(this);
    }

    /**
     * Synchronized so two threads cannot each build a client. The application context keeps the
     * singleton from holding the Activity that first asked.
     */
    public static synchronized BillingManager getInstance(Context context) {
        if (instance == null) {
            instance = new BillingManager(context.getApplicationContext());
        }
        return instance;
    }

    // initialize - Connects to billing early, so the shop finds it ready.
    public static void initialize(Context context) {
        getInstance(context);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Any setup code other than OK maps to ERROR.
        setState(billingResult.getResponseCode() == BillingResponseCode.OK ? ConnectionState.READY : ConnectionState.ERROR);
    }

    @Override
    public void onBillingServiceDisconnected() {
        setState(ConnectionState.NOT_READY);
    }

    private void setState(ConnectionState newState) {
        state = newState;
        // Posted even when the state is unchanged, so listeners may see repeats.
        post(new BillingStatusEvent(newState));
    }

    // purchase - Starts the store's purchase flow; the outcome arrives as PurchaseEvents.
    public void purchase(Activity activity, String productId) {
        // PROCESSING goes out before the launch, so the shop starts waiting even if the launch
        // then fails.
        post(new PurchaseEvent(PurchaseState.PROCESSING, 0));
        BillingResult result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(productId).build());
        if (result.getResponseCode() != BillingResponseCode.OK) {
            // A failed launch ends at once with the launch's own code; otherwise the result comes
            // later through onPurchasesUpdated.
            post(new PurchaseEvent(PurchaseState.COMPLETED, result.getResponseCode()));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        if (code != BillingResponseCode.OK || purchases == null || purchases.isEmpty()) {
            // An OK result with no purchases is reported as ERROR, so an OK code always means a
            // redeemed purchase. Codes such as USER_CANCELED pass through unchanged.
            post(new PurchaseEvent(PurchaseState.COMPLETED, code == BillingResponseCode.OK ? BillingResponseCode.ERROR : code));
            return;
        }
        // Each purchase is redeemed on its own, so one PROCESSING can be followed by several
        // COMPLETED events.
        for (Purchase purchase : purchases) {
            redeem(purchase);
        }
    }

    // redeem - The server checks the purchase and credits its diamonds; the reply holds the new balance.
    private void redeem(Purchase purchase) {
        String body;
        try {
            // Building the JSON body can throw; that is reported as ERROR and no request is sent.
            body = new JSONObject().put("product_id", purchase.getSku()).put("purchase_token", purchase.getPurchaseToken()).toString();
        } catch (Exception e) {
            post(new PurchaseEvent(PurchaseState.COMPLETED, BillingResponseCode.ERROR));
            return;
        }
        // The sku and purchase token are posted to /shop/google-play with a JSON content type.
        Request request = ApiClient.getInstance().newRequestBuilder(true).url(ApiConfig.getBaseUrl() + "/shop/google-play")
                .post(RequestBody.create(body, ApiClient.getJsonMediaType())).build();
        ApiClient.getInstance().httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is reported as ERROR, with no balance change.
                post(new PurchaseEvent(PurchaseState.COMPLETED, BillingResponseCode.ERROR));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Starts as ERROR, so a false status, a missing field or an unreadable body all
                // end as a failure.
                int code = BillingResponseCode.ERROR;
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.getBoolean("status")) {
                        // The balance is replaced with the server's figure rather than incremented
                        // locally.
                        AppSession.getInstance().diamonds = json.getJSONObject("data").getInt("diamonds");
                        post(new DiamondsUpdatedEvent());
                        code = BillingResponseCode.OK;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent after the balance event on success, so a listener of this event already
                // sees the new diamonds.
                post(new PurchaseEvent(PurchaseState.COMPLETED, code));
            }
        });
    }

    private static void post(Object event) {
        // Delivered on the caller's thread; UI work from these events must be moved to the main
        // thread by the receiver.
        App.getInstance().getEventBus().post(event);
    }
}
