/*
 * Robolectric tests that start the app through AppHost with BillingClient's purchase list seeded
 * per test. They count interstitial shows from log lines under the tag CiAdFunc. The three cases
 * are: no purchase, a subscription bought 25 days ago, and a purchase of another product.
 */
package com.soldalio.ciiabutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.soldalio.ctv.mtkst2player.R;
import com.soldalio.ctv.player.AppHost;
import com.soldalio.ctv.player.AppUtils;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Subscription: iab.init from MainActivity, the purchase query, the subscription screen, ads while unpaid. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private static final String SKU = "soldalio.dtv.subscription.imobile.yearly";
    /**
     * Milliseconds per day: 24 × 60 × 60 × 1000 = 86,400,000. The long keeps 30 * DAY =
     * 2,592,000,000 from passing int's 2,147,483,647.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @After
    public void noPurchases() {
        // BillingClient's purchases are static, so they are cleared after each test or the next
        // test would find them.
        BillingClient.clearPurchases();
    }

    private static Purchase purchase(String sku, long time) throws Exception {
        // Every purchase carries the same fixed signature string. The third test relies on that
        // string failing the app's key check.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseTime\":" + time + ",\"autoRenewing\":true}", "c2lnbmF0dXJl");
    }

    /** The interstitials AdManager has shown (the ad stand-in reports each show as opened). */
    private static long interstitials() {
        // Counts shows rather than testing for one, so the tests can assert exact totals such as 1
        // then 2.
        return ShadowLog.getLogsForTag("CiAdFunc").stream().filter(l -> l.msg.contains("onAdOpened")).count();
    }

    private static Activity launch(AppHost host) throws Exception {
        host.launch(host.launcher());
        // Runs the host until nothing is pending. The tests treat the returned activity as the one
        // in front.
        return host.runUntilRest();
    }

    @Test
    public void unpaidOpensSubscriptionScreenThenAdsFollowItsResultAndErrors() throws Exception {
        AppHost host = new AppHost().plug(true);
        Activity iab = launch(host);
        // The bottom of the stack is the main activity, whose initListener field is read below.
        Activity main = host.stack.get(0).get();
        assertTrue(iab instanceof CiIabActivity);
        assertTrue(AppHost.texts(iab.getWindow().getDecorView()).contains(iab.getString(R.string.str_iab_subscribe)));
        // Having no purchase is not an error: the query returns OK with a null purchase.
        IabManager.PurchaseResult unpaid = IabManager.getInstance().queryPurchase();
        assertEquals(IabManager.RESULT_OK, unpaid.getResponseCode());
        assertNull(unpaid.getPurchase());

        // Subscribe: the store's flow ends cancelled, the screen returns RESULT_CANCELED to MainActivity (request 2).
        iab.findViewById(R.id.subscribe_btn).performClick();
        host.runUntilRest();
        // After the cancel, the subscription screen is gone from the stack.
        assertFalse(host.stack.stream().anyMatch(c -> c.get() == iab));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(iab).getResultCode());
        assertEquals(1, interstitials());
        assertTrue(AppUtils.shouldShowAd());

        // A billing error is shown; the interstitial closed above was reloaded, so another one shows.
        IabManager.InitListener listener = ReflectionHelpers.getField(main, "initListener");
        listener.onInitError(IabManager.ERR_BILLING_UNAVAILABLE);
        host.settle();
        ShadowAlertDialog error = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.str_subscription_err_title_google_play), error.getTitle().toString());
        assertTrue(error.getMessage().toString().contains(main.getString(R.string.str_subscription_err_msg_billing_unavailable1)));
        assertEquals(2, interstitials());
    }

    @Test
    public void purchaseFoundClearsPendingAndRemindsBeforeTheTrialEnds() throws Exception {
        // Bought 25 days ago against the 30-day trial asserted below, which leaves 5 days, inside
        // the trial's last week.
        long bought = System.currentTimeMillis() - 25 * DAY;
        BillingClient.addPurchase(purchase(SKU, bought));
        AppHost host = new AppHost().plug(true);
        launch(host);
        assertFalse(host.stack.stream().anyMatch(c -> c.get() instanceof CiIabActivity));
        assertFalse(AppUtils.shouldShowAd());

        // The trial's last week: the period info dialog; "do not show" stores the trial's end.
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals(host.app.getString(R.string.str_subscription_period_info_msg), shadowOf(info).getMessage().toString());
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // The stored time is the purchase time plus 30 days, the trial's end.
        assertEquals(bought + 30 * DAY, IabManager.getNeverNotifyTime(host.app));
        // A found purchase means no interstitial is shown.
        assertEquals(0, interstitials());
    }

    @Test
    public void otherProductIsUnpaidAndAnUnverifiedPurchaseIsRefused() throws Exception {
        // A purchase of a different product id leaves the app unpaid, so the subscription screen
        // opens.
        BillingClient.addPurchase(purchase("some.other.product", System.currentTimeMillis()));
        AppHost host = new AppHost().plug(true);
        Activity iab = launch(host);
        assertTrue(iab instanceof CiIabActivity);
        assertTrue(AppUtils.shouldShowAd());

        // The store answers the flow with the subscription, but its signature fails the app's key check.
        iab.findViewById(R.id.subscribe_btn).performClick();
        // The purchase is handed straight to the listener with response code 0. The screen still
        // finishes with RESULT_CANCELED.
        IabManager.getInstance().purchasesUpdatedListener.onPurchasesUpdated(0, Collections.singletonList(purchase(SKU, 0)));
        assertTrue(iab.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(iab).getResultCode());
    }
}
