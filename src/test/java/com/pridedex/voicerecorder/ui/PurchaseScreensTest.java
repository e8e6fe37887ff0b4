package com.pridedex.voicerecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.pridedex.voicerecorder.AppProcess;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.ui.welcome.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.license.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {
    private AppPreferences preferences;

    @Before
    public void setUp() throws Exception {
        AppProcess.reset();
        preferences = new AppPreferences(AppProcess.application());
    }

    private static <T extends Activity> T open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** A purchase as the Play Billing library reports it (purchaseState 0 purchased, 4 pending). */
    private static Purchase purchase(String product, int state) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.pridedex.voicerecorder\",\"productId\":\""
                + product + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token-" + product + "\",\"acknowledged\":true}", "signature");
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    }

    @Test
    public void withNoStoreTheScreensShowNoPriceAndBuyNothing() {
        SubscriptionsActivity subscriptions = open(SubscriptionsActivity.class);
        assertEquals(subscriptions.getString(R.string.iap_price_unknown),
                ((TextView) subscriptions.findViewById(R.id.monthly_price)).getText().toString());
        subscriptions.findViewById(R.id.monthly_button).performClick();
        assertEquals("Google Play Billing not available", ShadowToast.getTextOfLatestToast());

        AdsRemoveActivity adsRemove = open(AdsRemoveActivity.class);
        adsRemove.findViewById(R.id.lifetime_button).performClick();
        assertEquals("Google Play Billing not available", ShadowToast.getTextOfLatestToast());

        WelcomeActivity welcome = open(WelcomeActivity.class);
        welcome.findViewById(R.id.welcome_continue).performClick();
        assertTrue(welcome.isFinishing());

        assertFalse(preferences.hasFullAccess());
        assertFalse(preferences.shouldShowAds());
    }

    @Test
    public void aPurchaseReportedByTheBillingListenerSetsItsFlag() throws Exception {
        SubscriptionsActivity subscriptions = open(SubscriptionsActivity.class);
        subscriptions.onPurchasesUpdated(ok(), Collections.singletonList(purchase("monthly_subscription", 4)));
        assertFalse("a pending purchase counts for nothing", preferences.hasFullAccess());
        assertFalse(subscriptions.isFinishing());

        subscriptions.onPurchasesUpdated(ok(), Collections.singletonList(purchase("monthly_subscription", 0)));
        assertEquals("monthly_subscription", preferences.getSubscriptionSku());
        assertEquals("token-monthly_subscription", preferences.getSubscriptionToken());
        assertTrue(preferences.hasFullAccess());
        assertTrue(subscriptions.isFinishing());
        assertEquals(subscriptions.getString(R.string.thanks_for_purchase), ShadowToast.getTextOfLatestToast());

        preferences.clearSubscriptions();
        open(SubscriptionsActivity.class).onPurchasesUpdated(ok(),
                Collections.singletonList(purchase("lifetime_purchase", 0)));
        assertTrue(preferences.hasFullAccess());
        assertFalse(preferences.isAllowed());

        preferences.clearPurchaseConfigurations();
        open(AdsRemoveActivity.class).onPurchasesUpdated(ok(), Collections.singletonList(purchase("ads_p02", 0)));
        assertTrue("ads removed", preferences.shouldShowAds());
        assertFalse(preferences.hasFullAccess());

        open(WelcomeActivity.class).onPurchasesUpdated(ok(), Collections.singletonList(purchase("yearly_subscription", 0)));
        assertEquals("yearly_subscription", preferences.getSubscriptionSku());
        assertTrue(preferences.hasFullAccess());
    }
}
