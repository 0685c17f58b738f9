/*
 * Runs the in-app purchase screen. It fetches the purchasable SKU list from the store service,
 * asks the billing helper for their store details and owned purchases, then lists the items and
 * drives buying and syncing. Data flows loadSkus → SkuFetchTask → BillingHelper.querySkuDetails →
 * onSkuDetailsLoaded, which builds the list adapter, starts an ItemDetailsTask and may start a
 * purchase sync. A tap goes onItemClick → showItemDetails/waitForDetails → attemptPurchase, which
 * refuses an invalid upgrade, verifies a discount through DiscountVerifyTask, or launches the
 * billing flow. That flow's result returns through onActivityResult and onPurchaseFinished. The
 * discount maps, ownedPurchases and the two skuDetails lists are shared state: the loaders fill
 * them and the click path reads them.
 */
package com.landelor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landelor.billing.BillingHelper;
import com.landelor.billing.OwnedPurchase;
import com.landelor.fluid.NoActionFluidActivity;
import com.landelor.fluid.SettingsActivity;
import com.landelor.fluid.SigninActivity;
import com.landelor.service.PurchaseSync;
import com.landelor.service.PurchaseSyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the row click listener and as the billing helper's purchase and inventory
 * listener, so every billing result lands in this instance.
 */
public class PurchaseActivity extends NoActionFluidActivity implements AdapterView.OnItemClickListener, BillingHelper.PurchaseFinishedListener, BillingHelper.InventoryListener {

    /**
     * Product IDs in display order. It starts from the built-in list below, but loadSkus replaces
     * it with the server's list, which includes both halves of each discount pair.
     * onSkuDetailsLoaded walks it to order the rows.
     */
    public static List<String> productIds = new ArrayList<>();

    static {
        // Debug builds put three test IDs ahead of the regular ones; they only matter until
        // loadSkus swaps in the server list.
        if (AppConfig.DEBUG) {
            productIds.add("android.test.purchased");
            productIds.add("android.test.canceled");
            productIds.add("android.test.refunded");
        }
        productIds.add("basic1");
        productIds.add("basic1_2_upgrade");
        productIds.add("basic2");
        productIds.add("basic1_from4");
        productIds.add("basic1_2_upgrade_from4");
        productIds.add("basic2_from4");
    }

    private TextView statusView;
    private ProgressBar progressBar;
    private ListView listView;

    private Button refreshButton;

    private BillingHelper billing;
    /**
     * Owned purchases keyed by product ID. It is null until onSkuDetailsLoaded copies them from
     * the inventory or onPurchaseFinished creates the map, so readers must expect null.
     */
    private Map<String, OwnedPurchase> ownedPurchases;
    /**
     * Fetches per-item detail HTML once SKU details are loaded. It stays null before that, and
     * showItemDetails then goes straight to purchase.
     */
    ItemDetailsTask detailsTask;
    /**
     * SKU the user tapped while signed out. It is retried when the sign-in result (request 18)
     * arrives, and cleared after that result either way.
     */
    private String pendingSku;
    /**
     * Every parsed item, discounted variants included, used to look up a discounted price by ID.
     * The adapter rows built in onSkuDetailsLoaded are a separate, filtered list.
     */
    private List<PurchaseInfo> skuDetails = new ArrayList<>();
    /**
     * Base SKU to its discounted SKU, filled from server entries of the form
     * sku:discountedSku:validTill.
     */
    public final Map<String, String> discountSkus = new HashMap<>();
    /**
     * Despite the name, maps the discounted SKU to the third field of the entry. A key here marks
     * a SKU as a discounted variant that is hidden from the list.
     */
    public final Map<String, String> discountedToBase = new HashMap<>();
    private PurchaseSync inventory;

