// Stand-in for the in-app billing sample's com.android.vending.billing.Inventory: nothing is owned here.
package com.android.vending.billing;

public class Inventory {
    Inventory() {
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
