/*
 * Gates and launches the Google Play in-app review flow through a process-wide singleton built on
 * the application context. requestReviewInfo asks Play for a ReviewInfo asynchronously, and stores
 * it and sets the ready flag only when the task succeeds; launchReview does nothing until then.
 * canRequestReview separately checks the stored rating preferences, the store type, the network
 * and that at least one record exists. Launching turns off the prompt preference that
 * canRequestReview reads.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridedex.voicerecorder.utils.Utils;

import app.license.RecordManager;
import app.license.AppPreferences;

public class InAppReviewManager {
    private static InAppReviewManager instance;
    private final ReviewManager reviewManager;
    private final AppPreferences prefs;
    private ReviewInfo reviewInfo = null;
    private boolean reviewReady = false;

    private InAppReviewManager(Context context) {
        reviewManager = ReviewManagerFactory.create(context);
        prefs = new AppPreferences(context);
    }

    /**
     * Not synchronized. It uses the application context, so the singleton holds no activity.
     */
    public static InAppReviewManager getInstance(Context context) {
        if (instance == null) {
            instance = new InAppReviewManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * All five conditions must hold; for example, a user with prompts enabled and a network but
     * zero saved records gets false.
     */
    public boolean canRequestReview(Context context) {
        return prefs.isAskForAppRate() &&
                prefs.shouldPromptRate() &&
                Utils.store != Utils.StoreType.HUWAEI &&
                Utils.isNetworkConnected(context) &&
                RecordManager.getInstance(context).getRecords().size() >= 1;
    }

    public boolean isReviewReady() {
        return reviewReady;
    }

    public void launchReview(Activity activity) {
        if (reviewInfo == null) {
            return;
        }
        // Disable future prompts
        prefs.disableAppRatePrompt();

        FirebaseAnalytics.getInstance(activity.getApplicationContext())
                .logEvent("in_app_review", null);

        // Launch review flow
        Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);

        flow.addOnCompleteListener(task -> {
            // The result is ignored
        });
    }

    public void requestReviewInfo() {
        // Once a ReviewInfo is stored, later calls skip the request; a failed task leaves it null,
        // so the next call tries again.
        if (reviewInfo != null) return;

        reviewManager.requestReviewFlow().addOnCompleteListener(this::onReviewInfoReceived);
    }

    private void onReviewInfoReceived(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            reviewInfo = task.getResult();
            reviewReady = true;
        }
    }
}
