/*
 * Offers a monthly plan, a yearly plan and a lifetime purchase through Play Billing in a bottom
 * sheet. setupDialog inflates the layout, wires the buttons and starts two product queries on the
 * billing client passed to setBillingClient. Subscription results reach onProductDetailsResponse
 * and the lifetime result an anonymous listener; each hops to the UI thread, keeps the
 * ProductDetails in fields and binds the prices. The purchase handlers read those fields and the
 * offer tokens, so a tap before the answers arrive shows a toast instead of opening the billing
 * flow.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.ui.MainActivity;
import com.pridedex.voicerecorder.utils.TextFormatUtils;
import com.pridedex.voicerecorder.utils.Utils;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;

import com.google.common.collect.ImmutableList;

public class SubscriptionSheet extends BottomSheetDialogFragment implements
        ProductDetailsResponseListener {

    /**
     * Captured in onCreate; used only as the launching activity for the lifetime purchase.
     */
    private MainActivity mainActivity;
    private TextView yearlyPriceView;
    private TextView monthlyPriceView;
    private TextView lifetimePriceView;
    private View rootView;

    /**
     * Null until the matching query answers; the purchase methods check these before starting a
     * flow.
     */
    private ProductDetails yearlyDetails = null;
    private ProductDetails monthlyDetails = null;
    private ProductDetails lifetimeDetails = null;

    /**
     * Set by bindPrices from the first offer of each plan; subscriptions need a token to buy, the
     * lifetime product does not.
     */
    private String yearlyOfferToken = null;
    private String monthlyOfferToken = null;

    private BillingClient billingClient;

    /**
     * Falls back to 0 x 0 when the window manager has no default display.
     */
    private Point getScreenSize() {
        Point size = new Point();
        WindowManager wm = (WindowManager) requireContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm.getDefaultDisplay() != null) {
            wm.getDefaultDisplay().getSize(size);
        }
        return size;
    }

    /**
     * Matches by product id, ignoring any others; prices are bound only once both subscriptions
     * are known.
     */
    private void onProductDetails(List<ProductDetails> products) {
        for (ProductDetails productDetails : products) {
            if (productDetails.getProductId().equals("yearly_subscription")) {
                yearlyDetails = productDetails;
            }
            if (productDetails.getProductId().equals("monthly_subscription")) {
                monthlyDetails = productDetails;
            }
        }
        bindPrices(monthlyDetails, yearlyDetails);
    }

    private void onCloseClicked(View view) {
        dismissAllowingStateLoss();
    }

    private void onMonthlyClicked(View view) {
        purchaseSubscription(true);
    }

    private void onYearlyClicked(View view) {
        purchaseSubscription(false);
    }

    private void onLifetimeClicked(View view) {
        purchaseLifetime();
    }

    /**
     * Hides the tapped link and reveals three extra feature rows.
     */
    private void onShowAllFeatures(View view) {
        view.setVisibility(View.GONE);
        rootView.findViewById(R.id.flac_iap_container).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.pin_iap_container).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.sdcard_iap_container).setVisibility(View.VISIBLE);
    }

    private void purchaseLifetime() {
        // Builds for other stores do nothing here, without a message.
        if (Utils.store != Utils.StoreType.GOOGLE_PLAY) {
            return;
        }

        // isReady is false while the client is not connected to the billing service.
        if (!billingClient.isReady()) {
            Toast.makeText(getContext(), "Google Play Billing not available",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (lifetimeDetails == null) {
            Toast.makeText(getContext(),
                    "Google Play Billing not available yet, try again later.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // One-time products are bought without an offer token.
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(lifetimeDetails).build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
        billingClient.launchBillingFlow(mainActivity, billingFlowParams);
    }

    private void purchaseSubscription(boolean isMonthly) {
        if (Utils.store != Utils.StoreType.GOOGLE_PLAY) {
            return;
        }
        if (!billingClient.isReady()) {
            Toast.makeText(getContext(), "Google Play Billing not available",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        ProductDetails details;
        if (isMonthly) {
            details = monthlyDetails;
        } else {
            details = yearlyDetails;
        }

        String token;
        if (isMonthly) {
            token = monthlyOfferToken;
        } else {
            token = yearlyOfferToken;
        }

        // Both are needed; the token is only set once bindPrices found an offer for each plan.
        if (details == null || token == null) {
            Toast.makeText(getContext(),
                    "Google Play Billing not available yet, try again later.",
                    Toast.LENGTH_SHORT).show();
            return;
        }


        // Subscription purchases carry the chosen offer token alongside the details.
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .setOfferToken(token)
                        .build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
        billingClient.launchBillingFlow(requireActivity(), billingFlowParams);
    }

    /**
     * Subscriptions and the one-time product go in separate queries because Play Billing requires
     * every product in one query to share a type.
     */
    private void queryProducts() {
        final ImmutableList<QueryProductDetailsParams.Product> subsProducts = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder().setProductId("yearly_subscription")
                        .setProductType("subs").build(),
                QueryProductDetailsParams.Product.newBuilder().setProductId("monthly_subscription")
                        .setProductType("subs").build());

        final QueryProductDetailsParams subsQueryParams =
                QueryProductDetailsParams.newBuilder().setProductList(subsProducts).build();

        // Query the iap
        ImmutableList<QueryProductDetailsParams.Product> inAppProducts =
                ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("lifetime_purchase").setProductType("inapp").build());
        final QueryProductDetailsParams inAppQueryParams =
                QueryProductDetailsParams.newBuilder().setProductList(inAppProducts).build();

        // Subscription results come back through this sheet's own onProductDetailsResponse.
        billingClient.queryProductDetailsAsync(subsQueryParams, this);
        billingClient.queryProductDetailsAsync(inAppQueryParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                // 0 is the OK response code; any other result is dropped silently, leaving the
                // price unset and purchases on the not-ready toast.
                if (billingResult.getResponseCode() != 0) return;
                // The callback may arrive off the UI thread and after the sheet is gone, so
                // binding is skipped when detached.
                if (isAdded() && getActivity() != null)
                    getActivity().runOnUiThread(() -> handleLifetimeProducts(list));
            }

            private void handleLifetimeProducts(List<ProductDetails> products) {
                for (ProductDetails productDetails : products) {
                    if (productDetails.getProductId().equals("lifetime_purchase")) {
                        lifetimeDetails = productDetails;
                    }
                }
                bindLifetimeTitle(lifetimeDetails);
            }
        });
    }

    private void setupPrivacyLink() {
        TextView textView = rootView.findViewById(R.id.privacy);
        TextFormatUtils.linkify(textView);
    }

    /**
     * Shows the store's formatted price; returns quietly if the details or the one-time offer are
     * missing.
     */
    private void bindLifetimeTitle(ProductDetails details) {
        if (details == null) return;
        ProductDetails.OneTimePurchaseOfferDetails oneTimeOffers = details.getOneTimePurchaseOfferDetails();
        if (oneTimeOffers == null) return;
        lifetimePriceView.setText(oneTimeOffers.getFormattedPrice());
    }

    /**
     * Needs both subscriptions and uses only the first offer of each. The trial row shows only
     * when both first offers have the id freetrial. For prices it picks the phase with period P1M
     * or P1Y, which skips other phases such as a free trial.
     */
    private void bindPrices(ProductDetails monthly, ProductDetails yearly) {
        if (monthly == null || yearly == null) return;

        List<ProductDetails.SubscriptionOfferDetails> monthlyOfferList = monthly.getSubscriptionOfferDetails();
        List<ProductDetails.SubscriptionOfferDetails> yearlyOfferList = yearly.getSubscriptionOfferDetails();

        ProductDetails.SubscriptionOfferDetails monthlyOffer = null;
        ProductDetails.SubscriptionOfferDetails yearlyOffer = null;

        if (monthlyOfferList != null && monthlyOfferList.size() > 0)
            monthlyOffer = monthlyOfferList.get(0);
        if (yearlyOfferList != null && yearlyOfferList.size() > 0)
            yearlyOffer = yearlyOfferList.get(0);

        if (monthlyOffer == null || yearlyOffer == null) return;

        boolean showTrialPeriod = "freetrial".equals(monthlyOffer.getOfferId()) &&
                "freetrial".equals(yearlyOffer.getOfferId());

        ProductDetails.PricingPhase monthlyPricingPhase = null;
        ProductDetails.PricingPhase yearlyPricingPhase = null;

        for (ProductDetails.PricingPhase phase : monthlyOffer.getPricingPhases().getPricingPhaseList()) {
            if (phase.getBillingPeriod().equals("P1M")) {
                monthlyPricingPhase = phase;
                break;
            }
        }
        for (ProductDetails.PricingPhase phase : yearlyOffer.getPricingPhases().getPricingPhaseList()) {
            if (phase.getBillingPeriod().equals("P1Y")) {
                yearlyPricingPhase = phase;
                break;
            }
        }

        // Tokens are stored before the phase check, so buying can proceed even when no matching
        // phase lets the prices show.
        monthlyOfferToken = monthlyOffer.getOfferToken();
        yearlyOfferToken = yearlyOffer.getOfferToken();

        if (monthlyPricingPhase == null || yearlyPricingPhase == null) return;

        rootView.findViewById(R.id.trial).setVisibility(showTrialPeriod ? View.VISIBLE : View.GONE);

        monthlyPriceView.setText(monthlyPricingPhase.getFormattedPrice());

        // Formats in the default locale but with the monthly plan's currency.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(monthlyPricingPhase.getPriceCurrencyCode()));

        // Monthly price over twelve months, e.g. 4,990,000 micros times 12 is 59,880,000, or 59.88
        // units.
        double micros = ((double) monthlyPricingPhase.getPriceAmountMicros() * 12) / 1000000;
        String annualPrice = format.format(micros);
        // Shows the twelve-month monthly total followed by the yearly price, with only the first
        // part struck through.
        SpannableString string = new SpannableString(
                String.format("%s %s", annualPrice, yearlyPricingPhase.getFormattedPrice()));

        StrikethroughSpan span = new StrikethroughSpan();
        string.setSpan(span, 0, annualPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        yearlyPriceView.setText(string);

    }

    /**
     * Skipped when the sheet is no longer attached, since the toast and getString need it.
     */
    public void onPurchaseThanks() {
        if (isAdded()) {
            Toast.makeText(getContext(), getString(R.string.thanks_for_purchase), Toast.LENGTH_LONG).show();
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
        // Same checks as the lifetime listener: only OK results are bound, on the UI thread, while
        // the sheet is attached.
        if (billingResult.getResponseCode() != 0) return;
        if (isAdded() && getActivity() != null)
            getActivity().runOnUiThread(() -> onProductDetails(list));
    }

    /**
     * Must be called before the dialog is set up, since setupDialog queries products with this
     * client right away.
     */
    public void setBillingClient(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    public SubscriptionSheet() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is cast, so the host has to be MainActivity.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        ((BottomSheetDialog) dialog).getBehavior().addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View view, float slideOffset) {
            }

            @Override
            public void onStateChanged(View view, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    ViewCompat.setBackground(view, ResourcesCompat
                            .getDrawable(getResources(),
                                    R.drawable.background_bottom_sheet,
                                    getContext().getTheme()));
                }
            }
        });
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(R.drawable.round_drawer_background);
    }

    /**
     * The content view is set on the dialog here; its parent is the bottom-sheet container whose
     * layout params carry the BottomSheetBehavior.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        Point screenSize = getScreenSize();
        int height = screenSize.y;

        final View contentView = View
                .inflate(requireContext(), R.layout.fragment_modal_subscriptions, null);
        dialog.setContentView(contentView);

        rootView = contentView;

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView
                .getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if (behavior instanceof BottomSheetBehavior) {
            BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) behavior;
            // Opens expanded and skips the collapsed state, so dragging down goes straight to
            // hidden.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            bottomSheetBehavior.setFitToContents(true);
            bottomSheetBehavior.setSkipCollapsed(true);
            bottomSheetBehavior.setHideable(true);
        }

        View closeButton = rootView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(v -> onCloseClicked(v));
        yearlyPriceView = rootView.findViewById(R.id.yearly_price);
        monthlyPriceView = rootView.findViewById(R.id.monthly_price);
        lifetimePriceView = rootView.findViewById(R.id.lifetime_price);

        View monthlyButton = rootView.findViewById(R.id.monthly_button);
        View yearlyButton = rootView.findViewById(R.id.yearly_button);
        View lifetimeButton = rootView.findViewById(R.id.lifetime_button);

        monthlyButton

                .setOnClickListener(v -> onMonthlyClicked(v));
        yearlyButton.setOnClickListener(v -> onYearlyClicked(v));
        lifetimeButton.setOnClickListener(v -> onLifetimeClicked(v));
        rootView.findViewById(R.id.iap_show_all_features)
                .setOnClickListener(v -> onShowAllFeatures(v));

        setupPrivacyLink();
        // Runs last because its answers write to the price views found above.
        queryProducts();
    }

}
