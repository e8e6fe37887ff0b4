package packs;

import android.content.Context;

import com.google.android.play.core.assetpacks.AssetPackManagerFactory;

/**
 * Finds the installed asset pack of the transcription model.
 */
public class PackLoader {
    private static final String[] MODEL_PACKS = {"asset_model_base", "asset_model_base_en", "asset_model_tiny", "asset_model_tiny_en"};
    private static String loadedPack;

    public static boolean isLoaded() {
        return loadedPack != null;
    }

    /**
     * The name of the installed model pack, or null when none is installed.
     */
    public static String getPackName(Context context) {
        for (String pack : MODEL_PACKS)
            if (AssetPackManagerFactory.getInstance(context).getPackLocation(pack) != null) return loadedPack = pack;
        return null;
    }
}
