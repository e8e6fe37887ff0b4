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

import r7.n_2;

import start.WelcomeStartFragment;

public class WelcomeActivity extends AppCompatActivity
        implements PurchasesUpdatedListener, ProductDetailsResponseListener, SkuDetailsResponseListener,
        AcknowledgePurchaseResponseListener {
    private final WelcomePremiumFragment premiumFragment = new WelcomePremiumFragment();
    private BillingClient billingClient;
    private boolean billingReady = false;
    private ProductDetails yearlyProduct = null;
    private ProductDetails monthlyProduct = null;
    private SkuDetails yearlySkuDetails = null;
    private SkuDetails monthlySkuDetails = null;
    private String monthlyOfferToken = null;
    private String yearlyOfferToken = null;
    private AppPreferences subscriptionManager;
    private boolean useProductDetails = true;

    /**
     * Handles the result of product details loading.
     */
    private void handleProductDetails(List<ProductDetails> list) {
        for (ProductDetails product : list) {
            if (product.b().equals("yearly_subscription")) {
                yearlyProduct = product;
            }
            if (product.b().equals("monthly_subscription")) {
                monthlyProduct = product;
            }
        }
        updatePriceOffers(monthlyProduct, yearlyProduct);
    }

    /**
     * Handles the result of SKU details loading.
     */
    private void handleSkuDetails(List<SkuDetails> list) {
        for (SkuDetails details : list) {
            if (details.e().equals("yearly_subscription")) {
                yearlySkuDetails = details;
            }
            if (details.e().equals("monthly_subscription")) {
                monthlySkuDetails = details;
            }
        }
        updateSkuPrices(monthlySkuDetails, yearlySkuDetails);
    }

    /**
     * Update price information from product offers.
     */
    private void updatePriceOffers(@Nullable ProductDetails monthly, @Nullable ProductDetails yearly) {
        if (monthly == null || yearly == null) {
            return;
        }

        List<ProductDetails.SubscriptionOfferDetails> monthlyOffers = monthly.d();
        List<ProductDetails.SubscriptionOfferDetails> yearlyOffers = yearly.d();
        ProductDetails.SubscriptionOfferDetails monthlyOffer = null;
        ProductDetails.SubscriptionOfferDetails yearlyOffer = null;
        if (monthlyOffers != null && monthlyOffers.size() > 0) {
            monthlyOffer = monthlyOffers.get(0);
        }
        if (yearlyOffers != null && yearlyOffers.size() > 0) {
            yearlyOffer = yearlyOffers.get(0);
        }
        if (monthlyOffer == null || yearlyOffer == null) {
            return;
        }
        boolean isTrial = "freetrial".equals(monthlyOffer.a()) && "freetrial".equals(yearlyOffer.a());

        ProductDetails.PricingPhase monthlyPricing = null;
        ProductDetails.PricingPhase yearlyPricing = null;

        for (ProductDetails.PricingPhase pricing : monthlyOffer.c().a()) {
            if (pricing.a().equals("P1M")) {
                monthlyPricing = pricing;
                break;
            }
        }

        for (ProductDetails.PricingPhase pricing : yearlyOffer.c().a()) {
            if (pricing.a().equals("P1Y")) {
                yearlyPricing = pricing;
                break;
            }
        }

        monthlyOfferToken = monthlyOffer.b();
        yearlyOfferToken = yearlyOffer.b();

        if (monthlyPricing != null && yearlyPricing != null) {
            premiumFragment.setPriceInfo(isTrial, monthlyPricing.b());
        }
    }

    /**
     * Update price information from SKU details.
     */
    private void updateSkuPrices(@Nullable SkuDetails monthly, @Nullable SkuDetails yearly) {
        if (monthly == null || yearly == null) {
            return;
        }

        boolean isTrial = monthly.a() == 0;
        premiumFragment.setPriceInfo(isTrial, monthly.b());
    }

    /**
     * Queries the subscription products.
     */
    @UiThread
    private void queryProducts() {
        if (useProductDetails) {
            // Query through the product details API
            n_2 productList = n_2.A(QueryProductDetailsParams.Product.a()
                            .b("yearly_subscription")
                            .c("subs")
                            .a(),
                    QueryProductDetailsParams.Product.a()
                            .b("monthly_subscription")
                            .c("subs")
                            .a());
            QueryProductDetailsParams queryParams = QueryProductDetailsParams.a()
                    .setProductList(productList)
                    .a();
            billingClient.queryProductDetailsAsync(queryParams, this);
        } else {
            // Fall back to the SKU details API
            List<String> skuList = new ArrayList<>();
            skuList.add("yearly_subscription");
            skuList.add("monthly_subscription");
            SkuDetailsParams.Builder params = SkuDetailsParams.c()
                    .setSkusList(skuList)
                    .setType("subs");
            billingClient.querySkuDetailsAsync(params.a(), this);
        }
    }

    /**
     * Show thanks message and close the activity.
     */
    private void showThanksAndFinish() {
        Toast.makeText(this, getString(R.string.thanks_for_purchase), Toast.LENGTH_LONG).show();
        finishWithTransition();
    }

    public void finishWithTransition() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (skuDetailsList == null || billingResult.b() != BillingClient.BillingResponseCode.OK) {
            return;
        }
        runOnUiThread(() -> handleSkuDetails(skuDetailsList));
    }

    public void showStartupContent() {
        boolean showSubscription = !VoiceRecorder.isNbu && billingReady;

        if (showSubscription) {
            getSupportFragmentManager().p()
                    .u(true)
                    .r(R.id.fragment_container_view, premiumFragment, null)
                    .i();
            FirebaseAnalytics.getInstance(this).a("show_subscriptions_startup", null);
        } else {
            finishWithTransition();
        }
    }

    public void launchPurchaseFlow(boolean monthly) {
        if (!billingReady) {
            Toast.makeText(this, "Google Play Billing not available", Toast.LENGTH_SHORT).show();
            return;
        }

        if (useProductDetails) {
            // Purchase through the product details API
            ProductDetails product = monthly ? monthlyProduct : yearlyProduct;
            String offerToken = monthly ? monthlyOfferToken : yearlyOfferToken;

            if (product == null || offerToken == null) {
                Toast.makeText(this, "Google Play Billing not available yet, try again later.", Toast.LENGTH_SHORT).show();
                return;
            }

            n_2 paramsList = n_2.z(BillingFlowParams.ProductDetailsParams.a()
                    .setProductDetails(product)
                    .setOfferToken(offerToken)
                    .a());
            BillingFlowParams purchaseParams = BillingFlowParams.a()
                    .setProductDetailsParamsList(paramsList)
                    .a();
            billingClient.launchBillingFlow(this, purchaseParams);
        } else {
            // Purchase through the SKU details API
            SkuDetails details = monthly ? monthlySkuDetails : yearlySkuDetails;
            if (details == null) {
                Toast.makeText(this, "Google Play Billing not available yet, try again later.", Toast.LENGTH_SHORT).show();
                return;
            }

            BillingFlowParams purchaseParams = BillingFlowParams.a()
                    .setSkuDetails(details)
                    .a();

            if (subscriptionManager.isAllowed() && !subscriptionManager.isAutoRenewing()) {
                String subSku = subscriptionManager.getSubscriptionSku();
                String subToken = subscriptionManager.getSubscriptionToken();
                if (!subSku.equals(details.e())) {
                    BillingFlowParams.SubscriptionUpdateParams updateParams = BillingFlowParams.SubscriptionUpdateParams.a()
                            .b(subToken)
                            .d(1).a();
                    purchaseParams = BillingFlowParams.a()
                            .setSubscriptionUpdateParams(updateParams)
                            .setSkuDetails(details)
                            .a();
                }
            }

            billingClient.launchBillingFlow(this, purchaseParams);
        }
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.b() != BillingClient.BillingResponseCode.OK) {
            return;
        } else {
            runOnUiThread(() -> handleProductDetails(productDetailsList));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
        if (list == null) {
            return;
        }

        for (Purchase purchase : list) {
            // Process only purchases that are in the purchased state
            if (purchase.b() == Purchase.PurchaseState.PURCHASED) {

                // Acknowledge a purchase
                if (!purchase.g()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.b()
                                    .b(purchase.d())
                                    .a();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                }

                // Check which product was purchased and update state here.
                ArrayList<String> skuList = purchase.f();
                for (String sku : skuList) {
                    if (sku.equals("yearly_subscription")) {
                        subscriptionManager.saveSubscription(sku, purchase.h(), purchase.c(), purchase.d());
                        showThanksAndFinish();
                    }
                    if (sku.equals("monthly_subscription")) {
                        subscriptionManager.saveSubscription(sku, purchase.h(), purchase.c(), purchase.d());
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

        subscriptionManager = new AppPreferences(this);

        if (savedInstanceState == null) {
            getSupportFragmentManager().p()
                    .u(true)
                    .d(R.id.fragment_container_view, WelcomeStartFragment.class, null)
                    .i();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }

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

        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .b()
                .a();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                billingReady = billingResult.b() == BillingClient.BillingResponseCode.OK;
                if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                    // Check if we should use ProductDetails API
                    useProductDetails = billingClient.isFeatureSupported("fff").b()
                            == BillingClient.BillingResponseCode.OK;
                    runOnUiThread(() -> queryProducts());
                } else {
                    billingResult.b();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        FirebaseAnalytics.getInstance(this).a("show_welcome_startup", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        billingClient.b();
    }
}
