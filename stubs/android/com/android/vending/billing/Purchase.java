// Stand-in for the in-app billing sample's com.android.vending.billing.Purchase: an owned item and its developer
// payload. Nothing is owned here, so none is ever made.
package com.android.vending.billing;

public class Purchase {
    private String sku;
    private String developerPayload;

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
