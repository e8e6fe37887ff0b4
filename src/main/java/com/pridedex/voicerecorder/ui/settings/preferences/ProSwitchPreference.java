/*
 * Shows an on/off switch that only users with full access can use; everyone else sees a pro badge
 * in its place, and tapping the badge opens SubscriptionsActivity. Full access is read from
 * AppPreferences at construction and again on each bind, and applyProState swaps which of the two
 * views is visible. The checked value lives in the checked field until a view is bound; after that
 * the SwitchCompat holds it and isChecked reads from it. Changes from code go through setChecked,
 * while user taps go through onCheckedChanged, where an optional interceptor can veto the new
 * value before the optional listener hears of it.
 */
package com.pridedex.voicerecorder.ui.settings.preferences;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.ui.SubscriptionsActivity;

import app.license.AppPreferences;

public class ProSwitchPreference extends Preference implements CompoundButton.OnCheckedChangeListener {
    private ChangeListener listener;
    private ChangeInterceptor interceptor;
    private SwitchCompat switchView;
    private View proView;
    /**
     * Cached checked state, used before the switch view exists and pushed into it on bind.
     */
    private boolean checked = false;
    /**
     * True when the switch is shown instead of the pro badge; it starts from full access and is
     * overwritten by applyProState.
     */
    private boolean isPro;

    public ProSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_pro_switch);
        refreshProState(context);
    }

    public ProSwitchPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_pro_switch);
        refreshProState(context);
    }

    public ProSwitchPreference(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_pro_switch);
        refreshProState(context);
    }

    public ProSwitchPreference(Context context, AttributeSet attrs,
                               int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setLayoutResource(R.layout.preference_pro_switch);
        refreshProState(context);
    }

    private void refreshProState(Context context) {
        this.isPro = new AppPreferences(context).hasFullAccess();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // With isPro false, disabling the preference passes true here, so the switch is shown
        // rather than the badge.
        applyProState(isPro || !isEnabled());
    }

    public boolean isChecked() {
        return switchView != null ? switchView.isChecked() : checked;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        refreshProState(getContext());

        proView = holder.findViewById(R.id.pro);
        switchView = (SwitchCompat) holder.findViewById(R.id.switch1);
        // The listener is detached while the cached value is applied, so a rebind does not run
        // onCheckedChanged and reach the interceptor or listener.
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(checked);
        switchView.setOnCheckedChangeListener(this);

        proView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SubscriptionsActivity.class);
                getContext().startActivity(intent);
            }
        });

        // Without full access, an enabled row is not clickable, which leaves the pro badge as the
        // tap target.
        holder.itemView.setClickable(isPro || !isEnabled());
        applyProState(isPro || !isEnabled());
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public void setChecked(boolean checked) {
        // Without full access the stored value is always false: with isPro false, setChecked(true)
        // stores false.
        boolean nextChecked = isPro && checked;
        if (switchView != null) {
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(nextChecked);
            switchView.setOnCheckedChangeListener(this);
            this.checked = nextChecked;
        } else {
            this.checked = nextChecked;
        }
    }

    public void setInterceptor(ChangeInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public void applyProState(boolean value) {
        // Overwrites isPro as well as the views, so later setChecked calls follow this value.
        isPro = value;
        // Before the first bind both views are null and only isPro changes; onBindViewHolder
        // applies the visibility later.
        if (switchView != null && proView != null) {
            switchView.setVisibility(value ? View.VISIBLE : View.GONE);
            proView.setVisibility(value ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // If the interceptor answers differently from isChecked, setChecked calls this method
        // again with the reverted value. The checked field stores the value the interceptor accepts.
        if (interceptor != null) {
            boolean accepted = interceptor.shouldAccept(isChecked);
            checked = accepted;
            buttonView.setChecked(accepted);
        } else {
            checked = isChecked;
        }

        if (listener != null) {
            // The listener receives the value the user toggled to, not the value the interceptor
            // accepted.
            listener.onProChanged(isChecked);
        }
    }

    public interface ChangeInterceptor {
        boolean shouldAccept(boolean proValue);
    }

    public interface ChangeListener {
        void onProChanged(boolean proValue);
    }
}
