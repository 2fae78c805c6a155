package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing 1.x billing flow parameters: the product and its type.
 */
public class BillingFlowParams {
    final String sku;
    final String type;

    private BillingFlowParams(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Unlike the library's builder, this stub sets only the product and type, with no other
     * setters.
     */
    public static class Builder {
        private String sku;
        private String type;

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, type);
        }
    }
}
