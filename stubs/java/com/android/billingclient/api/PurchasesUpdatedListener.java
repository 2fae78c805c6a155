package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing 1.x listener that gets the outcome of a billing flow.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
