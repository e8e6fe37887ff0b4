/*
 * Plain stand-in for Play Asset Delivery's error (no Play Store here).
 */
package com.google.android.play.core.assetpacks;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

public class AssetPackException extends ApiException {

    AssetPackException(int errorCode) {
        super(new Status(errorCode, "Asset Pack download failed: the Play Store is not available"));
    }

    public int getErrorCode() {
        return getStatusCode();
    }
}
