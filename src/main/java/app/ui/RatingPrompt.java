/*
 * Shows a star-rating dialog and routes the result. More than three stars opens the store listing;
 * otherwise a feedback dialog is shown that can open an email chooser. Every submitted rating is
 * logged to Firebase Analytics under the event name given at construction. canPromptRating checks
 * preferences, store type and network, and showRatingDialog turns the prompt preference off as
 * soon as the dialog is shown.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

import app.license.AppPreferences;

public class RatingPrompt {
    private final String eventName;
    private final String supportEmail = "support@vendor.example";
    private Context context;
    AppPreferences prefs;

    public RatingPrompt(Context context, String eventName) {
        this.context = context;
        this.eventName = eventName;
        this.prefs = new AppPreferences(context);
    }

    private void submitRating(int stars) {
        // Example: 4 or 5 stars go to the store, and 1 to 3 go to the feedback dialog.
        if(stars > 3){
            Utils.openStoreListing(context);
        } else {
            showFeedbackDialog();
        }

        // Logged after either branch, with the whole-star count.
        Bundle bundle = new Bundle();
        bundle.putInt("rating", stars);
        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
    }

    private void showFeedbackDialog() {
        DialogBuilder builder = DialogBuilder.createWithResIds(context, R.string.feedback, R.string.experiences_text);
        builder.setNegativeButtonRes(R.string.not_now);
        builder.setPositiveButton(R.string.yes, this::sendFeedbackEmail);
        builder.show();
    }

    private void sendFeedbackEmail(DialogInterface dialogInterface, int i) {
        // Any exception from building or starting the chooser is swallowed, so the click returns
        // without a message.
        try {
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", supportEmail, null));
            mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
            context.startActivity(Intent.createChooser(mailIntent, "Send mail..."));
        } catch (Exception ignore) {
        }
    }

    /**
     * Same gate as InAppReviewManager.canRequestReview, without the saved-record check.
     */
    public boolean canPromptRating() {
        return prefs.isAskForAppRate() &&
                prefs.shouldPromptRate() &&
                Utils.store != Utils.StoreType.HUWAEI &&
                Utils.isNetworkConnected(context);
    }


    public void showRatingDialog() {
        // Aggressive rating dialog
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean isPreRelease = false;
        View view = inflater.inflate(R.layout.dialog_rate_stars_aggresive, null);
        // isPreRelease is a local false, so the close button is always visible.
        view.findViewById(R.id.close_button).setVisibility(isPreRelease ? View.GONE : View.VISIBLE);
        RatingBar ratingBar = view.findViewById(R.id.ratingBar);
        MaterialButton btn = view.findViewById(R.id.rate_button);
        DialogBuilder builder = DialogBuilder.createWithText(context, null, null);
        builder.setCustomView(view);
        // Together with setCanceledOnTouchOutside(false), neither back nor outside taps close the
        // dialog; only the close or rate button does.
        builder.setCancelable(false);
        AlertDialog dialog = builder.buildAndStyleDialog();
        dialog.setCanceledOnTouchOutside(false);
        view.findViewById(R.id.close_button).setOnClickListener(view2 -> dialog.dismiss());
        // The rate button is enabled on the first rating change; its starting state comes from the
        // layout.
        ratingBar.setOnRatingBarChangeListener((ratingBar2, rating, fromUser) -> {
            btn.setEnabled(true);
        });
        btn.setOnClickListener(view1 -> {
            // getRating returns a float and the cast truncates, so 3.5 becomes 3 and leads to the
            // feedback dialog.
            int stars = (int) ratingBar.getRating();
            dialog.dismiss();
            submitRating(stars);
        });
        dialog.show();

        // Disabled right after showing, whether or not the user rates.
        prefs.disableAppRatePrompt();
    }

    /**
     * Does not check canPromptRating itself.
     */
    public void promptRating() {
        showRatingDialog();
    }
}