    /**
     * Fetches the SKU list in the background. On success it creates a fresh BillingHelper and asks
     * it for details of every SKU, which later arrive in onSkuDetailsLoaded. Called on setup, and
     * again after a discount check fails with an I/O error.
     */
    public void loadSkus() {
        SkuFetchTask task = new SkuFetchTask(app, new SkuFetchTask.SkuFetchCallback() {
            @Override
            public void onSkusResult(String skus[], int resultCode) {
                // Signed out: cancel closes the screen, while sign in opens the sign-in screen.
                if (resultCode == SkuFetchTask.SIGNEDOUT) {
                    new AlertDialog.Builder(PurchaseActivity.this)
                            .setMessage("You need to be signed in to proceed further.")
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PurchaseActivity.this.finish();
                                }
                            })
                            .setPositiveButton(R.string.action_sign_in, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityLauncher.launch(PurchaseActivity.this, SigninActivity.class, null);
                                }
                            })
                            .show();
                } else if (resultCode == SkuFetchTask.SUCCESS) {
                    List<String> skuList = new ArrayList<>();
                    for(String skuInfo:skus) {
                        // Entries with a colon must carry all three fields. Example: entry a:b:c
                        // adds a and b to the list, maps a to b in discountSkus and b to c in
                        // discountedToBase; entry d adds only d.
                        if (skuInfo.contains(":")) {
                            String promo[] = skuInfo.split(":");
                            // sku:discountedSku:validTill
                            skuList.add(promo[0]);
                            skuList.add(promo[1]);

                            discountSkus.put(promo[0],promo[1]);
                            discountedToBase.put(promo[1],promo[2]);
                        } else {
                            skuList.add(skuInfo);
                        }
                    }
                    // Replaces the shared static list, so onSkuDetailsLoaded orders rows by the
                    // server's list.
                    productIds = skuList;
                    String[] skuArray = skuList.toArray(new String[skuList.size()]);

                    // A new helper is made for each successful fetch; its inventory result comes
                    // back to this activity as InventoryListener.
                    billing = new BillingHelper(PurchaseActivity.this, app.getPublicKey(), app.getPackageName());
                    billing.querySkuDetails(PurchaseActivity.this, skuArray);
                } else if (resultCode == SkuFetchTask.IOERROR) {
                    // Shows the error in place of the list; showError does nothing once the views
                    // are gone.
                    showError(getString(R.string.error_communicating_with_server));
                }
            }
        });
        // The callback runs through onPostExecute on the main thread, so its view and dialog work
        // happens on that thread.
        task.execute();
    }

    @Override
    public void setupContent(LinearLayout contentContainer) {
        // Purchase sync state. It is later told which products are owned so it can report whether
        // a sync is needed.
        inventory = app.purchaseSync();

        // ownedPurchases has not been loaded at this point, so force is needed to get past the
        // null check in refreshPurchases.
        if (AppConfig.DEBUG && app.accounts.isSignedIn()) refreshPurchases(ownedPurchases, true);

        // Started before the layout is inflated; its result only arrives later on the main thread.
        loadSkus();

        final LayoutInflater li = getLayoutInflater();
        // Adds the purchase layout into the container supplied by the base activity; the views
        // below are looked up inside it.
        li.inflate(R.layout.purchase, contentContainer);

        refreshButton = (Button) contentContainer.findViewById(R.id.purchase_refresh);
        statusView = (TextView) contentContainer.findViewById(R.id.purchase_status);
        progressBar = (ProgressBar) contentContainer.findViewById(R.id.purchase_progress);
        listView = (ListView) contentContainer.findViewById(R.id.purchase_list);

        // Row taps route to onItemClick, and the refresh button routes to onClick below.
        listView.setOnItemClickListener(this);

        refreshButton.setOnClickListener(this);
    }

    /**
     * Linear search by product ID that returns null when absent. sku must not be null, since
     * equals is called on it.
     */
    public static PurchaseInfo findSkuDetails(String sku, List<PurchaseInfo> skuList) {
        for(PurchaseInfo info:skuList) {
            if (sku.equals(info.productId)) return info;
        }
        return null;
    }

    /** click handler */
    @Override
    public void onClick(View view) {
        // The button is hidden while the sync runs. showStatus shows it again once a status
        // arrives with negative progress.
        if (view.getId() == R.id.purchase_refresh) {
            // Null after onDestroy, so late clicks are ignored.
            if (refreshButton == null) return;

            refreshPurchases(ownedPurchases, false);
            refreshButton.setVisibility(View.GONE);
        }
        // Always passes the click on so the base activity can handle its own views.
        super.onClick(view);
    }

    /**
     * Swaps the list and loading views for an error text. Skipped when listView is null, which is
     * before setupContent or after onDestroy.
     */
    private void showError(String error) {
        if (listView != null) {
            findViewById(R.id.purchase_loading).setVisibility(View.GONE);
            TextView errorView = (TextView)findViewById(R.id.purchase_error);
            errorView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            errorView.setText(error);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views are nulled so that status and error updates arriving from background work after
        // destroy find null and do nothing.
        if (billing != null) billing.dispose();
        billing = null;
        refreshButton = null;
        statusView = null;
        progressBar = null;
        listView = null;
    }

    /** progress / status */
    private void showStatus(final String status, final int progress) {
        // Posts to the UI thread so that sync progress callbacks from any thread can call this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (statusView != null) {
                    findViewById(R.id.purchase_loading).setVisibility(View.GONE);
                    statusView.setText(status);
                    statusView.setVisibility(View.VISIBLE);
                    // Non-negative progress means work is running, so the bar shows and refresh
                    // hides. A negative value such as showStatus(msg, -1) hides the bar and brings
                    // refresh back.
                    if (progress >=0) {
                        progressBar.setProgress(progress);
                        progressBar.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        refreshButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 17 is the request code given to launchPurchaseFlow, so its result goes to the billing
        // helper and is not passed to super.
        if (requestCode == 17) {
            if (billing != null) billing.handleActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            // Request 18 is handled as the return from sign-in. With an account and a pending SKU
            // the purchase is retried; with only an account, purchases are re-queried.
            if (requestCode == 18) {
                final String accountName = app.accounts.getAccountName();
                if (accountName != null && pendingSku != null) {
                    attemptPurchase(pendingSku);
                } else if (billing != null && accountName != null) {
                    // refresh anyway after login from purchases screen
                    billing.queryPurchases();
                }
                pendingSku = null;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long l) {
        if (adapterView.getId() == R.id.purchase_list) {
            final String accountName = app.accounts.getAccountName();
            // Logged before any check, so every tap counts, even ones that end up blocked.
            app.analytics.logPurchase("Click", "Pos:" + position, 1);
            @SuppressWarnings("unchecked") final ListAdapter adapter = (ListAdapter)adapterView.getAdapter();
            // billing is null until the SKU list has been fetched, so taps before that do nothing.
            if (adapter != null && billing != null) {
                PurchaseInfo clicked = (PurchaseInfo) adapter.getItem(position);
                // Owned items only show a message. ownedPurchases can be null before the inventory
                // loads, and then nothing counts as owned.
                if (ownedPurchases != null && ownedPurchases.containsKey(clicked.productId)) {
                    showMessage(getString(R.string.item_already_purchased));
                } else {
                    if (accountName == null) {
                        // Remembers the SKU so onActivityResult (request 18) can resume the
                        // purchase after sign-in.
                        pendingSku = clicked.productId;
                        promptSignIn();
                        // Re-read after the prompt: if an account is now available the flow
                        // continues, otherwise the tap ends here.
                        if (app.accounts.getAccountName() == null) {
                            app.analytics.logPurchase("error", "no-account", 1);
                            return;
                        }
                    }
                    // clicked.price is passed as the title argument, so the details view labels
                    // and strikes through the price.
                    showItemDetails(clicked.productId, clicked.price, view);
                }
            }
        }
    }

    /**
     * Loads per-item detail HTML keyed by product ID in the background. waitForDetails polls its
     * details field rather than waiting on a callback.
     */
    class ItemDetailsTask extends AsyncTask<Void,Void,Map<String,String>> {

        /**
         * Null until onPostExecute stores the result, which is how waitForDetails tells loading
         * from done.
         */
        private Map<String,String> details;
        private final Map<String, String> skus;

        ItemDetailsTask(Map<String, String> skus) {
            this.skus = skus;
        }

        @Override
        protected Map<String, String> doInBackground(Void... voids) {
            StoreService storeService = app.storeService();
            Map<String,String> details;
            try {
                // Takes the product ID to description map built in onSkuDetailsLoaded.
                details = storeService.getItemDetails(skus);
            } catch (Exception e) {
                // Any failure yields an empty map. waitForDetails then sees the task as done, and
                // every lookup misses and falls back to a direct purchase.
                details = new HashMap<>();
            }
            return details;
        }

        @Override
        protected void onPostExecute(Map<String, String> details) {
            onDetailsFetched(details);
        }

        protected void onDetailsFetched(Map<String, String> details) {
            // Logs Ok only for a non-empty map; an empty result still marks the task finished.
            app.analytics.logPurchase("Details", (details !=null && details.size() > 0)?"Ok":"Error", 1);
            this.details = details;
        }

    }
    /**
     * Shows the tapped row's detail panel when details can be loaded. Without a details task, a
     * view or an expander inside the row, it purchases right away.
     */
    private void showItemDetails(final String sku, final String title, final View view) {
        if (detailsTask != null && view != null) {

            final View expanderView = view.findViewById(R.id.purchase_item_expander);
            if (expanderView == null){
                attemptPurchase(sku);
            } else {
                expanderView.setVisibility(View.GONE);
                // Gives the details task up to 4000 ms, checked every 500 ms by waitForDetails.
                waitForDetails(sku, title, view, 4000);
            }
        } else {
            attemptPurchase(sku);
        }
    }

    /**
     * Polls detailsTask.details every 500 ms on the row's view. Starting at 4000, the checks run
     * at 4000, 3500 … 500 and then 0, so after eight unanswered waits (about 4 s) it purchases
     * directly. Once details exist, a missing entry for the SKU also leads to a direct purchase.
     * Otherwise it fills the panel and leaves the buy button to start the purchase.
     */
    private void waitForDetails(final String sku, final String title, final View view,final int timeout) {
        View loadingView = view.findViewById(R.id.purchase_item_details_loading);
        // Must only be called with a non-null detailsTask, which showItemDetails ensures.
        if (detailsTask.details == null) {
            if (timeout <= 0) {
                attemptPurchase(sku);
                loadingView.setVisibility(View.GONE);
            } else {
                loadingView.setVisibility(View.VISIBLE);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reschedules itself with 500 ms less remaining, until details appear or
                        // the budget runs out.
                        waitForDetails(sku, title, view, timeout-500);
                    }
                }, 500);
            }
        } else {
            loadingView.setVisibility(View.GONE);
            String details = detailsTask.details.get(sku);
            if (details == null) {
                attemptPurchase(sku);
            } else {
                View detailsView = view.findViewById(R.id.purchase_item_details_container);
                detailsView.setVisibility(View.VISIBLE);

                view.findViewById(R.id.purchase_item_price).setVisibility(View.GONE);
                TextView actionButton = (TextView)view.findViewById(R.id.purchase_item_buy_now);
                // For a base SKU that has a discount, the button shows the original price struck
                // through next to the discounted item's price. That price is looked up in the full
                // skuDetails list.
                if (discountSkus.containsKey(sku)) {
                    view.findViewById(R.id.purchase_item_discount_price).setVisibility(View.GONE);
                    view.findViewById(R.id.smallRedText).setVisibility(View.GONE);
                    PurchaseInfo discountSku = findSkuDetails(discountSkus.get(sku), skuDetails);
                    String buyText = getString(R.string.buy_for_discount, title, discountSku.price);
                    actionButton.setText(buyText, TextView.BufferType.SPANNABLE);
                    Spannable spannable = (Spannable)actionButton.getText();
                    // Example: if title is 4.99 and first appears at index 4 of buyText, the spans
                    // cover indexes 4 to 8, so only that price is greyed, italicised and struck
                    // through.
                    int position1 = buyText.indexOf(title.toString());
                    int position2 = position1+title.length();
                    spannable.setSpan(new StrikethroughSpan(), position1, position2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey)), position1, position2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new StyleSpan(Typeface.ITALIC), position1, position2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                } else {
                    actionButton.setText(getString(R.string.buy_for, title));
                }

                WebView detailsWebView = (WebView)detailsView.findViewById(R.id.purchase_item_details);
                // The detail string is rendered as HTML in the row's WebView.
                detailsWebView.loadData(details, "text/html", "utf8");
                View buyNow = detailsView.findViewById(R.id.purchase_item_buy_now);
                // A purchase from the panel only starts on this explicit tap.
                buyNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attemptPurchase(sku);
                    }
                });
            }
        }
    }

    /**
     * Outcome of a discount check, read by onDiscountVerified; val gives each outcome a numeric
     * code.
     */
    enum VerificationResult {
        NEED_SIGNIN(4), NORMAL_PURCHASE(3), IO_ERROR(2), EXPIRED(1), SUCCESS(0);

        public int val;
        VerificationResult(int val) {
            this.val = val;
        }
    }

    /**
     * Checks in the background whether the user's account still lists a given discounted SKU. It
     * holds the activity weakly so the task does not keep a closed screen alive. It reports
     * through onDiscountVerified only if the activity still exists.
     */
    static class DiscountVerifyTask extends AsyncTask<Void,Void,Boolean> {
        String sku;
        String title;
        String[] skus;
        VerificationResult result;
        LearnApplication app;

        WeakReference<PurchaseActivity> activityRef;

        public DiscountVerifyTask(PurchaseActivity activity, LearnApplication app, String sku, String title) {
            activityRef = new WeakReference<>(activity);
            this.sku = sku;
            this.title = title;
            this.app = app;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return verifyPurchase(voids);
        }

        /**
         * Returns null for token or sign-in failures, true when a matching entry is found and
         * false otherwise; result records which case applied.
         */
        protected Boolean verifyPurchase(Void... voids) {
            UninitializeLearnApplication.AccountToken token;
            try {
                token = app.accountToken();
                // A missing cached token is refreshed once. A token that is still missing counts
                // as an I/O error, while an AccountException means the user must sign in.
                if (token == null) {
                    token = app.refreshAccountToken(false);
                }
                if (token == null) {
                    result = VerificationResult.IO_ERROR;
                    return null;
                }
                StoreService service = app.storeService();
                service.setAccountToken(token);
            } catch (AccountException e) {
                result = VerificationResult.NEED_SIGNIN;
                return null;
            } catch (Exception e) {
                result =  VerificationResult.IO_ERROR;
                return null;
            }
            try {
                StoreService service = app.storeService();
                skus = service.getPurchasedSkus();
                // Entries with a colon match on their second field; plain entries match the whole
                // string and mean an ordinary purchase. The first match wins. Example: with sku b,
                // entry a:b:c gives SUCCESS and entry b gives NORMAL_PURCHASE.
                for (String productSku: skus) {
                    if (productSku.contains(":")) {
                        String pair[] = productSku.split(":");
                        if (pair[1].equals(this.sku)) {
                            result = VerificationResult.SUCCESS;
                            return true;
                        }
                    } else if (productSku.equals(this.sku)) {
                        // not discounted.
                        result = VerificationResult.NORMAL_PURCHASE;
                        return true;
                    }
                }

            } catch (IOException e) {
                Log.w(TAG, "IO Exception while verifying discounted Sku", e);
                result = VerificationResult.IO_ERROR;
                return false;
            }
            // No entry matched, so the offer is treated as expired.
            result = VerificationResult.EXPIRED;
            return false;
        }

        @Override
        protected void onPostExecute(Boolean verified) {
            onVerified(verified);
        }

        /**
         * activityRef.get() returns null once the activity has been collected, and the result is
         * then dropped.
         */
        protected void onVerified(Boolean verified) {
            PurchaseActivity activity = activityRef.get();
            if (activity != null) {
                activity.onDiscountVerified(verified, sku, title, result);
            }
        }
    }

    /**
     * Chooses how to handle a buy request. Asking for basic2 (or basic2_from4) while the matching
     * base is owned shows an error and re-queries purchases. Asking for an upgrade without its
     * base shows a dialog. A SKU with a discount is verified first, and anything else launches the
     * billing flow with request code 17. The first two checks need ownedPurchases to be loaded.
     */
    private void attemptPurchase(final String sku) {
        if (billing != null) {
            final String accountName = app.accounts.getAccountName();
            if (("basic2".equals(sku) && ownedPurchases.get("basic1") != null) ||
            ("basic2_from4".equals(sku) && ownedPurchases.get("basic1_from4") != null)) {
                // basic 1 is already owned, so the upgrade is to be bought instead.
                showError(getString(R.string.wait_to_refresh_to_upgrade_instead));
                app.analytics.logPurchase("attempt-already-purchased", sku, 1);
                billing.queryPurchases();
            } else if (("basic1_2_upgrade".equals(sku) && ownedPurchases.get("basic1") == null) ||
            ( "basic1_2_upgrade_from4".equals(sku) && ownedPurchases.get("basic1_from4") == null)) {
                // if basic 1 not owned, the upgrade is not possible.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.buy_base_pack_first)
                        .show();
                app.analytics.logPurchase("attempt-upgrade-wo-base", sku, 1);
            } else if (discountSkus.containsKey(sku)){
                // The discounted SKU is what gets verified and bought. The account name rides
                // along in the task's title field and comes back to launchPurchaseFlow.
                String discountSku = discountSkus.get(sku);
                DiscountVerifyTask task = new DiscountVerifyTask(this, app, discountSku, accountName);
                task.execute();
            } else {
                app.analytics.logPurchase("attempt", sku, 1);
                billing.launchPurchaseFlow(this, sku, 17, this, accountName);
            }
        }
    }

    /**
     * A null result covers token and sign-in failures, so NEED_SIGNIN is tested first. A null
     * result with IO_ERROR falls into the last branch.
     */
    public void onDiscountVerified(Boolean result, String sku, String title, VerificationResult verifyResult) {
        if (VerificationResult.NEED_SIGNIN == verifyResult) {
            promptSignIn();
        } else if (result != null && result) {
            // title here carries the account name passed in by attemptPurchase.
            billing.launchPurchaseFlow(this, sku, 17, this, title);
            if (verifyResult == PurchaseActivity.VerificationResult.SUCCESS) {
                app.analytics.logPurchase("discounted-attempt", sku, 1);
            } else {
                app.analytics.logPurchase("attempt", sku, 1);
            }
        } else {
            if (verifyResult == VerificationResult.EXPIRED) {
                app.analytics.logPurchase("attempt after discount expiry", sku, 1);
                new AlertDialog.Builder(this)
                        .setMessage(R.string.discount_expired)
                        .show();
                // Re-queries purchases after telling the user the discount has expired.
                billing.queryPurchases();
            } else if (verifyResult == VerificationResult.IO_ERROR) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.discount_error)
                        .show();
                // Reloads the SKU list, which also rebuilds the billing helper and the list.
                loadSkus();
            }
        }
    }

    @Override
    public void onPurchaseFinished(int result, String sku, OwnedPurchase purchaseInfo) {
        if (result != 0) {
            app.analytics.logPurchase("error-code ", "" + result, 1);
        } else if (purchaseInfo != null){
            if (ownedPurchases == null) ownedPurchases = new HashMap<>();
            app.analytics.logPurchase("success", purchaseInfo.getOrderId(), 1);
            final String productId = purchaseInfo.getProductId();
            ownedPurchases.put(productId, purchaseInfo);

            // The matching details are only for the transaction log and stay null if the product
            // is not among the loaded details.
            PurchaseInfo purchasedItem = null;
            for(PurchaseInfo info: skuDetails) {
                if (productId.equals(info.productId)) {
                    purchasedItem = info;
                    break;
                }
            }

            app.analytics.logTransaction(purchasedItem, purchaseInfo.getOrderId());
            app.analytics.logScreen("PurchaseActivity-purchased");

            // ownedPurchases is non-null here, so the sync always starts.
            refreshPurchases(ownedPurchases, false);
        } else {
            app.analytics.logPurchase("error", "null response", 1);
        }
    }

    /**
     * Starts a purchase sync on the app executor with the given purchases. Without purchases it
     * refuses unless force is set. In debug builds, a pending consume request from settings takes
     * over: each given purchase is consumed in the background and a message is shown instead of
     * syncing.
     */
    private void refreshPurchases(final Map<String, OwnedPurchase> purchases, boolean force) {
        if (purchases == null && !force) {
            showMessage(getString(R.string.can_not_refresh_try_later));
        } else {
            if (AppConfig.DEBUG) {
                if (SettingsActivity.consumePending) {
                    app.executor.execute(new Runnable() {
                        // Holds the outcome for the UI-thread runnable below to show.
                        String message = "";
                        @Override
                        public void run() {
                            try {
                                for (OwnedPurchase purchase : purchases.values()) {
                                    billing.consume(purchase);
                                }
                                // The flag is cleared only if every consume succeeded. On failure
                                // it stays set and the exception message is shown instead.
                                SettingsActivity.consumePending = false;
                                message = "purchase consumed";
                            } catch (Exception e) {
                                message = e.getMessage();
                                Log.e(TAG, "Error while consuming", e);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage(message);
                                }
                            });
                        }
                    });
                    return;
                } else {
                    Log.i(TAG, "Syncing " + purchases);
                }
            }
            // Progress 5 shows the bar and hides refresh until the listener reports a negative
            // progress.
            showStatus(getString(R.string.refreshing_purchases), 5);
            final PurchaseSyncTask syncTask = new PurchaseSyncTask(app, PurchaseActivity.this, purchases, true, false, true);
            // The listener holds the activity weakly, so a sync still running on the executor does
            // not keep a closed screen alive.
            syncTask.setListener(new PurchaseStatusListener(PurchaseActivity.this));
            app.executor.execute(syncTask);
        }
    }

    /**
     * Translates sync status codes into messages and forwards them, with the progress, to
     * showStatus.
     */
    static class PurchaseStatusListener implements PurchaseSyncTask.SyncProgressListener {

        WeakReference<PurchaseActivity> activityRef;

        PurchaseStatusListener(PurchaseActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onStatusChanged(int status, int progress) {
            PurchaseActivity activity = activityRef.get();
            logDebug(TAG, "Status change:"+status+" percent:"+progress);
            if (activity != null) {
                String message = "";
                // Codes without a case leave the message empty. Code 10 also leaves it empty,
                // opening the sign-in screen instead.
                switch (status) {
                    case 9:
                        message = activity.getString(R.string.already_up_to_date);
                        break;
                    case 1:
                        message = activity.getString(R.string.validating_your_purchase);
                        break;
                    case 0:
                        message = activity.getString(R.string.purchase_updated);
                        break;
                    case 2:
                        // Status 2 switches its text at 95: progress 94 shows downloading, while
                        // 95 and above show installing.
                        if (progress < 95) {
                            message = activity.getString(R.string.downloading);
                        } else {
                            message = activity.getString(R.string.installing_please_wait);
                        }
                        break;
                    case 3:
                        message = activity.getString(R.string.network_error);
                        break;
                    case 5:
                        message = activity.getString(R.string.could_not_authenticate_purchase);
                        break;
                    case 6:
                        message = activity.getString(R.string.make_sure_correct_credentials);
                        break;
                    case 7:
                        message = activity.getString(R.string.ensure_space_on_device);
                        break;
                    case 4:
                        message = activity.getString(R.string.choose_purchase_account);
                        break;
                    case 10:
                        ActivityLauncher.launch(activity, SigninActivity.class, null);
                        break;
                    case 8:
                        message = activity.getString(R.string.may_need_to_restart);
                        break;
                }
                // Sent even when the message is empty; a negative progress here is what brings
                // back the refresh button.
                activity.showStatus(message, progress);
            }
        }
    }

    /**
     * Fetches the SKU entries for the signed-in account in the background. It hands the array and
     * a result code to the callback on the main thread.
     */
    static class SkuFetchTask extends AsyncTask<Void,Void,String[]> {
        public static final int SUCCESS = 0;
        public static final int IOERROR = 1;
        public static final int SIGNEDOUT = 2;

        String[] skus;
        int resultCode;
        SkuFetchCallback callback;
        LearnApplication app;

        public interface SkuFetchCallback {
            public void onSkusResult(String[] skus, int resultCode);
        }

        public SkuFetchTask(LearnApplication app, SkuFetchCallback callback) {
            this.callback = callback;
            this.app = app;
        }

        @Override
        protected String[] doInBackground(Void... voids) {
            return fetchSkus(voids);
        }

        /**
         * Returns null with IOERROR when no token can be had, and with SIGNEDOUT on an
         * AccountException. On an IOException while fetching, skus stays null and the code is
         * IOERROR.
         */
        protected String[] fetchSkus(Void... voids) {
            UninitializeLearnApplication.AccountToken token;
            try {
                token = app.accountToken();
                if (token == null) {
                    token = app.refreshAccountToken(false);
                }
                if (token == null) {
                    resultCode = IOERROR;
                    return null;
                }
                StoreService service = app.storeService();
                service.setAccountToken(token);
            } catch (AccountException e) {
                resultCode = SIGNEDOUT;
                return null;
            } catch (Exception e) {
                resultCode = IOERROR;
                return null;
            }

            try {
                StoreService service = app.storeService();
                skus = service.getPurchasedSkus();
                resultCode = SUCCESS;
            } catch (IOException e) {
                resultCode = IOERROR;
                Log.w(TAG, "Failed to fetch Skus", e);
            }
            return skus;
        }

        @Override
        protected void onPostExecute(String[] result) {
            onSkusFetched(result);
        }


        protected void onSkusFetched(String[] result) {
            // resultCode was written in doInBackground, which has finished before onPostExecute
            // runs, so the value read here is final.
            callback.onSkusResult(result, resultCode);
        }
    }

    /**
     * Billing helper callback with store details and owned purchases. Status 1 and 2, or a null
     * inventory, show an error and stop. Otherwise it records owned purchases, parses each product
     * in productIds order, starts the item details task, may start a sync, and fills the list.
     */
    @Override
    public void onSkuDetailsLoaded(final BillingHelper.Inventory inventory, int status) {
        logDebug(TAG, inventory + " sku fetch " + status);
        if (status == 1) {
            showError(getString(R.string.billing_not_available_update_play));
        } else if (status == 2 || inventory == null){
            showError(getString(R.string.could_not_load_data));
        } else {
            // An empty result shows an error, but processing continues and leaves the list empty.
            if (inventory.getSkuDetails().isEmpty()) {
                showError(getString(R.string.ensure_latest_version));
            }

            ownedPurchases = inventory.getPurchases();

            List<PurchaseInfo> skuDetails = new ArrayList<>();
            Map<String, String> details = inventory.getSkuDetails();
            Map<String, String> titles = new HashMap<>();
            // Walking productIds keeps the server's order; IDs without store details are skipped.
            for (String productId : productIds) {
                String json = details.get(productId);
                if (json != null) {
                    try {
                        PurchaseInfo info = new PurchaseInfo(json);
                        // discounted variants are shown with their base item.
                        if (!discountedToBase.containsKey(info.productId)) skuDetails.add(info);
                        // Every item, shown or not, has its description passed to the details
                        // task.
                        titles.put(info.productId, info.description);
                        this.skuDetails.add(info);
                    } catch (JSONException e) {
                        // A malformed entry is skipped and shows an error, but later entries still
                        // load.
                        logException("Json exception while fetching purchasable ["+json+"]", e);
                        showError(getString(R.string.error_communicating_with_server));
                    }
                }
            }
            detailsTask = new ItemDetailsTask(titles);
            detailsTask.execute();


            // Tells the sync state which products are owned; if it then reports unsynced data, a
            // sync starts right away.
            this.inventory.update(ownedPurchases.keySet());
            if (this.inventory.hasUnsyncedData()) {
                logDebug(TAG, "Has unsynced data.");
                refreshPurchases(ownedPurchases, false);
            }


            if (listView != null) {
                // Removes at most one row: basic2 when basic1 is owned, replaced by basic2_from4
                // when basic1_from4 is owned. If neither matches, basic2Detail stays null and
                // nothing is removed.
                if (ownedPurchases != null) {
                    PurchaseInfo basic2Detail = null;
                    if (ownedPurchases.containsKey("basic1")) {
                        for (PurchaseInfo info:skuDetails) {
                            if ("basic2".equals(info.productId)) {
                                basic2Detail = info;
                                break;
                            }
                        }
                    }
                    if (ownedPurchases.containsKey("basic1_from4")) {
                        for (PurchaseInfo info:skuDetails) {
                            if ("basic2_from4".equals(info.productId)) {
                                basic2Detail = info;
                                break;
                            }
                        }
                    }
                    skuDetails.remove(basic2Detail);
                }

                findViewById(R.id.purchase_loading).setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // The adapter gets the filtered list as rows, plus the discount maps and the full
                // list to show discounted prices.
                listView.setAdapter(new PurchaseListAdapter(this, skuDetails, discountSkus, discountedToBase, this.skuDetails));
            }
        }
    }


    /**
     * Debug-only logging helper, also used by the nested classes.
     */
    private static void logDebug(String tag, String message) {
        if (AppConfig.DEBUG) Log.d(tag, message);
    }

    @Override
    public String toString() {
        return "PurchaseActivity";
    }

    /**
     * Renders one row per visible product. Items with a discount use the discounted layout,
     * showing their own price struck through and the discounted item's price and validity text;
     * others use the plain layout.
     */
    static class PurchaseListAdapter extends ArrayAdapter<PurchaseInfo> {

        List<PurchaseInfo> skuDetails;
        Map<String,String>expiryDates;
        Map<String,String>discounts;

        public PurchaseListAdapter(Context context, List<PurchaseInfo> data, Map<String,String> discounts, Map<String,String> expiryDates, List<PurchaseInfo> skuDetails) {
            // getView is overridden, so the zero resource IDs are never used to inflate rows.
            super(context, 0, 0, data);
            this.expiryDates = expiryDates;
            this.discounts = discounts;
            this.skuDetails = skuDetails;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PurchaseInfo info = getItem(position);
            final String sourceTitle = info.title;
            // Drops everything from the last '(' on. Example: 'Pack A (Extra)' has its last '(' at
            // index 7, giving 'Pack A ' with the trailing space kept; a title without '(' is used
            // whole.
            final int optionalStartPosition = sourceTitle.contains("(")? sourceTitle.lastIndexOf('(') : sourceTitle.length();
            final String title = sourceTitle.substring(0, optionalStartPosition);

            View view;
            if(discounts.containsKey(info.productId)) {
                // set up the original price in discounted state.
                view = LayoutInflater.from(getContext()).inflate(R.layout.purchase_discounted_item, parent, false);
                TextView discountedPriceView = (TextView)view.findViewById(R.id.purchase_item_discount_price);
                discountedPriceView.setText(info.price);
                discountedPriceView.setVisibility(View.VISIBLE);
                discountedPriceView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);

                // set up the actual price
                String basePid = discounts.get(info.productId);
                // discounts maps this base ID to its discounted ID, so basePid holds the
                // discounted SKU. Its details come from the full list because discounted items are
                // not rows.
                PurchaseInfo baseInfo = findSkuDetails(basePid, skuDetails);
                // If the discounted item's details were not loaded, the row keeps its layout's
                // default price and validity text.
                if (baseInfo != null) {
                    ((TextView) view.findViewById(R.id.purchase_item_price)).setText(baseInfo.price);

                    // set info
                    final String baseExpiry = expiryDates.get(basePid);
                    // expiryDates is discountedToBase, so looking up the discounted ID gives the
                    // third field of the server entry.
                    String info_text = getContext().getString(R.string.valid_till, baseExpiry);
                    ((TextView) view.findViewById(R.id.smallRedText)).setText(info_text);
                }
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.purchase_item, parent, false);
                ((TextView) view.findViewById(R.id.purchase_item_price)).setText(info.price);
            }

            ((TextView)view.findViewById(R.id.purchase_item_title)).setText(title);
            ((TextView)view.findViewById(R.id.purchase_item_text)).setText(info.description);
            return view;
        }
    }

    /**
     * Store details of one product parsed from its JSON string. Every field is required: a missing
     * key throws JSONException, which onSkuDetailsLoaded catches per item.
     */
    public static class PurchaseInfo {
        final String productId;
        final String title;
        final String description;
        final String price;
        final long priceMicros;
        final String currencyCode;

        PurchaseInfo(String json) throws JSONException {
            PurchaseActivity.logDebug(TAG,"Creating with "+json);
            JSONObject $ = new JSONObject(json);
            String productId = $.getString("productId");
            String price = $.getString("price");
            String title = $.getString("title");
            String description = $.getString("description");
            long priceMicros = $.getLong("price_amount_micros");
            String priceCurrencyCode = $.getString("price_currency_code");

            this.productId = productId;
            this.title = title;
            this.description = description;
            this.price = price;
            this.priceMicros = priceMicros;
            this.currencyCode = priceCurrencyCode;
        }
    }
}
