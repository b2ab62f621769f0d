package com.allabex.mobilesdk.payments;

import android.app.Activity;

import com.allabex.mobilesdk.auth.config.JagexConfig;
import com.android.billingclient.api.BillingClient;

/**
 * Asks the store about the game app's purchases.
 */

public class MobilePaymentService {

    private final JagexConfig mConfiguration;

    public MobilePaymentService(final JagexConfig configuration) {
        mConfiguration = configuration;
    }

    /**
     * Tells the listener whether the store holds purchases that are not yet applied.
     */
    public void checkForPendingTransactions(final Activity activity, final PendingTransactionUpdate listener) {
        // Calls the listener synchronously on the caller's thread: true if at least one purchase
        // is unacknowledged, false if there are none.
        listener.TransactionsAvailable(!new BillingClient(activity).queryUnacknowledgedPurchases().isEmpty());
    }

    /**
     * Receives the state of the pending purchases.
     */
    public interface PendingTransactionUpdate {

        void TransactionsAvailable(boolean available);

        void ApplyComplete();

        void ApplyFailed();
    }
}
