/*
 * Runs the welcome flow and the purchase of two subscriptions through Google Play Billing.
 * onCreate shows the start fragment, asks for notification permission where needed, wires the
 * premium fragment's listener and connects the billing client. Once setup succeeds, it picks
 * either the product details API or the SKU details API and queries both products. Their prices
 * feed the premium fragment. showStartupContent shows that fragment only when billing is ready,
 * and otherwise closes the activity. Cached products, SKU details and offer tokens link the query
 * callbacks to launchPurchaseFlow, so a purchase can start only after a query has answered with
 * both products.
 */
package com.pridedex.voicerecorder.ui.welcome;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.license.AppPreferences;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.VoiceRecorder;
import com.pridedex.voicerecorder.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.ImmutableList;

import start.WelcomeStartFragment;

public class WelcomeActivity extends AppCompatActivity
        implements PurchasesUpdatedListener, ProductDetailsResponseListener, SkuDetailsResponseListener,
        AcknowledgePurchaseResponseListener {
    /**
     * Created eagerly and reused, so the listener and prices can be set before the fragment is
     * attached; setPriceInfo keeps the values until the fragment has a view.
     */
    private final WelcomePremiumFragment premiumFragment = new WelcomePremiumFragment();
    private BillingClient billingClient;
    /**
     * Stays false until onBillingSetupFinished reports OK, so until then showStartupContent
     * finishes the activity and launchPurchaseFlow refuses to start.
     */
    private boolean billingReady = false;
    private ProductDetails yearlyProduct = null;
    private ProductDetails monthlyProduct = null;
    private SkuDetails yearlySkuDetails = null;
    private SkuDetails monthlySkuDetails = null;
    private String monthlyOfferToken = null;
    private String yearlyOfferToken = null;
    private AppPreferences subscriptionManager;
    /**
     * Picks the API used by queryProducts and launchPurchaseFlow; it is overwritten by the feature
     * check in onBillingSetupFinished before the first query.
     */
    private boolean useProductDetails = true;

    /**
     * Handles the result of product details loading.
     */
    private void handleProductDetails(List<ProductDetails> list) {
        // Matching is by exact id and other ids are ignored; a product missing from the list
        // leaves its field at its earlier value.
        for (ProductDetails product : list) {
            if (product.getProductId().equals("yearly_subscription")) {
                yearlyProduct = product;
            }
            if (product.getProductId().equals("monthly_subscription")) {
                monthlyProduct = product;
            }
        }
        // Both products must be known, or updatePriceOffers returns early and leaves prices and
        // offer tokens unset.
        updatePriceOffers(monthlyProduct, yearlyProduct);
    }

    /**
     * Handles the result of SKU details loading.
     */
    private void handleSkuDetails(List<SkuDetails> list) {
        for (SkuDetails details : list) {
            if (details.getSku().equals("yearly_subscription")) {
                yearlySkuDetails = details;
            }
            if (details.getSku().equals("monthly_subscription")) {
                monthlySkuDetails = details;
            }
        }
        // As with product details, nothing is shown until both SKUs have been matched.
        updateSkuPrices(monthlySkuDetails, yearlySkuDetails);
    }

    /**
     * Update price information from product offers.
     */
    private void updatePriceOffers(@Nullable ProductDetails monthly, @Nullable ProductDetails yearly) {
        if (monthly == null || yearly == null) {
            return;
        }

        List<ProductDetails.SubscriptionOfferDetails> monthlyOffers = monthly.getSubscriptionOfferDetails();
        List<ProductDetails.SubscriptionOfferDetails> yearlyOffers = yearly.getSubscriptionOfferDetails();
        ProductDetails.SubscriptionOfferDetails monthlyOffer = null;
        ProductDetails.SubscriptionOfferDetails yearlyOffer = null;
        // Only the first offer of each product is used; a null or empty offer list ends the update
        // with no price and no token.
        if (monthlyOffers != null && monthlyOffers.size() > 0) {
            monthlyOffer = monthlyOffers.get(0);
        }
        if (yearlyOffers != null && yearlyOffers.size() > 0) {
            yearlyOffer = yearlyOffers.get(0);
        }
        if (monthlyOffer == null || yearlyOffer == null) {
            return;
        }
        // Counts as a trial only when both first offers carry the offer id "freetrial"; a monthly
        // "freetrial" offer paired with a yearly offer without that id gives false.
        boolean isTrial = "freetrial".equals(monthlyOffer.getOfferId()) && "freetrial".equals(yearlyOffer.getOfferId());

        ProductDetails.PricingPhase monthlyPricing = null;
        ProductDetails.PricingPhase yearlyPricing = null;

        // Takes the first phase whose ISO 8601 billing period is one month, so a phase with
        // another period, such as a trial phase, is skipped.
        for (ProductDetails.PricingPhase pricing : monthlyOffer.getPricingPhases().getPricingPhaseList()) {
            if (pricing.getBillingPeriod().equals("P1M")) {
                monthlyPricing = pricing;
                break;
            }
        }

        for (ProductDetails.PricingPhase pricing : yearlyOffer.getPricingPhases().getPricingPhaseList()) {
            if (pricing.getBillingPeriod().equals("P1Y")) {
                yearlyPricing = pricing;
                break;
            }
        }

        // Tokens are stored even when no matching phase was found, so a purchase can still launch
        // though the price text is not updated.
        monthlyOfferToken = monthlyOffer.getOfferToken();
        yearlyOfferToken = yearlyOffer.getOfferToken();

        // Only the monthly price reaches the fragment; the yearly phase just has to exist.
        if (monthlyPricing != null && yearlyPricing != null) {
            premiumFragment.setPriceInfo(isTrial, monthlyPricing.getFormattedPrice());
        }
    }

    /**
     * Update price information from SKU details.
     */
    private void updateSkuPrices(@Nullable SkuDetails monthly, @Nullable SkuDetails yearly) {
        if (monthly == null || yearly == null) {
            return;
        }

        // The trial flag comes from the monthly SKU's introductory price being exactly 0 micros,
        // and the shown price is its formatted getPrice string.
        boolean isTrial = monthly.getIntroductoryPriceAmountMicros() == 0;
        premiumFragment.setPriceInfo(isTrial, monthly.getPrice());
    }

    /**
     * Queries the subscription products.
     */
    @UiThread
    private void queryProducts() {
        // Both branches ask for the same two ids with type "subs"; the answer arrives in this
        // activity's response callbacks.
        if (useProductDetails) {
            // Query through the product details API
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("yearly_subscription")
                            .setProductType("subs")
                            .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("monthly_subscription")
                            .setProductType("subs")
                            .build());
            QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();
            // Answered in onProductDetailsResponse.
            billingClient.queryProductDetailsAsync(queryParams, this);
        } else {
            // Fall back to the SKU details API
            List<String> skuList = new ArrayList<>();
            skuList.add("yearly_subscription");
            skuList.add("monthly_subscription");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType("subs");
            // Answered in onSkuDetailsResponse.
            billingClient.querySkuDetailsAsync(params.build(), this);
        }
    }

    /**
     * Show thanks message and close the activity.
     */
    private void showThanksAndFinish() {
        Toast.makeText(this, getString(R.string.thanks_for_purchase), Toast.LENGTH_LONG).show();
        finishWithTransition();
    }

    /**
     * Calling overridePendingTransition right after finish replaces the default closing animation
     * with a fade.
     */
    public void finishWithTransition() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // A null list or a non-OK code leaves the cached details unchanged, and no new query is
        // made here.
        if (skuDetailsList == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }
        // Runs on the UI thread because the handler ends in the fragment's view updates.
        runOnUiThread(() -> handleSkuDetails(skuDetailsList));
    }

    public void showStartupContent() {
        // For example, if setup has not finished yet, billingReady is false and the activity
        // closes without showing the offer.
        boolean showSubscription = !VoiceRecorder.isNbu && billingReady;

        if (showSubscription) {
            // replace removes the start fragment; the premium fragment applies any price it
            // already holds in its onCreateView.
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(R.id.fragment_container_view, premiumFragment, null)
                    .commit();
            FirebaseAnalytics.getInstance(this).logEvent("show_subscriptions_startup", null);
        } else {
            finishWithTransition();
        }
    }

    public void launchPurchaseFlow(boolean monthly) {
        // Rejects purchases until billing setup has succeeded.
        if (!billingReady) {
            Toast.makeText(this, "Google Play Billing not available", Toast.LENGTH_SHORT).show();
            return;
        }

        if (useProductDetails) {
            // Purchase through the product details API
            ProductDetails product = monthly ? monthlyProduct : yearlyProduct;
            String offerToken = monthly ? monthlyOfferToken : yearlyOfferToken;

            // The product and its token exist only after a query answered with both products;
            // before then the user is asked to retry.
            if (product == null || offerToken == null) {
                Toast.makeText(this, "Google Play Billing not available yet, try again later.", Toast.LENGTH_SHORT).show();
                return;
            }

            ImmutableList<BillingFlowParams.ProductDetailsParams> paramsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(product)
                    .setOfferToken(offerToken)
                    .build());
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(paramsList)
                    .build();
            billingClient.launchBillingFlow(this, purchaseParams);
        } else {
            // Purchase through the SKU details API
            SkuDetails details = monthly ? monthlySkuDetails : yearlySkuDetails;
            if (details == null) {
                Toast.makeText(this, "Google Play Billing not available yet, try again later.", Toast.LENGTH_SHORT).show();
                return;
            }

            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(details)
                    .build();

            // In the SKU path, if the preferences report an allowed subscription that is not
            // auto-renewing and its stored SKU differs from the chosen one, the flow becomes a
            // subscription update carrying the stored purchase token, so the new plan replaces the
            // old one.
            if (subscriptionManager.isAllowed() && !subscriptionManager.isAutoRenewing()) {
                String subSku = subscriptionManager.getSubscriptionSku();
                String subToken = subscriptionManager.getSubscriptionToken();
                if (!subSku.equals(details.getSku())) {
                    BillingFlowParams.SubscriptionUpdateParams updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(subToken)
                            .setSubscriptionReplacementMode(1).build();
                    purchaseParams = BillingFlowParams.newBuilder()
                            .setSubscriptionUpdateParams(updateParams)
                            .setSkuDetails(details)
                            .build();
                }
            }

            // The outcome comes back through onPurchasesUpdated.
            billingClient.launchBillingFlow(this, purchaseParams);
        }
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        // On a non-OK code the products stay null, so launchPurchaseFlow keeps showing the retry
        // toast.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        } else {
            runOnUiThread(() -> handleProductDetails(productDetailsList));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
        // The response code itself is not checked; only the state of each returned purchase
        // decides what happens.
        if (list == null) {
            return;
        }

        // Only PURCHASED purchases go on; pending ones, which enablePendingPurchases lets through,
        // are skipped here.
        for (Purchase purchase : list) {
            // Process only purchases that are in the purchased state
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                // Acknowledge a purchase
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    // Play Billing refunds purchases that are not acknowledged; the result goes to
                    // onAcknowledgePurchaseResponse.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                }

                // Check which product was purchased and update state here.
                ArrayList<String> skuList = purchase.getSkus();
                // Each recognised id stores the purchase time, order id and token in the
                // preferences, then shows thanks and closes the activity; other ids are ignored.
                for (String sku : skuList) {
                    if (sku.equals("yearly_subscription")) {
                        subscriptionManager.saveSubscription(sku, purchase.getPurchaseTime(), purchase.getOrderId(), purchase.getPurchaseToken());
                        showThanksAndFinish();
                    }
                    if (sku.equals("monthly_subscription")) {
                        subscriptionManager.saveSubscription(sku, purchase.getPurchaseTime(), purchase.getOrderId(), purchase.getPurchaseToken());
                        showThanksAndFinish();
                    }
                }

            }
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this, false);
        setContentView(R.layout.activity_welcome_screen);

        // Created before billing connects, because purchase callbacks and the SKU upgrade check
        // read it.
        subscriptionManager = new AppPreferences(this);

        // Added only on first creation; after recreation the fragment manager restores the
        // existing fragment, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.fragment_container_view, WelcomeStartFragment.class, null)
                    .commit();
        }

        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }

        // The fragment's purchase button always starts the monthly purchase; both close and thanks
        // end the activity.
        premiumFragment.setListener(new WelcomePremiumFragment.PremiumListener() {
            @Override
            public void onPurchase() {
                launchPurchaseFlow(true);
            }

            @Override
            public void onDismiss() {
                finishWithTransition();
            }
        });

        // Registers this activity as the PurchasesUpdatedListener, so completed purchases reach
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On success, the result of the feature check with the given string decides the
                // API: OK selects product details, anything else the SKU details path.
                billingReady = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Check if we should use ProductDetails API
                    useProductDetails = billingClient.isFeatureSupported("fff").getResponseCode()
                            == BillingClient.BillingResponseCode.OK;
                    // queryProducts is marked @UiThread, so it is posted to the main thread.
                    runOnUiThread(() -> queryProducts());
                } else {
                    billingResult.getResponseCode();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        FirebaseAnalytics.getInstance(this).logEvent("show_welcome_startup", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // billingClient is always built in onCreate, so it can be ended here unconditionally.
        billingClient.endConnection();
    }
}
