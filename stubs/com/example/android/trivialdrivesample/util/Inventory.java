// Stand-in for the Google Play billing helper: the purchases a user owns.
package com.example.android.trivialdrivesample.util;

import java.util.List;

public class Inventory {
    private final List<Purchase> mPurchases;

    Inventory(List<Purchase> purchases) {
        mPurchases = purchases;
    }

    public List<Purchase> getAllPurchases() {
        return mPurchases;
    }
}
