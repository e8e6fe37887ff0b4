/*
 * Plain stand-in for Play Asset Delivery's pack location (no Play Store here): the folder of a
 * pack that is present in the app's storage.
 */
package com.google.android.play.core.assetpacks;

import java.io.File;

public final class AssetPackLocation {

    private final File folder;

    AssetPackLocation(File folder) {
        this.folder = folder;
    }

    public String assetsPath() {
        return new File(folder, "assets").getPath();
    }
}
