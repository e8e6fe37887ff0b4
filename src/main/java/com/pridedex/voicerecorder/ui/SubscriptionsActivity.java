/*
 * Shows the premium purchase screen and runs Google Play Billing for a monthly and a yearly
 * subscription and a one-time lifetime product. onCreate picks a layout by store type, wires the
 * buttons and starts the billing connection. Once setup succeeds, the feature check sets
 * subscriptionsAvailable, which chooses between the ProductDetails query path and the SkuDetails
 * path. Query replies are posted back to the UI thread, where they fill the cached details and
 * offer tokens and render prices. The purchase buttons read those cached fields, and finished
 * purchases come back through onPurchasesUpdated, which acknowledges them, records them in
 * AppPreferences and closes the screen.
 */
package com.pridedex.voicerecorder.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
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
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.TextFormatUtils;
import com.pridedex.voicerecorder.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import app.license.AppPreferences;

public class SubscriptionsActivity extends AppCompatActivity implements
    PurchasesUpdatedListener, ProductDetailsResponseListener, SkuDetailsResponseListener,
    AcknowledgePurchaseResponseListener {

  private BillingClient billingClient;
  private AppPreferences settings;
  private TextView monthlyPrice, yearlyPrice, lifetimePrice;
  /**
   * Set only in onBillingSetupFinished, from the setup result. While it is false, both purchase
   * methods show a toast instead of launching a flow.
   */
  private boolean billingReady = false;
  /**
   * Filled by the query callbacks on the UI thread. Each field stays null until a reply contains
   * its product ID.
   */
  private ProductDetails yearlyPurchase = null;
  private ProductDetails monthlyPurchase = null;
  private ProductDetails lifetimePurchase = null;
  /**
   * Used only on the SkuDetails path, which is taken when subscriptionsAvailable is false.
   */
  private SkuDetails yearlySkuDetails = null;
  private SkuDetails monthlySkuDetails = null;
  /**
   * Taken from the first offer of each subscription in showSubscriptionPrices. A ProductDetails
   * subscription purchase needs both the product and its token, so a null token blocks that plan.
   */
  private String yearlyOfferToken = null;
  private String monthlyOfferToken = null;
  /**
   * Starts true and is overwritten after a successful setup. It picks the query and purchase path
   * and decides whether the lifetime section is visible.
   */
  private boolean subscriptionsAvailable = true;

  private void onMonthlyClick(View v) {
    purchaseSubscription(true);
  }

  private void onYearlyClick(View v) {
    purchaseSubscription(false);
  }

  private void onLifetimeClick(View v) {
    purchaseLifetime();
  }

  private void onRemoveAdsClick(View v) {
    startActivity(new Intent(this, AdsRemoveActivity.class));
  }

  /**
   * Products are matched by ID, so their order does not matter. An ID missing from this reply
   * keeps the earlier field value. Prices render only once both subscriptions are known, because
   * showSubscriptionPrices returns early if either is null.
   */
  private void onProductDetailsLoaded(List<ProductDetails> productDetails) {
    for (ProductDetails details : productDetails) {
      if (details.getProductId().equals("yearly_subscription")) {
        yearlyPurchase = details;
      }

      if (details.getProductId().equals("monthly_subscription")) {
        monthlyPurchase = details;
      }
    }

    showSubscriptionPrices(monthlyPurchase, yearlyPurchase);
  }

  /**
   * Same matching as onProductDetailsLoaded, for the SkuDetails path.
   */
  private void onSkuDetailsLoaded(List<SkuDetails> skuDetails) {
    for (SkuDetails details : skuDetails) {
      if (details.getSku().equals("yearly_subscription")) {
        yearlySkuDetails = details;
      }

      if (details.getSku().equals("monthly_subscription")) {
        monthlySkuDetails = details;
      }
    }

    showSkuPrices(monthlySkuDetails, yearlySkuDetails);
  }

  /**
   * Does nothing on builds for other stores. When subscriptionsAvailable is false no flow is
   * launched, which agrees with updateLifetimeSection hiding the lifetime section in that case.
   */
  private void purchaseLifetime() {
    if (Utils.store != Utils.StoreType.GOOGLE_PLAY) {
      return;
    }

    if (!billingReady) {
      Toast.makeText(this, "Google Play Billing not available", Toast.LENGTH_SHORT).show();
      return;
    }

    if (subscriptionsAvailable) {
      if (lifetimePurchase == null) {
        Toast.makeText(this, "Google Play Billing not available yet, try again " +
            "later.", Toast.LENGTH_SHORT).show();
        return;
      }

      // A one-time product is launched without an offer token, unlike the subscription branch
      // below.
      ImmutableList<BillingFlowParams.ProductDetailsParams> productParams = ImmutableList.of(
          BillingFlowParams.ProductDetailsParams.newBuilder()
              .setProductDetails(lifetimePurchase)
              .build()
      );

      BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(productParams).build();
      billingClient.launchBillingFlow(this, params);
    }
  }

  /**
   * true buys the monthly plan and false the yearly one. The ProductDetails branch needs both the
   * cached details and the offer token, while the SkuDetails branch needs only the SkuDetails.
   */
  private void purchaseSubscription(boolean monthly) {
    if (Utils.store != Utils.StoreType.GOOGLE_PLAY) {
      return;
    }

    if (!billingReady) {
      Toast.makeText(this, "Google Play Billing not available", Toast.LENGTH_SHORT).show();
      return;
    }

    if (subscriptionsAvailable) {
      ProductDetails purchase = monthly ? monthlyPurchase : yearlyPurchase;
      String offerToken = monthly ? monthlyOfferToken : yearlyOfferToken;

      if (purchase == null || offerToken == null) {
        Toast.makeText(this, "Google Play Billing not available yet, try again " +
            "later.", Toast.LENGTH_SHORT).show();
        return;
      }

      ImmutableList<BillingFlowParams.ProductDetailsParams> productParams = ImmutableList.of(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                  .setProductDetails(purchase)
                  .setOfferToken(offerToken)
                  .build()
      );

      BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(productParams).build();
      billingClient.launchBillingFlow(this, params);
    } else {
      SkuDetails skuDetails = monthly ? monthlySkuDetails : yearlySkuDetails;

      if (skuDetails == null) {
        Toast.makeText(this, "Google Play Billing not available yet, try again " +
            "later.", Toast.LENGTH_SHORT).show();
        return;
      }

      BillingFlowParams billingParams = BillingFlowParams.newBuilder()
          .setSkuDetails(skuDetails)
          .build();

      // If the stored state is allowed but not auto-renewing and the chosen SKU differs from the
      // stored one, the flow is rebuilt with the stored purchase token as the old purchase, so
      // Play handles it as a subscription change. In every other case the plain flow built above
      // is launched.
      if (settings.isAllowed() && !settings.isAutoRenewing()) {
        String oldSku = settings.getSubscriptionSku();
        String oldToken = settings.getSubscriptionToken();

        if (!oldSku.equals(skuDetails.getSku())) {
          BillingFlowParams.SubscriptionUpdateParams updateParams = BillingFlowParams
              .SubscriptionUpdateParams.newBuilder()
              .setOldPurchaseToken(oldToken)
              .setSubscriptionReplacementMode(1)
              .build();

          billingParams = BillingFlowParams.newBuilder()
              .setSubscriptionUpdateParams(updateParams)
              .setSkuDetails(skuDetails)
              .build();
        }
      }

      billingClient.launchBillingFlow(this, billingParams);
    }
  }

  /**
   * Runs from updateLifetimeSection after a successful setup. Subscriptions and the in-app product
   * go in separate queries. The subscription reply reaches this activity's
   * onProductDetailsResponse, and the lifetime reply reaches the anonymous listener below.
   */
  private void queryProducts() {
    if (subscriptionsAvailable) {
      QueryProductDetailsParams subs = QueryProductDetailsParams.newBuilder()
          .setProductList(
              ImmutableList.of(
                  QueryProductDetailsParams.Product.newBuilder()
                      .setProductId("yearly_subscription")
                      .setProductType(BillingClient.ProductType.SUBS)
                      .build(),
                  QueryProductDetailsParams.Product.newBuilder()
                      .setProductId("monthly_subscription")
                      .setProductType(BillingClient.ProductType.SUBS)
                      .build()))
          .build();
      QueryProductDetailsParams inapp = QueryProductDetailsParams.newBuilder()
          .setProductList(
              ImmutableList.of(
                  QueryProductDetailsParams.Product.newBuilder()
                      .setProductId("lifetime_purchase")
                      .setProductType(BillingClient.ProductType.INAPP)
                      .build()))
          .build();

      billingClient.queryProductDetailsAsync(subs, this);
      billingClient.queryProductDetailsAsync(inapp, new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult,
            List<ProductDetails> productDetails) {
          if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
            return;

          runOnUiThread(() -> handleLifetimePurchases(productDetails));
        }

        // Keeps the last entry whose ID matches, then shows its price. If nothing matched,
        // showLifetimePrice returns early.
        private void handleLifetimePurchases(List<ProductDetails> purchases) {
          for (ProductDetails details : purchases) {
            if (details.getProductId().equals("lifetime_purchase")) {
              lifetimePurchase = details;
            }
          }

          showLifetimePrice(lifetimePurchase);
        }
      });
    } else {
      // This path queries only the two subscriptions, so lifetimePurchase stays null and no
      // lifetime price is shown.
      List<String> skuList = new ArrayList<>();
      skuList.add("yearly_subscription");
      skuList.add("monthly_subscription");

      SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
      params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

      billingClient.querySkuDetailsAsync(params.build(), this);
    }
  }

  private void applyLinkStyles() {
    TextFormatUtils.applyLinkStyle(findViewById(R.id.privacy));
    TextFormatUtils.applyLinkStyle(findViewById(R.id.remote_summary_text));
  }

  /**
   * The toast uses the application context, so it is still valid after finish() closes this
   * activity.
   */
  private void finishWithThanks() {
    Toast t = Toast.makeText(getApplicationContext(),
        getString(R.string.thanks_for_purchase), Toast.LENGTH_LONG);
    t.show();
    finish();
  }

  /**
   * If the product or its one-time offer is missing, the layout's text is left unchanged.
   */
  private void showLifetimePrice(ProductDetails details) {
    if (details == null) {
      return;
    }

    ProductDetails.OneTimePurchaseOfferDetails offerDetails = details.getOneTimePurchaseOfferDetails();

    if (offerDetails == null) {
      return;
    }

    lifetimePrice.setText(offerDetails.getFormattedPrice());
  }

  /**
   * Only the first offer of each plan is used, both for the offer token and for the price. If
   * either plan lacks an offer, nothing is shown and no tokens are stored.
   */
  private void showSubscriptionPrices(ProductDetails monthly, ProductDetails yearly) {
    if (monthly == null || yearly == null) {
      return;
    }

    List<ProductDetails.SubscriptionOfferDetails> monthlyOffers =
            monthly.getSubscriptionOfferDetails();
    List<ProductDetails.SubscriptionOfferDetails> yearlyOffers =
            yearly.getSubscriptionOfferDetails();

    ProductDetails.SubscriptionOfferDetails monthlyOffer = null;

    if (monthlyOffers != null && monthlyOffers.size() > 0) {
      monthlyOffer = monthlyOffers.get(0);
    }

    ProductDetails.SubscriptionOfferDetails yearlyOffer = null;

    if (yearlyOffers != null && yearlyOffers.size() > 0) {
      yearlyOffer = yearlyOffers.get(0);
    }

    if (monthlyOffer == null || yearlyOffer == null) {
      return;
    }

    // The trial label is shown only when both first offers carry the offer ID "freetrial".
    boolean freeTrial = "freetrial".equals(monthlyOffer.getOfferId())
        && "freetrial".equals(yearlyOffer.getOfferId());

    ProductDetails.PricingPhase monthlyPricingPhase = null;
    ProductDetails.PricingPhase yearlyPricingPhase = null;

    // Takes the first phase with a one-month period, skipping phases with other periods such as a
    // trial, so the recurring price is the one shown.
    for (ProductDetails.PricingPhase details : monthlyOffer.getPricingPhases().getPricingPhaseList()) {
      if (details.getBillingPeriod().equals("P1M")) {
        monthlyPricingPhase = details;
        break;
      }
    }

    for (ProductDetails.PricingPhase details : yearlyOffer.getPricingPhases().getPricingPhaseList()) {
      if (details.getBillingPeriod().equals("P1Y")) {
        yearlyPricingPhase = details;
        break;
      }
    }

    // The tokens are stored before the phase check, so purchases can go ahead even if the price
    // display returns below.
    monthlyOfferToken = monthlyOffer.getOfferToken();
    yearlyOfferToken = yearlyOffer.getOfferToken();

    if (monthlyPricingPhase == null || yearlyPricingPhase == null) {
      return;
    }

    findViewById(R.id.trial).setVisibility(freeTrial ? View.VISIBLE : View.GONE);
    monthlyPrice.setText(monthlyPricingPhase.getFormattedPrice());

    // The struck-out prefix is twelve monthly payments in the monthly currency. For example,
    // 4,990,000 micros × 12 = 59,880,000, and dividing by 1e6 gives 59.88, formatted with the
    // device locale's currency layout.
    NumberFormat format = NumberFormat.getCurrencyInstance();
    format.setCurrency(Currency.getInstance(monthlyPricingPhase.getPriceCurrencyCode()));
    String prefix = format.format((monthlyPricingPhase.getPriceAmountMicros() * 12L / 1e6));
    Spannable spannable = new SpannableString(String.format("%s %s", prefix, yearlyPricingPhase.getFormattedPrice()));
    // Only the computed prefix is struck through, and the real yearly price after the space stays
    // plain.
    spannable.setSpan(new StrikethroughSpan(), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    yearlyPrice.setText(spannable);
  }

  /**
   * Builds the same comparison text from SkuDetails. The monthlyPrice check matters because the
   * billing client also runs on the other-store layout, where the price views are never bound.
   */
  private void showSkuPrices(SkuDetails monthly, SkuDetails yearly) {
    if (monthly == null || yearly == null) {
      return;
    }

    if (monthlyPrice != null) {
      monthlyPrice.setText(monthly.getPrice());

      NumberFormat format = NumberFormat.getCurrencyInstance();
      format.setCurrency(Currency.getInstance(monthly.getPriceCurrencyCode()));
      String prefix = format.format((monthly.getPriceAmountMicros() * 12L / 1e6));
      Spannable spannable = new SpannableString(String.format("%s %s", prefix, yearly.getPrice()));
      spannable.setSpan(new StrikethroughSpan(), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      yearlyPrice.setText(spannable);
    }
  }

  /**
   * A null list or a non-OK result leaves the prices as they are. Handling moves to the UI thread
   * because the views are updated next.
   */
  @Override
  public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails) {
    if (skuDetails != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      runOnUiThread(() -> onSkuDetailsLoaded(skuDetails));
    }
  }

  /**
   * A non-OK result leaves the subscription fields unset, so the subscription buttons keep showing
   * the try-again toast.
   */
  @Override
  public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails) {
    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
      return;

    runOnUiThread(() -> onProductDetailsLoaded(productDetails));
  }

  /**
   * Only PURCHASED entries are handled, so pending purchases wait for a later update.
   * Unacknowledged purchases are acknowledged first. Then each known SKU is saved, the result is
   * set to RESULT_OK and the screen finishes.
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    if (purchases == null) return;

    for (Purchase purchase : purchases) {
      if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
        continue;

      if (!purchase.isAcknowledged()) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(params, this);
      }

      // Subscriptions store the purchase time, order ID and token, which purchaseSubscription
      // later reads as the old SKU and token. The lifetime product is saved only as a flag.
      for (String sku : purchase.getSkus()) {

        if (sku.equals("yearly_subscription")) {
          settings.saveSubscription(sku, purchase.getPurchaseTime(), purchase.getOrderId(),
              purchase.getPurchaseToken());
          setResult(RESULT_OK);
          finishWithThanks();
        }

        if (sku.equals("monthly_subscription")) {
          settings.saveSubscription(sku, purchase.getPurchaseTime(), purchase.getOrderId(),
              purchase.getPurchaseToken());
          setResult(RESULT_OK);
          finishWithThanks();
        }

        if (sku.equals("lifetime_purchase")) {
          settings.setPurchaseConfiguration("lifetime_purchase", true);
          setResult(RESULT_OK);
          finishWithThanks();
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
    // RESULT_CANCELED is the default, so leaving without buying reports no purchase.
    // onPurchasesUpdated changes it to RESULT_OK.
    setResult(RESULT_CANCELED);
    // Other stores get a layout whose only action is the store link button wired below. The price
    // views and purchase buttons exist only on the Google Play layout.
    setContentView(
        Utils.store != Utils.StoreType.GOOGLE_PLAY
            ? R.layout.layout_billing_not_available
            : R.layout.activity_premium);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    setTitle("");
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    settings = new AppPreferences(this);

    if (Utils.store == Utils.StoreType.GOOGLE_PLAY) {
      yearlyPrice = findViewById(R.id.yearly_price);
      monthlyPrice = findViewById(R.id.monthly_price);
      lifetimePrice = findViewById(R.id.lifetime_price);
      findViewById(R.id.monthly_button).setOnClickListener((View v) -> onMonthlyClick(v));
      findViewById(R.id.yearly_button).setOnClickListener((View v) -> onYearlyClick(v));
      findViewById(R.id.lifetime_button).setOnClickListener((View v) -> onLifetimeClick(v));
      // Tapping hides the button itself and reveals three extra feature containers. It does not
      // collapse them again.
      findViewById(R.id.iap_show_all_features).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          v.setVisibility(View.GONE);
          findViewById(R.id.flac_iap_container).setVisibility(View.VISIBLE);
          findViewById(R.id.pin_iap_container).setVisibility(View.VISIBLE);
          findViewById(R.id.sdcard_iap_container).setVisibility(View.VISIBLE);
        }
      });
      // The remove-ads entry is hidden while shouldShowAds() returns true.
      findViewById(R.id.remove_ads_section).setVisibility(
          settings.shouldShowAds() ? View.GONE : View.VISIBLE);
      findViewById(R.id.remove_ads_section).setOnClickListener((View v) -> onRemoveAdsClick(v));
      applyLinkStyles();
    } else {
      findViewById(R.id.purchase_btn).setOnClickListener(this::onGooglePlayClick);
    }

    // The client is built and connected for every store type. Pending purchases are enabled, and
    // they reach onPurchasesUpdated, which skips them until they are PURCHASED.
    billingClient = BillingClient.newBuilder(this)
        .setListener(this)
        .enablePendingPurchases().build();

    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        // On success the feature check sets subscriptionsAvailable before updateLifetimeSection is
        // posted, so the section toggle and queryProducts both see the updated flag.
        billingReady = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          subscriptionsAvailable = !(billingClient.isFeatureSupported("fff")
              .getResponseCode() != BillingClient.BillingResponseCode.OK);
          runOnUiThread(() -> updateLifetimeSection());
        } else {
          billingResult.getResponseCode();
        }
      }

      private void updateLifetimeSection() {
        findViewById(R.id.lifetime_section).setVisibility(subscriptionsAvailable
            ? View.VISIBLE : View.GONE);
        queryProducts();
      }

      @Override
      public void onBillingServiceDisconnected() {

      }
    });

    FirebaseAnalytics.getInstance(this).logEvent("display_subscriptions", null);
  }

  /**
   * Opens the Play Store app through a market link, and falls back to the web page when no
   * activity can handle that link.
   */
  public void onGooglePlayClick(View v) {
    String url = "market://details?id=" + getPackageName();
    String urlFallback = "http://play.google.com/store/apps/details?id=" + getPackageName();

    try {
      startActivity(Utils.buildViewIntent(url));
    } catch (ActivityNotFoundException anfe) {
      startActivity(Utils.buildViewIntent(urlFallback));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The toolbar's up arrow behaves like the back button.
        super.onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
