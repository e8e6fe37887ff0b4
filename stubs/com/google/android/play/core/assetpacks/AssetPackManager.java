/*
 * Plain stand-in for Play Asset Delivery. There is no Play Store here, so no pack can be
 * downloaded: a fetch fails with "API not available" and tells the listeners so. A pack counts
 * as present when its folder files/assetpacks/<name> exists in the app's storage, and only such a
 * pack has a location or can be removed.
 */
package com.google.android.play.core.assetpacks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssetPackManager {

    // The asset pack error code for "API not available".
    private static final int API_NOT_AVAILABLE = -5;

    private final Context context;
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();

    AssetPackManager(Context context) {
        this.context = context;
    }

    private File packFolder(String packName) {
        return new File(new File(context.getFilesDir(), "assetpacks"), packName);
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    public Task<AssetPackStates> fetch(List<String> packNames) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (String packName : packNames) {
                for (AssetPackStateUpdateListener listener : listeners) {
                    listener.onStateUpdate(new AssetPackState(packName, AssetPackStatus.FAILED));
                }
            }
        });
        return Tasks.forException(new AssetPackException(API_NOT_AVAILABLE));
    }

    /**
     * Nothing is ever downloading here, so there is nothing to cancel.
     */
    public AssetPackStates cancel(List<String> packNames) {
        return new AssetPackStates();
    }

    public AssetPackLocation getPackLocation(String packName) {
        File folder = packFolder(packName);
        return folder.isDirectory() ? new AssetPackLocation(folder) : null;
    }

    public Task<Void> removePack(String packName) {
        deleteAll(packFolder(packName));
        return Tasks.forResult(null);
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
