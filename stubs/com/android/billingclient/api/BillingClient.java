// Stand-in for Google Play Billing (not served here): the store's purchases of this app that are not yet
// acknowledged. It holds none (unpaid) unless a test's own call adds one.
package com.android.billingclient.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class BillingClient {

    private final SharedPreferences mPurchases;

    public BillingClient(final Context context) {
        mPurchases = context.getSharedPreferences("BillingClientStandIn", Context.MODE_PRIVATE);
    }

    public void addUnacknowledgedPurchase(final String purchaseToken) {
        mPurchases.edit().putBoolean(purchaseToken, true).commit();
    }

    public Set<String> queryUnacknowledgedPurchases() {
        // Any stored key counts. Play Billing queries Google Play asynchronously.
        return mPurchases.getAll().keySet();
    }
}
