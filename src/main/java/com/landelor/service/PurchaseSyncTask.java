/*
 * A Runnable that first makes sure the store service has an account token, refreshing it if none
 * is held, then validates with the store each owned purchase not synced yet, or every one when
 * revalidating. Each product id is marked synced as soon as it passes, so a failure partway keeps
 * the earlier marks. Status reports go to the listener unless silent.
 */
package com.landelor.service;

import android.app.Activity;

import com.landelor.AccountException;
import com.landelor.LearnApplication;
import com.landelor.UninitializeLearnApplication;
import com.landelor.billing.OwnedPurchase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Validates owned packs with the store server and records them as synced, reporting its
 * progress: 1 validating, 0 updated, 9 up to date, 3 network error, 5 not authenticated,
 * 10 sign-in needed.
 */
public class PurchaseSyncTask implements Runnable {
    public interface SyncProgressListener {
        /** progress is a percentage, or negative once the sync has stopped. */
        void onStatusChanged(int status, int progress);
    }

    private final LearnApplication app;
    private final Map<String, OwnedPurchase> purchases;
    private final boolean revalidate;
    private final boolean silent;
    private final boolean askSignIn;
    private SyncProgressListener listener;

    /**
     * revalidate: validate every owned pack, not only those not synced yet; silent: report
     * nothing; askSignIn: report 10 rather than 5 when no account is signed in.
     */
    public PurchaseSyncTask(LearnApplication app, Activity activity, Map<String, OwnedPurchase> purchases,
            boolean revalidate, boolean silent, boolean askSignIn) {
        this.app = app;
        this.purchases = purchases;
        this.revalidate = revalidate;
        this.silent = silent;
        this.askSignIn = askSignIn;
    }

    public void setListener(SyncProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            UninitializeLearnApplication.AccountToken token = app.accountToken();
            if (token == null) {
                token = app.refreshAccountToken(false);
            }
            if (token == null) {
                // No token even after a refresh is reported as a network error.
                report(3, -1);
                return;
            }
            app.storeService().setAccountToken(token);
        } catch (AccountException e) {
            // An AccountException ends the run; askSignIn chooses between asking for sign-in (10)
            // and not authenticated (5).
            report(askSignIn ? 10 : 5, -1);
            return;
        }
        PurchaseSync sync = app.purchaseSync();
        List<OwnedPurchase> toValidate = new ArrayList<OwnedPurchase>();
        // A null map is treated like an empty one and ends as up to date (9).
        if (purchases != null) {
            for (OwnedPurchase purchase : purchases.values()) {
                if (revalidate || !sync.isSynced(purchase.getProductId())) {
                    toValidate.add(purchase);
                }
            }
        }
        if (toValidate.isEmpty()) {
            report(9, -1);
            return;
        }
        for (int i = 0; i < toValidate.size(); i++) {
            OwnedPurchase purchase = toValidate.get(i);
            // Progress runs from 10 up to below 90 in integer arithmetic: with 4 purchases it
            // reports 10, 30, 50 and 70.
            report(1, 10 + 80 * i / toValidate.size());
            try {
                if (!app.storeService().validatePurchase(purchase.getProductId(), purchase.getOrderId())) {
                    // A rejected purchase stops the whole run; purchases after it are not tried.
                    report(5, -1);
                    return;
                }
            } catch (IOException e) {
                report(3, -1);
                return;
            }
            sync.markSynced(purchase.getProductId());
        }
        // Reached only when every selected purchase passed.
        report(0, -1);
    }

    private void report(int status, int progress) {
        // The listener is null until setListener is called; reporting is then skipped.
        if (!silent && listener != null) {
            listener.onStatusChanged(status, progress);
        }
    }
}
