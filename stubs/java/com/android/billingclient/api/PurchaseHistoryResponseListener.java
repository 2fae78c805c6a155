package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing 1.x purchase history listener.
 */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
