/*
 * Plain stand-in for Play Asset Delivery's state listener (no Play Store here).
 */
package com.google.android.play.core.assetpacks;

import com.google.android.play.core.listener.StateUpdatedListener;

public interface AssetPackStateUpdateListener extends StateUpdatedListener<AssetPackState> {
}
