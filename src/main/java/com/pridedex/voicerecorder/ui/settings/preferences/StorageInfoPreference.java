/*
 * Shows the used and remaining space for a storage path as two formatted sizes, plus a bar whose
 * width is the used share of the full bar. setStoragePath reads the available and total space
 * through StorageUtils and derives the used space as their difference. It redraws only once the
 * views are bound; otherwise onBindViewHolder draws the stored values.
 */
package com.pridedex.voicerecorder.ui.settings.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

import app.device.StorageUtils;

public class StorageInfoPreference extends Preference {
    private long usedBytes;
    private long totalBytes;
    private long remainingBytes;
    private TextView usedText;
    private TextView remainingText;
    private View usedStorageView;
    private View fullStorageView;
    private String storagePath;

    public StorageInfoPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_storage_info);
    }

    public StorageInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_storage_info);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        remainingText = (TextView) holder.findViewById(R.id.remainingSize);
        usedText = (TextView) holder.findViewById(R.id.usage);
        usedStorageView = holder.findViewById(R.id.usedStorage);
        fullStorageView = holder.findViewById(R.id.fullStorage);

        updateStorageTexts();
    }

    private void updateUsedBarWidth() {
        // Until setStoragePath supplies a total, this zero guard skips the division below.
        if (totalBytes == 0) return;

        // Posted so the full bar's width is read after layout, when getWidth returns its measured
        // size.
        fullStorageView.post(new Runnable() {
            @Override
            public void run() {
                int maxWidth = fullStorageView.getWidth();
                int minWidth = Utils.dpToPx(8.0F);

                // Scales the bar by the used share, with a floor of 8dp so that a nearly empty
                // disk still shows a sliver: a total of 64 GB with 16 GB used and a 400 px bar
                // gives 100 px.
                int usedWidth = (int) Math.max(minWidth, usedBytes * maxWidth / totalBytes);

                ViewGroup.LayoutParams params = usedStorageView.getLayoutParams();
                params.width = usedWidth;
                usedStorageView.setLayoutParams(params);
            }
        });
    }

    private void updateStorageTexts() {
        String remaining = StorageUtils.formatSize(remainingBytes);
        String used = StorageUtils.formatSize(usedBytes);

        remainingText.setText(remaining);
        usedText.setText(used);

        updateUsedBarWidth();
    }

    public void setStoragePath(String path) {
        this.storagePath = path;
        this.remainingBytes = StorageUtils.getAvailableSpace(storagePath);
        this.totalBytes = StorageUtils.getTotalSpace(storagePath);
        this.usedBytes = this.totalBytes - this.remainingBytes;

        // usedText is set only in onBindViewHolder, so this checks whether the views exist yet.
        if (usedText != null) {
            updateStorageTexts();
        }
    }
}
