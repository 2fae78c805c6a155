/*
 * Imitates the Play Billing client without a store: connecting succeeds once the main looper runs,
 * only purchases a test adds exist, and every purchase flow ends cancelled.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Billing 1.x client (no store here). It connects a moment later on the main
 * looper, supports subscriptions and answers unpaid: no purchases, and a billing flow ends as
 * cancelled through the PurchasesUpdatedListener. Only a test's own call to addPurchase adds a
 * (subscription) purchase; nothing in the app calls it.
 */
public class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int DEVELOPER_ERROR = 5;
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int FEATURE_NOT_SUPPORTED = -2;

    private static final List<Purchase> subscriptions = new ArrayList<Purchase>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test-only: the store then holds this subscription purchase. */
    public static void addPurchase(Purchase purchase) {
        subscriptions.add(purchase);
    }

    /** Test-only: the store holds no purchase again. */
    public static void clearPurchases() {
        subscriptions.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Connection always reports OK here, where the real client can fail to connect.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(OK);
            }
        });
    }

    public int isFeatureSupported(String feature) {
        if (!ready) {
            return SERVICE_DISCONNECTED;
        }
        return "subscriptions".equals(feature) ? OK : FEATURE_NOT_SUPPORTED;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(SERVICE_DISCONNECTED, null);
        }
        return new Purchase.PurchasesResult(OK, purchasesOf(skuType));
    }

    public void queryPurchaseHistoryAsync(final String skuType, final PurchaseHistoryResponseListener historyListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ready) {
                    historyListener.onPurchaseHistoryResponse(OK, purchasesOf(skuType));
                } else {
                    historyListener.onPurchaseHistoryResponse(SERVICE_DISCONNECTED, null);
                }
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return SERVICE_DISCONNECTED;
        }
        if (params.sku == null || params.type == null) {
            return DEVELOPER_ERROR;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The real client opens the store's purchase screen; this stub shows nothing and
                // always reports USER_CANCELED with no purchases.
                listener.onPurchasesUpdated(USER_CANCELED, null);
            }
        });
        return OK;
    }

    private static List<Purchase> purchasesOf(String skuType) {
        return "subs".equals(skuType) ? new ArrayList<Purchase>(subscriptions) : new ArrayList<Purchase>();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
