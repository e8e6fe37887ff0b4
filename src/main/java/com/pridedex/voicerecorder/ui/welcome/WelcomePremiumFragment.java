/*
 * Shows the subscription offer: the buttons forward to a PremiumListener set by the host, a pager
 * shows three reviews with a tab indicator, and a price area shows the plan. Price data may arrive
 * before or after the view exists. setPriceInfo stores it and refreshes the views only once the
 * fragment has a view and is added, while onCreateView applies whatever is stored. The slide-in
 * transition is held back until the review pager's first pre-draw.
 */
package com.pridedex.voicerecorder.ui.welcome;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.TextFormatUtils;

import androidx.transition.Slide;

public class WelcomePremiumFragment extends Fragment {
    private View rootView;
    private PremiumListener listener;
    private TextView priceText;
    /**
     * Until setPriceInfo runs, the first draw shows the non-trial text with an empty price, such
     * as "label - ".
     */
    private boolean isTrial = false;
    private String price = "";

    public interface PremiumListener {
        void onPurchase();
        void onDismiss();
    }

    public WelcomePremiumFragment() {
        super(R.layout.fragment_welcome_premium);
    }

    private void onCloseClick(View v) {
        // listener must be set before any click; the host sets it in its onCreate.
        listener.onDismiss();
    }

    private void onThanksClick(View v) {
        listener.onDismiss();
    }

    private void onPurchaseClick(View v) {
        listener.onPurchase();
    }

    private void linkifyTexts() {
        TextView privacyText = rootView.findViewById(R.id.privacy);
        TextView summaryText = rootView.findViewById(R.id.remote_summary_text);

        TextFormatUtils.linkify(privacyText);
        TextFormatUtils.linkify(summaryText);
    }

    private void showAllFeatures(View view) {
        rootView.findViewById(R.id.iap_show_all_features).setVisibility(View.GONE);
        rootView.findViewById(R.id.feature_list).setVisibility(View.VISIBLE);
    }

    public void setListener(PremiumListener listener) {
        this.listener = listener;
    }

    public void setPriceInfo(boolean isTrial, String price) {
        this.isTrial = isTrial;
        this.price = price;
        // updatePriceViews uses rootView and priceText and needs a context for getString, so
        // before onCreateView the values are only stored.
        if (rootView != null && isAdded()) {
            updatePriceViews();
        }
    }

    public void updatePriceViews() {
        rootView.findViewById(R.id.new_user_sum).setVisibility(isTrial ? View.VISIBLE : View.GONE);

        if (!isTrial) {
            String duration = getString(R.string.iap_monthly_subscription);

            // For example, a label of "Monthly" and a price of "$4.99" give "Monthly - $4.99".
            String durationAndPrice = String.format("%s - %s", duration, price);

            ((TextView) rootView.findViewById(R.id.trial_button_text))
                    .setText(durationAndPrice);
            priceText.setVisibility(View.GONE);
        } else {
            // monthly_price_text must hold one %s placeholder; formatPrice receives both the
            // filled text and the raw price.
            String priceTemplate = String.format(getString(R.string.monthly_price_text), price);
            priceText.setText(TextFormatUtils.formatPrice(priceTemplate, price));
            priceText.setVisibility(View.VISIBLE);
        }
        // Every call enables the purchase button, including the first call from onCreateView.
        rootView.findViewById(R.id.purchase_button).setEnabled(true);
    }




    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This override inflates the layout itself, so the layout id passed to the constructor is
        // not used for inflation.
        rootView = inflater.inflate(R.layout.fragment_welcome_premium, container, false);
        setEnterTransition(new Slide(Gravity.END));

        // Held until PreDrawListener fires on the pager's first frame.
        postponeEnterTransition();

        rootView.findViewById(R.id.close_button).setOnClickListener(this::onCloseClick);
        rootView.findViewById(R.id.thanks_button).setOnClickListener(this::onThanksClick);
        rootView.findViewById(R.id.iap_show_all_features).setOnClickListener(this::showAllFeatures);

        ViewPager2 viewPager = rootView.findViewById(R.id.reviews_container);
        viewPager.setAdapter(new ReviewAdapter());
        TabLayout tabLayout = rootView.findViewById(R.id.reviews_indicator);
        // configureTab is empty, so the tabs carry no text and serve only as page dots.
        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, WelcomePremiumFragment::configureTab);
        mediator.attach();
        viewPager.getViewTreeObserver().addOnPreDrawListener(new PreDrawListener(viewPager));

        // Must be assigned before updatePriceViews, since both of its branches use priceText.
        priceText = rootView.findViewById(R.id.price_text);
        rootView.findViewById(R.id.purchase_button).setOnClickListener(this::onPurchaseClick);

        updatePriceViews();
        linkifyTexts();
        return rootView;
    }

    private static void configureTab(TabLayout.Tab tab, int position) {

    }

    /**
     * Starts the postponed enter transition once the review pager is about to draw.
     */
    private class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        private ViewPager2 viewPager;

        PreDrawListener(ViewPager2 viewPager) {
            this.viewPager = viewPager;
        }

        @Override
        public boolean onPreDraw() {
            // Removes itself so it runs only once; returning true lets that frame draw.
            viewPager.getViewTreeObserver().removeOnPreDrawListener(this);
            startPostponedEnterTransition();
            return true;
        }
    }

    public static class ReviewAdapter extends RecyclerView.Adapter {
        /**
         * The titles, descriptions and authors arrays are read in parallel by position;
         * getItemCount uses the length of titles, so the other two must be at least as long.
         */
        private final int[] titles = {
                R.string.review_one_title,
                R.string.review_two_title,
                R.string.review_three_title
        };

        private final int[] descriptions = {
                R.string.review_one_desc,
                R.string.review_two_desc,
                R.string.review_three_desc
        };

        private final String[] authors = {
                "Jane Roe",
                "John Doe",
                "Sam"
        };

        public static class ReviewViewHolder extends RecyclerView.ViewHolder {
            public ReviewViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        public void bindReview(ReviewViewHolder holder, int position) {
            ((TextView) holder.itemView.findViewById(R.id.review_title)).setText(titles[position]);
            ((TextView) holder.itemView.findViewById(R.id.review_desc)).setText(descriptions[position]);
            ((TextView) holder.itemView.findViewById(R.id.review_author)).setText(authors[position]);
        }

        @NonNull
        @Override
        public ReviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_view_review, parent, false);
            return new ReviewViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates ReviewViewHolder instances.
            bindReview((ReviewViewHolder) holder, position);
        }
    }
}
