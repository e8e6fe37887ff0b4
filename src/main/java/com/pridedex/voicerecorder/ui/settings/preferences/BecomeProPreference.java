/*
 * Settings row inflated from preference_become_pro whose whole row, once bound, forwards taps to
 * the registered OnBecomeProClickListener.
 */
package com.pridedex.voicerecorder.ui.settings.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.pridedex.voicerecorder.R;

public class BecomeProPreference extends Preference {

    public interface OnBecomeProClickListener {

        void onClick2();

    }

    private OnBecomeProClickListener proListener;

    /**
     * One handler is reused for every bind; it calls onClick2 without a null check, so a listener
     * must be set through setOnBecomeProClickListener before the bound row can be tapped.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            proListener.onClick2();
        }
    };

    public BecomeProPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setLayoutResource(R.layout.preference_become_pro);
    }

    public BecomeProPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutResource(R.layout.preference_become_pro);
    }

    public void setOnBecomeProClickListener(OnBecomeProClickListener listener) {
        proListener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Attached to the holder's itemView, so a tap anywhere on the row counts.
        holder.itemView.setOnClickListener(clickListener);
    }
}
