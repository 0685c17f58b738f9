/*
 * Drives the store screen against the loopback backend and the billing service class used in
 * tests. Each test gets a fresh backend from setUp; tearDown stops it and consumes basic2, since a
 * grant lives in static state that would otherwise carry into the next test. openStore optionally
 * signs in, builds the activity and settles the app executor so the product list has loaded, and
 * tapPack opens one pack's row. The tests cover the listed prices and discount, refusal of an
 * upgrade bought before its base pack, a failed then granted purchase, an unreachable server, and
 * a signed-out visit.
 */
package com.landelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import backend.BackendServer;
import com.android.vending.billing.InAppBillingService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
  private LearnApplication app;
  private BackendServer backend;

  @Before
  public void setUp() throws Exception {
    app = (LearnApplication) RuntimeEnvironment.getApplication();
    backend = Settle.startBackend(app);
  }

  @After
  public void tearDown() {
    backend.stop();
    InAppBillingService.consume("basic2");
  }

  /**
   * Signing in needs both a device account with a "store" auth token and the email setting.
   * Settling after setup lets the product request finish before anything is asserted.
   */
  private PurchaseActivity openStore(boolean signedIn) throws Exception {
    if (signedIn) {
      Account account = new Account("learner@example.com", LearnApplication.ACCOUNT_TYPE);
      AccountManager.get(app).addAccountExplicitly(account, null, null);
      AccountManager.get(app).setAuthToken(account, "store", "token");
      app.settings.setEmail(account.name);
    }
    PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
    Settle.settle(app.executor);
    return activity;
  }

  private View tapPack(PurchaseActivity activity, int position) throws Exception {
    ListView list = activity.findViewById(R.id.purchase_list);
    // The shadow list has to be populated, otherwise the list view has no child rows and
    // getChildAt returns null.
    shadowOf(list).populateItems();
    View row = list.getChildAt(position);
    // The row's position is passed as its id too.
    list.performItemClick(row, position, position);
    Settle.settle(app.executor);
    return row;
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  @Test
  public void listsThePacksWithTheirDiscount() throws Exception {
    PurchaseActivity activity = openStore(true);
    ListView list = activity.findViewById(R.id.purchase_list);
    shadowOf(list).populateItems();
    // Three packs are listed. Row 0 is discounted: the sale price, the old price struck through by
    // a paint flag, and a validity line.
    assertEquals(3, list.getAdapter().getCount());
    View discounted = list.getChildAt(0);
    // The title is expected with a trailing space.
    assertEquals("Basic pack 1 ", text(discounted, R.id.purchase_item_title));
    assertEquals("€2.99", text(discounted, R.id.purchase_item_price));
    TextView oldPrice = discounted.findViewById(R.id.purchase_item_discount_price);
    assertEquals("€4.99", oldPrice.getText().toString());
    assertTrue((oldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    assertEquals("Valid till 2099-12-31", text(discounted, R.id.smallRedText));
    assertEquals("€7.99", text(list.getChildAt(2), R.id.purchase_item_price));
  }

  @Test
  public void upgradeWithoutItsBasePackIsRefused() throws Exception {
    PurchaseActivity activity = openStore(true);
    // Row 1 is an upgrade. Tapping it opens its details and prices the buy button; buying it is
    // then refused with the base-pack-first message.
    View row = tapPack(activity, 1);
    assertEquals(View.VISIBLE, row.findViewById(R.id.purchase_item_details_container).getVisibility());
    assertEquals("Buy for €3.99", text(row, R.id.purchase_item_buy_now));

    row.findViewById(R.id.purchase_item_buy_now).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.buy_base_pack_first), shadowOf(dialog).getMessage().toString());
  }

  /**
   * The first buy of row 2 fails before the grant and is logged as an error code. After the grant
   * the second attempt logs a 7.99 transaction, shows the updated status and marks basic2 synced.
   */
  @Test
  public void grantedPurchaseIsLoggedAndSynced() throws Exception {
    PurchaseActivity activity = openStore(true);
    View row = tapPack(activity, 2);
    row.findViewById(R.id.purchase_item_buy_now).performClick();
    Settle.settle(app.executor);
    assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").toString().contains("&ea=error-code "));

    InAppBillingService.grant("basic2");
    row.findViewById(R.id.purchase_item_buy_now).performClick();
    Settle.settle(app.executor);
    String hits = ShadowLog.getLogsForTag("GoogleAnalytics").toString();
    assertTrue(hits, hits.contains("&t=transaction") && hits.contains("&tr=7.99"));
    assertEquals(activity.getString(R.string.purchase_updated), text(activity.getWindow().getDecorView(), R.id.purchase_status));
    assertTrue(app.purchaseSync().isSynced("basic2"));
  }

  @Test
  public void unreachableStoreServerShowsTheError() throws Exception {
    // With the backend stopped before the screen opens, the product request fails and the server
    // error text is shown.
    backend.stop();
    PurchaseActivity activity = openStore(true);
    assertEquals(activity.getString(R.string.error_communicating_with_server),
        text(activity.getWindow().getDecorView(), R.id.purchase_error));
  }

  @Test
  public void signedOutTheStoreOffersSignIn() throws Exception {
    // Without an account the store opens a dialog asking the learner to sign in instead of listing
    // packs.
    openStore(false);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("You need to be signed in to proceed further.", shadowOf(dialog).getMessage().toString());
  }
}
