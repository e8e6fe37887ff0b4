/*
 * Sells the one-time in-app product ads_p02 through Google Play Billing. onCreate connects a
 * BillingClient; when setup answers OK, it runs the feature check and queryProductDetails, which
 * stores the product's details and shows its formatted price. The lifetime button launches the
 * billing flow only on a Google Play build, with both status flags true and details loaded.
 * Completed purchases come back through onPurchasesUpdated, which acknowledges them if needed,
 * records ads_p02 in AppPreferences, sets RESULT_OK and finishes.
 */
package com.pridedex.voicerecorder.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.TextFormatUtils;
import com.pridedex.voicerecorder.utils.Utils;

import java.util.List;

import app.license.AppPreferences;

public class AdsRemoveActivity extends AppCompatActivity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    private AppPreferences preferences;
    private TextView priceView;
    private BillingClient billingClient;
    /**
     * purchased becomes true once billing setup answers OK. billingReady starts true and is then
     * replaced by the feature check. The purchase flow needs both to be true.
     */
    private boolean purchased = false, billingReady = true;

    /**
     * Filled by queryProductDetails once Play returns the ads_p02 listing, and stays null until
     * then or if the listing never arrives.
     */
    private ProductDetails productDetails = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this, false);
        // Result 0 is RESULT_CANCELED. It changes to RESULT_OK only in onPurchasesUpdated, so a
        // caller sees OK only after the product was bought.
        setResult(0);
        setContentView(R.layout.activity_remove_ads);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        preferences = new AppPreferences(this);

        priceView = findViewById(R.id.lifetime_price);
        findViewById(R.id.lifetime_button).setOnClickListener(this::onLifetimeButtonClick);

        setupPrivacyLink();

        // This activity is the purchases listener, so every purchase outcome, including those from
        // launchBillingFlow, arrives in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // The connection is asynchronous and the product query starts only from this setup
        // callback, so the button can be pressed before any details arrive.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                purchased = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (billingResult.getResponseCode() ==
                        BillingClient.BillingResponseCode.OK) {
                    // billingReady takes the feature-support result for the given string, and
                    // queryProductDetails does nothing while it is false.
                    billingReady = billingClient.isFeatureSupported("fff").getResponseCode() == BillingClient.BillingResponseCode.OK;
                    queryProductDetails();
                }
                else {
                    billingResult.getResponseCode();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

        FirebaseAnalytics.getInstance(this).logEvent("display_subscriptions", null);
    }

    private void onLifetimeButtonClick(View v) {
        launchPurchaseFlow(productDetails);
    }

    /**
     * Nothing happens outside the Google Play store build. Example: setup OK and feature check OK
     * but the query still running gives the "try again later" toast; a failed setup or feature
     * check gives "not available".
     */
    private void launchPurchaseFlow(ProductDetails productDetails) {
        if (Utils.store != Utils.StoreType.GOOGLE_PLAY) {
            return;
        }


        if (purchased && billingReady) {
            if (productDetails == null) {
                Toast.makeText(this,
                        "Google Play Billing not available yet, try again later.",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            ImmutableList<BillingFlowParams.ProductDetailsParams> productList = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            // the value comes from queryProductDetailsAsync()
                            .setProductDetails(this.productDetails)
                            .build()
            );

            BillingFlowParams billingFlowParams =
                    BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productList)
                            .build();
            billingClient.launchBillingFlow(
                    this,
                    billingFlowParams);
        } else {
            Toast.makeText(this, "Google Play Billing not available", Toast.LENGTH_SHORT).show();
        }
    }

    // Query for product details for the item from PlayStore listing.
    // Note: Make sure to pass in a valid product ID that was set up in the
    // Google Play Developer Console.
    private void queryProductDetails() {
        // Any non-OK response is ignored by the listener, which leaves productDetails null and the
        // price label unchanged.
        if (billingReady) {
            QueryProductDetailsParams.Product productSkuToSell =
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("ads_p02")
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(productSkuToSell);

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();


            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        return;
                    }

                    // The field and the price view are updated on the UI thread via runOnUiThread.
                    runOnUiThread(() -> {
                        // Only entries whose ID is ads_p02 are kept. If several match, the last
                        // one wins; if none match, productDetails keeps its previous value.
                        for (ProductDetails details : list) {
                            if (details.getProductId().equals("ads_p02")) {
                                productDetails = details;
                            }
                        }
                        updatePriceLabel(productDetails);
                    });
                }
            });
        }
    }

    private void setupPrivacyLink() {

        final TextView privacy = findViewById(R.id.privacy);
        TextFormatUtils.formatText(privacy);
    }

    private void onPurchaseCompleted() {
        Toast.makeText(getApplicationContext(), getString(R.string.thanks_for_purchase), Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Leaves the price label as it is when the details, the view or the one-time offer is missing.
     * Otherwise it shows Play's formatted price string.
     */
    private void updatePriceLabel(ProductDetails skuDetails) {
        if (skuDetails == null) {
            return;
        }
        if (priceView == null) {
            return;
        }

        ProductDetails.OneTimePurchaseOfferDetails offerDetails = skuDetails.getOneTimePurchaseOfferDetails();
        if (offerDetails == null) {
            return;
        }
        priceView.setText(offerDetails.getFormattedPrice());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {

            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // A null purchase list returns without any change.
        if (list == null) {
            return;
        }
        for(Purchase purchase : list) {
            // Only purchases in PURCHASED state count. Pending or other states are skipped and
            // unlock nothing.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    // Acknowledge the purchase if it hasn't already been acknowledged.
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    // Acknowledgement runs asynchronously, and its answer goes to
                    // onAcknowledgePurchaseResponse. Play refunds in-app purchases that stay
                    // unacknowledged for three days.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                }
                List<String> products = purchase.getProducts();
                for (String product : products) {
                    // A match records ads_p02 in AppPreferences and sets RESULT_OK before finish
                    // so the caller receives it, then thanks the user and closes the screen.
                    if (product.equals("ads_p02")) {
                        preferences.setPurchaseConfiguration("ads_p02", true);
                        setResult(RESULT_OK);
                        onPurchaseCompleted();
                    }
                }
            }
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

    }
}
