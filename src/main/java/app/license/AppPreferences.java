package app.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Category;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The app's own settings and state, kept in the SharedPreferences file that the settings screens
 * write ("VOICE_RECORDER_PREFERENCE").
 */
public class AppPreferences {
    private static final String[] SUBSCRIPTION_PLANS = {"yearly_subscription", "monthly_subscription"};
    private final Context context;
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("VOICE_RECORDER_PREFERENCE", Context.MODE_PRIVATE);
    }

    // ---- purchases ----

    /**
     * Pro features: an active subscription or the lifetime purchase.
     */
    public boolean hasFullAccess() {
        return isAllowed() || preferences.getBoolean("PURCHASE_lifetime_purchase", false);
    }

    public boolean isPremium() {
        return hasFullAccess();
    }

    /**
     * True when the ads are removed (the "ads_p02" purchase or full access); every caller skips
     * its ads on true.
     */
    public boolean shouldShowAds() {
        return preferences.getBoolean("PURCHASE_ads_p02", false) || hasFullAccess();
    }

    public void setPurchaseConfiguration(String productId, boolean purchased) {
        preferences.edit().putBoolean("PURCHASE_" + productId, purchased).apply();
    }

    public void clearPurchaseConfigurations() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet())
            if (key.startsWith("PURCHASE_")) editor.remove(key);
        editor.apply();
    }

    public void saveSubscription(String sku, long purchaseTime, String orderId, String token) {
        preferences.edit()
                .putString("SUBSCRIPTION_SKU", sku)
                .putLong("SUBSCRIPTION_TIME", purchaseTime)
                .putString("SUBSCRIPTION_ORDER", orderId)
                .putString("SUBSCRIPTION_TOKEN", token)
                .apply();
    }

    public void clearSubscriptions() {
        preferences.edit().remove("SUBSCRIPTION_SKU").remove("SUBSCRIPTION_TIME")
                .remove("SUBSCRIPTION_ORDER").remove("SUBSCRIPTION_TOKEN").apply();
    }

    /**
     * A subscription is stored; the stored ones are rebuilt from the store on every query.
     */
    public boolean isAllowed() {
        return getSubscriptionSku() != null;
    }

    /**
     * Whether the stored subscription is one of the current renewing plans; an older plan can be
     * upgraded.
     */
    public boolean isAutoRenewing() {
        String sku = getSubscriptionSku();
        for (String plan : SUBSCRIPTION_PLANS)
            if (plan.equals(sku)) return true;
        return false;
    }

    public String getSubscriptionSku() {
        return preferences.getString("SUBSCRIPTION_SKU", null);
    }

    public String getSubscriptionToken() {
        return preferences.getString("SUBSCRIPTION_TOKEN", null);
    }

    // ---- launches, first run and migration ----

    public boolean isFirstLaunch() {
        return preferences.getBoolean("FIRST_LAUNCH", true);
    }

    /**
     * A fresh install has no recordings in the old storage folder, so it has nothing to migrate.
     */
    public void completeFirstLaunch() {
        SharedPreferences.Editor editor = preferences.edit().putBoolean("FIRST_LAUNCH", false);
        if (!preferences.contains("FIRST_RUN_VERSION")) {
            editor.putInt("FIRST_RUN_VERSION", getVersionCode());
            if (!preferences.contains("RECORDINGS_MIGRATED")) editor.putBoolean("RECORDINGS_MIGRATED", true);
        }
        editor.apply();
    }

    public int getFirstRunVersion() {
        return preferences.getInt("FIRST_RUN_VERSION", getVersionCode());
    }

    private int getVersionCode() {
        try {
            return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Due until the recordings were moved into the app's folder; a failed move is tried again at
     * the next start.
     */
    public boolean needsMigration() {
        return !preferences.getBoolean("RECORDINGS_MIGRATED", false);
    }

    public void saveMigrationState(boolean trashMigrated, boolean recordingsMigrated) {
        preferences.edit().putBoolean("TRASH_MIGRATED", trashMigrated)
                .putBoolean("RECORDINGS_MIGRATED", recordingsMigrated).apply();
    }

    public void incrementLaunchCount() {
        preferences.edit().putInt("LAUNCH_COUNT", getLaunchCount() + 1).apply();
    }

    private int getLaunchCount() {
        return preferences.getInt("LAUNCH_COUNT", 0);
    }

    public boolean hasReachedLaunchCount() {
        return getLaunchCount() >= 3;
    }

    /**
     * The upsell shows on every fifth launch.
     */
    public boolean shouldShowSubscriptionAd() {
        return getLaunchCount() % 5 == 0;
    }

    public boolean consumeFirstRecording() {
        boolean first = preferences.getBoolean("FIRST_RECORDING", true);
        if (first) preferences.edit().putBoolean("FIRST_RECORDING", false).apply();
        return first;
    }

    /**
     * Returns true when the path was already known, and remembers it otherwise.
     */
    public boolean addMissingRecording(String path) {
        Set<String> paths = new HashSet<>(preferences.getStringSet("MISSING_RECORDINGS", new HashSet<>()));
        if (!paths.add(path)) return true;
        preferences.edit().putStringSet("MISSING_RECORDINGS", paths).apply();
        return false;
    }

    /**
     * A number from 0 to 99, drawn once per install.
     */
    public int getRandomIndex() {
        if (!preferences.contains("RANDOM_INDEX"))
            preferences.edit().putInt("RANDOM_INDEX", new Random().nextInt(100)).apply();
        return preferences.getInt("RANDOM_INDEX", 0);
    }

    // ---- rating ----

    public boolean isAskForAppRate() {
        return preferences.getBoolean("ASK_FOR_APP_RATE", true);
    }

    public boolean shouldPromptRate() {
        return getLaunchCount() >= 5;
    }

    public void disableAppRatePrompt() {
        preferences.edit().putBoolean("ASK_FOR_APP_RATE", false).apply();
    }

    // ---- lock, categories and list ----

    public String getPassword() {
        return preferences.getString("PASSWORD", null);
    }

    public void setPassword(String password) {
        preferences.edit().putString("PASSWORD", password).apply();
    }

    public String getDefaultCategory() {
        return preferences.getString("DEFAULT_CATEGORY", context.getString(R.string.records));
    }

    public void setDefaultCategory(String category) {
        preferences.edit().putString("DEFAULT_CATEGORY", category).apply();
    }

    /**
     * Stores the user's categories (the built-in ones are left out): name, colour (parentId), icon
     * (sortOrder) and position (itemCount).
     */
    public void saveCategories(List<Category> categories) {
        JSONArray array = new JSONArray();
        try {
            for (Category category : categories) {
                if (category.expanded) continue;
                array.put(new JSONObject().put("name", category.getName()).put("color", category.getParentId())
                        .put("icon", category.getSortOrder()).put("order", category.getItemCount()));
            }
        } catch (JSONException ignored) {
        }
        preferences.edit().putString("CATEGORIES", array.toString()).apply();
    }

    public List<Category> loadCategories() {
        List<Category> categories = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString("CATEGORIES", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Category category = new Category(item.getString("name"), item.getInt("color"), item.getInt("icon"));
                category.setItemCount(item.getInt("order"));
                categories.add(category);
            }
        } catch (JSONException ignored) {
        }
        return categories;
    }

    public void clearRecordingPins() {
        preferences.edit().remove("PIN_FAVOURITES").apply();
    }

    /**
     * 0 sorts by name, 1 by date, 2 by duration.
     */
    public int getSortMode() {
        return preferences.getInt("SORT_MODE", 1);
    }

    /**
     * Reverses each field's natural order (name Z to A, date oldest first, duration longest first).
     */
    public boolean isSortAscending() {
        return preferences.getBoolean("SORT_ASCENDING", false);
    }

    public boolean isPinFavouritesRecordings() {
        return preferences.getBoolean("PIN_FAVOURITES", false);
    }

    public int getSortField() {
        return getSortMode();
    }

    public int getSortOrder() {
        return isSortAscending() ? 1 : 0;
    }

    public boolean getPinLiked() {
        return isPinFavouritesRecordings();
    }

    public void saveSortSettings(int field, boolean ascending, boolean pinFavourites) {
        preferences.edit().putInt("SORT_MODE", field).putBoolean("SORT_ASCENDING", ascending)
                .putBoolean("PIN_FAVOURITES", pinFavourites).apply();
    }

    public boolean isRecentlyDeletedEnabled() {
        return preferences.getBoolean("ENABLE_RECENTLY_DELETED", true);
    }

    public String getFileNamingScheme() {
        return preferences.getString("FILE_NAMING_SCHEME", "date");
    }

    // ---- account and remote recordings ----

    public boolean isUseRemoteRecordings() {
        return preferences.getBoolean("USE_REMOTE_RECORDINGS", false);
    }

    public void setUseRemoteRecordings(boolean enabled) {
        preferences.edit().putBoolean("USE_REMOTE_RECORDINGS", enabled).apply();
    }

    public boolean isSyncOnlyOverWifi() {
        return preferences.getBoolean("SYNC_ONLY_OVER_WIFI", false);
    }

    public void setSyncOnlyOverWifi(boolean wifiOnly) {
        preferences.edit().putBoolean("SYNC_ONLY_OVER_WIFI", wifiOnly).apply();
    }

    // ---- consent, licence and crash ----

    public void setAdsNotPersonalized(boolean notPersonalized) {
        preferences.edit().putBoolean("ADS_NOT_PERSONALIZED", notPersonalized).apply();
    }

    /** The user's consent choice that the ad requests follow (ConsentActivity, ConsentUpdateListener). */
    public boolean isAdsNotPersonalized() {
        return preferences.getBoolean("ADS_NOT_PERSONALIZED", false);
    }

    public void setEulaAccepted(boolean accepted) {
        preferences.edit().putBoolean("EULA_ACCEPTED", accepted).apply();
    }

    /** Where the contact form is posted; a run or a test may point it elsewhere. */
    public String getContactUrl() {
        return preferences.getString("CONTACT_URL", context.getString(R.string.contact_url));
    }

    public void setAppException() {
        preferences.edit().putBoolean("APP_EXCEPTION", true).commit();
    }

    public void setDataScheme(String scheme) {
        preferences.edit().putString("DATA_SCHEME", scheme).apply();
    }

    public String getDataScheme() {
        return preferences.getString("DATA_SCHEME", null);
    }

    public void setDataValue(String value) {
        preferences.edit().putString("DATA_VALUE", value).apply();
    }
}
