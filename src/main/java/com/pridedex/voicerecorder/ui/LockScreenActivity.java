/*
 * Collects a four-digit PIN from the on-screen digit buttons. It either checks the PIN against the
 * one passed in the launching intent or, in setup mode, has it typed twice and returns it. Each
 * key press appends a digit and calls updatePinState, which redraws the four dots and acts once
 * four digits are in. A wrong PIN disables the keyboard and shakes the lock icon. The animation's
 * end listener then clears the entry and re-enables input, so a new attempt starts only after the
 * shake.
 */
package com.pridedex.voicerecorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

public class LockScreenActivity extends AppCompatActivity {

    /**
     * Null until known: in setup mode it takes the first entry, otherwise the "_PASSWORD" extra of
     * the intent.
     */
    private String pin = null;
    /**
     * Digits typed so far; reset to empty after a first setup entry and after every shake.
     */
    private String enteredPin = "";
    private TextView statusText;
    private ImageView lockIcon, pinDot1, pinDot2, pinDot3, pinDot4;
    /**
     * Set only when the intent action is "_SETUP_MODE"; it then decides both the prompt flow and
     * the result extra.
     */
    private boolean setupMode = false;

    private Animation shakeAnimation;

    /**
     * The dots show the entry's length: with "12" typed, dots one and two are filled and dots
     * three and four stay outlined.
     */
    private void updatePinState() {
        pinDot1.setImageResource(enteredPin.length() > 0 ? R.drawable.circle_small : R.drawable.circle_outline);
        pinDot2.setImageResource(enteredPin.length() > 1 ? R.drawable.circle_small : R.drawable.circle_outline);
        pinDot3.setImageResource(enteredPin.length() > 2 ? R.drawable.circle_small : R.drawable.circle_outline);
        pinDot4.setImageResource(enteredPin.length() > 3 ? R.drawable.circle_small : R.drawable.circle_outline);

        // Keys are ignored while the keyboard is disabled, and the entry is cleared before it is
        // enabled again, so this branch acts on the fourth digit.
        if (enteredPin.length() >= 4) {
            if (setupMode) {
                // First pass of setup: keep the entry, clear it and ask for it again. The
                // recursive call only redraws the now empty dots, since a length of zero skips
                // this branch.
                if (pin == null) {
                    pin = enteredPin;
                    enteredPin = "";
                    statusText.setText("Confirm PIN");
                    updatePinState();
                } else {
                    // On a mismatch the first PIN stays stored, so the next four digits are
                    // compared with it again rather than starting setup over.
                    if (pin.equals(enteredPin)) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("_PASSWORD", pin);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    } else {
                        findViewById(R.id.keyboard).setEnabled(false);
                        lockIcon.startAnimation(shakeAnimation);
                    }
                }
            } else {
                // equals is called on enteredPin, so a null stored PIN simply never matches.
                if (enteredPin.equals(pin)) {
                    setResult(RESULT_OK);
                    finish();
                    return;
                }

                findViewById(R.id.keyboard).setEnabled(false);
                lockIcon.startAnimation(shakeAnimation);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.applyTheme(this, false);
        if (getIntent().getAction() != null && getIntent().getAction().equals("_SETUP_MODE")) {
            setupMode = true;
        } else {
            pin = getIntent().getStringExtra("_PASSWORD");
        }

        setContentView(R.layout.activity_lock);
        // Default result, so leaving by back or up reports RESULT_CANCELED; only an accepted PIN
        // replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        lockIcon = this.findViewById(R.id.lock);
        statusText = findViewById(R.id.status_text);
        pinDot1 = findViewById(R.id.circle1);
        pinDot2 = findViewById(R.id.circle2);
        pinDot3 = findViewById(R.id.circle3);
        pinDot4 = findViewById(R.id.circle4);

        findViewById(R.id.number0).setOnClickListener(this::onKeyClick);
        findViewById(R.id.number1).setOnClickListener(this::onKeyClick);
        findViewById(R.id.number2).setOnClickListener(this::onKeyClick);
        findViewById(R.id.number3).setOnClickListener(this::onKeyClick);
        findViewById(R.id.number4).setOnClickListener(this::onKeyClick);
        findViewById(R.id.number5).setOnClickListener(this::onKeyClick);
        findViewById(R.id.number6).setOnClickListener(this::onKeyClick);
        findViewById(R.id.number7).setOnClickListener(this::onKeyClick);
        findViewById(R.id.number8).setOnClickListener(this::onKeyClick);
        findViewById(R.id.number9).setOnClickListener(this::onKeyClick);

        shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Recovery from a wrong PIN: input comes back only once the shake is done, with
                // the dots emptied.
                findViewById(R.id.keyboard).setEnabled(true);
                enteredPin = "";
                updatePinState();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Draws the four outlined dots at start, since the entry is still empty.
        updatePinState();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button acts like back, and the item is still passed on to the superclass
        // afterwards.
        if (id == android.R.id.home) {
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    public void onKeyClick(View view) {
        // The digits are ignored while the keyboard is disabled for the shake.
        if (!findViewById(R.id.keyboard).isEnabled()) return;
        // The button's label is the digit appended to the entry.
        MaterialButton button = (MaterialButton) view;
        enteredPin = enteredPin + button.getText();
        updatePinState();
    }
}
