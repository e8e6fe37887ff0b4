/*
 * Plain stand-in for Play Asset Delivery's pack status values (no Play Store here).
 */
package com.google.android.play.core.assetpacks.model;

public @interface AssetPackStatus {
    int PENDING = 1;
    int DOWNLOADING = 2;
    int COMPLETED = 4;
    int FAILED = 5;
    int CANCELED = 6;
    int WAITING_FOR_WIFI = 7;
    int NOT_INSTALLED = 8;
}
