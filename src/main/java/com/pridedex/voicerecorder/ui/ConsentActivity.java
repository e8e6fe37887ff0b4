/*
 * Asks the user for ad consent on a two-page flow and records the answer in both AppPreferences
 * and the consent SDK's ConsentInformation. "Agree" on the first page stores personalized ads.
 * "Disagree" switches to a second page, where the user can confirm non-personalized ads or go
 * back. Both confirmations finish with RESULT_OK.
 */
package com.pridedex.voicerecorder.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.license.AppPreferences;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

public class ConsentActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The resource flag decides per device configuration whether the screen is locked to
        // portrait.
        if (getResources().getBoolean(R.bool.player_portrait_only))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Called before showConsentPage inflates its layout.
        Utils.applyTheme(this, false);

        showConsentPage();
    }

    /**
     * Back does not count as consent: ads stay non-personalized and the consent status is left
     * unknown. No result is set here, so the caller receives
     * the default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed()
    {
        AppPreferences appPreferences = new AppPreferences(this);
        appPreferences.setAdsNotPersonalized(true);
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.setConsentStatus(ConsentStatus.UNKNOWN);

        super.onBackPressed();
    }

    public void showConsentPage()
    {
        // setContentView replaces the whole view tree, so the button listeners must be attached
        // again each time this page is shown, including on return from the second page.
        setContentView(R.layout.gpdr_consent_layout);

        TextView gpdrTextView = (TextView) findViewById(R.id.gpdr);
        // The text view is optional in the layout. When present, its links become clickable.
        if (gpdrTextView != null)
        {
            gpdrTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        findViewById(R.id.agree_button).setOnClickListener(view -> onAgreeClick(view));
        findViewById(R.id.disagre_button).setOnClickListener(view -> onDisagreeClick(view));
    }

    public void showNonPersonalizedPage()
    {
        // Second page after "Disagree"; its back button rebuilds the first page instead of leaving
        // the activity.
        setContentView(R.layout.gpdr_consent_not_personalized_layout);

        findViewById(R.id.back_button).setOnClickListener(view -> onBackClick(view));
        findViewById(R.id.non_personalized).setOnClickListener(view -> onNonPersonalizedClick(view));
    }

    private void onBackClick(View view)
    {
        showConsentPage();
    }

    private void onNonPersonalizedClick(View view)
    {
        setNonPersonalized();
    }

    private void onAgreeClick(View view)
    {
        setPersonalized();
    }

    private void onDisagreeClick(View view)
    {
        showNonPersonalizedPage();
    }

    /**
     * The result is set before finish so the caller sees RESULT_OK. Personalized ads are stored as
     * not-non-personalized in AppPreferences and as PERSONALIZED in the consent SDK.
     */
    public void setPersonalized()
    {
        setResult(RESULT_OK);
        AppPreferences appPreferences = new AppPreferences(this);
        appPreferences.setAdsNotPersonalized(false);
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
        finish();
    }

    /**
     * Stores the same preference as onBackPressed, but records an explicit NON_PERSONALIZED status
     * and returns RESULT_OK instead of leaving the status unknown.
     */
    public void setNonPersonalized()
    {
        setResult(RESULT_OK);
        AppPreferences appPreferences = new AppPreferences(this);
        appPreferences.setAdsNotPersonalized(true);
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        finish();
    }

}
