/*
 * Plain stand-in for Play Asset Delivery's pack state. No Play Store here, so no bytes are ever
 * downloaded.
 */
package com.google.android.play.core.assetpacks;

public final class AssetPackState {

    private final String name;
    private final int status;

    AssetPackState(String name, int status) {
        this.name = name;
        this.status = status;
    }

    public String name() {
        return name;
    }

    public int status() {
        return status;
    }

    public long bytesDownloaded() {
        return 0;
    }

    public long totalBytesToDownload() {
        return 0;
    }
}
