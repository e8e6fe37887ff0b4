/*
 * Plain stand-in for Play Asset Delivery's set of pack states (no Play Store here). Nothing reads
 * it, and no request here ever has states to report.
 */
package com.google.android.play.core.assetpacks;

public final class AssetPackStates {

    AssetPackStates() {
    }
}
