/*
 * Hosts the recordings screens and moves between them through an integer state, swapping fragments
 * in activity_fragment and, on tablet landscape, in activity_player as well. onCreate sets up
 * preferences, the RecordManager listener, the drawer, billing and consent, then picks a starting
 * state from saved state or the intent action and calls switchState. The recording service is
 * bound in onStart through a debounced manager, and every call on it is null-checked and guarded
 * against RemoteException. RecordManager reports reloads through onRecordsChanged, child screens
 * report back through request codes 1001 to 1011, and a selection ActionMode drives bulk share,
 * delete, rename, favourite and move.
 */
package com.pridedex.voicerecorder.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.ActionMode;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.dorderix.supads.activity.StartActivity;
import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.VoiceRecorder;
import com.pridedex.voicerecorder.model.Category;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.ui.editor.AudioEditorActivity;
import com.pridedex.voicerecorder.ui.settings.SettingsActivity;
import com.pridedex.voicerecorder.ui.settings.TranscriptionSettings;
import com.pridedex.voicerecorder.utils.ResumingServiceManager;
import com.pridedex.voicerecorder.utils.Utils;
import com.smartmobitools.transclib.TranscriptionSegment;

import app.ui.lists.DrawerAdapter;
import ads.AdsManager;
import ads.InterstitialManager;
import app.cloud.AuthSession;
import app.license.AppPreferences;
import app.license.RecordManager;
import app.license.RecordDatabase;
import app.license.TranscriptionDatabase;
import app.dialogs.ImportDialogFragment;
import app.dialogs.RecordFragment;
import app.dialogs.RecordingSheet;
import app.dialogs.SubscriptionSheet;
import app.dialogs.WifiShareSheet;
import app.voicerecorder.ipc.RecordService2;
import app.drawer.DrawerItem;
import app.ui.DialogBuilder;
import app.ui.InAppReviewManager;
import app.ui.RatingPrompt;
import app.device.StorageMonitor;
import helpers.AppProcessHelper;
import app.util2.FileNames;
import app.util2.LocationPermissions;
import app.util2.RecordServiceConnector;
import viewmodels.PlaybackViewModel;
import viewmodels.RecordViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Master activity responsible for displaying fragments in response
 * to user interaction ( mostly navigation drawers)
 */
public class MainActivity extends AppCompatActivity implements
        RecordManager.RecordsListener,
        DrawerAdapter.DrawerItemListener,
        BillingClientStateListener,
        PurchasesUpdatedListener {

    /**
     * Assigned in onCreate only when no support action bar exists yet; startSelectionMode starts
     * the selection ActionMode on this toolbar.
     */
    private Toolbar toolbar;
    /**
     * Non-null while the selection mode is on screen; onDestroyActionMode sets it back to null,
     * and isSelectionActive and updateSelectionUi test it.
     */
    private ActionMode actionMode;
    /**
     * Created once in onCreate and handed to switchState for state 2, so the same list fragment
     * instance comes back on each return to the list.
     */
    public RecordListFragment recordsFragment;
    public DrawerLayout drawerLayout;
    /**
     * Parent view of drawer_list, passed to setDrawerLockMode and closeDrawer as the drawer those
     * calls act on.
     */
    public View drawerContainer;
    private RecyclerView drawerList;
    private DrawerAdapter drawerAdapter;
    /**
     * Item order here is a contract with onDrawerItemClick, which maps adapter positions back to
     * items by arithmetic. See buildDrawerItems before reordering.
     */
    private List drawerItems;
    /**
     * Current screen: 2 is the record list (showMainScreen), 1 shows RecordFragment and 4 shows
     * RecordingSheet. It is saved in onSaveInstanceState and compared in switchState, where a
     * repeated value is a no-op.
     */
    public int state;
    private ActionBarDrawerToggle drawerToggle;
    public FirebaseAnalytics analytics;
    /**
     * Remote interface to the recording service, set in onServiceConnected and cleared in
     * onServiceDisconnected; callers check it for null and catch RemoteException around each call.
     */
    private RecordService2 recordingService = null;
    /**
     * Starts true. bindRecordingService clears it when RecordServiceConnector.bind reports
     * success, and onServiceDisconnected sets it again so the next onStart binds once more.
     */
    public boolean needsServiceBind = true;
    /**
     * Requests RECORD_AUDIO from the FAB click; the result goes to onRewardChecked, which replays
     * that click when permission was granted.
     */
    private ActivityResultLauncher<String> permissionLauncher;
    /**
     * Typed RecordViewModel; it is told whether the recording service is connected.
     */
    RecordViewModel playerViewModel;
    /**
     * Typed PlaybackViewModel; it receives the record to show before the activity switches to
     * state 4.
     */
    PlaybackViewModel recordViewModel;
    private RecordManager dataManager;
    private AppPreferences preferences;
    private ResumingServiceManager resumingServiceManager;
    public ExtendedFloatingActionButton fab;
    /**
     * Copy of the starred records taken when the move action opens its dialog; moveToCategory
     * later renames exactly these records.
     */
    private List selectedRecords = new ArrayList();
    /**
     * InterstitialManager instance; maybeShowRatingDialog prepares it and showInterstitialIfNeeded
     * shows it once isReady is true.
     */
    private InterstitialManager ratingManager;
    /**
     * Set when the lock screen (request 1005) returns a non-zero result, and saved in
     * onSaveInstanceState so a recreated activity does not show the lock screen again.
     */
    private boolean accessAuthorized = false;

    /**
     * Read from a resource bool in onCreate; when true, switchState does not request orientation
     * 12 for the recorder screens.
     */
    public boolean isTabletSupported = false;
    /**
     * Index into dataManager.getCategories(). Index 1 gets the favorite count and indexes from 2
     * are the ones openSaveScreen and the move dialog offer. Several methods reset it to 0 when it
     * runs past the list.
     */
    public int selectedCategory = 0;
    /**
     * True only when the feature probe in onBillingSetupFinished returned code 0;
     * maybeShowSubscriptionAd requires it.
     */
    private boolean subscriptionChecked = false;
    private BillingClient billingClient;
    /**
     * Set in onCreate from the root layout tag; being static, it holds the value of the most
     * recently created instance.
     */
    public static boolean isTabletLandscape;
    /**
     * Raised when the intro screen is launched on the first launch.
     */
    public static boolean sFirstRunPending;
    /**
     * Last SubscriptionSheet shown; onPurchasesUpdated calls onPurchaseThanks on it only while it
     * is still added.
     */
    private SubscriptionSheet subscriptionDialog;
    private AppBarLayout appBar;

    /* Handle Android back press gracefully */
    private OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // States 1 and 4 return to the list. On the list (and any other state) an open drawer
            // is closed first, and only a back press with the drawer closed finishes the activity.
            switch (state) {
                case 1:
                case 4: {
                    showMainScreen();
                    break;
                }
                default: {
                    if (drawerLayout.isOpen()) drawerLayout.closeDrawers();
                    else finish();
                } break;
            }
        }
    };

    /**
     * Brings drawer, FAB and action bar in line with the current state after a switch; switchState
     * calls it once the fragment transaction is committed.
     */
    private void updateUiState() {

        // The drawer and its toggle icon are usable only on the list (state 2); every other state
        // passes lock mode 1 and hides the indicator.
        drawerLayout.setDrawerLockMode((state == 2) ? 0 : 1, drawerContainer);
        drawerToggle.setDrawerIndicatorEnabled((state == 2));

        if (fab != null) {

            /*
             * Show the recording circle in the main screen.
             */

            if (state == 2) fab.show();
            else fab.hide();

            /*
             * Show the Resume button if the current recording is paused.
             */

            boolean isResuming = false;
            try {
                // A service duration of 1 turns the FAB into its extended resume form; a null
                // service or a RemoteException leaves the normal record icon.
                isResuming = (((recordingService == null ? 0 : recordingService.getDuration()) == 1));
            } catch (RemoteException ignored) { }

            fab.setExtended(isResuming);
            fab.setText(isResuming ?
                    R.string.notification_resume :
                    R.string.shortcut_short);
            fab.setIconResource(isResuming ?
                    R.drawable.action_next :
                    R.drawable.ic_notification_circle);

        }

        if (state == 4) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        if (state == 2) {

            // buildCategoryItems is rebuilt on each call here. Example: with 3 categories and
            // selectedCategory 5 the index drops to 0 before the title is read; with no categories
            // the app name is used as title.
            if (selectedCategory >= buildCategoryItems().size()) selectedCategory = 0;
            String title = (buildCategoryItems().size() > 0)
                    ? ((DrawerItem) buildCategoryItems().get(selectedCategory)).title
                    : getString(R.string.app_name);
            getSupportActionBar().setTitle(title);

            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Replaces the stored in-app purchase flags with the query result; on a non-zero response code
     * the stored flags are left as they were.
     */
    private void onInAppPurchasesQueried(BillingResult billingResult, List list) {

        /*
         * Process in-app purchases
         */

        if (billingResult.getResponseCode() == 0) {

            // Cleared before the loop so products no longer returned by the query lose their
            // stored flag.
            preferences.clearPurchaseConfigurations();

            for (Purchase purchase : (List<Purchase>) list)
                handlePurchase(purchase, false);
        }
    }

    /**
     * Same flow as the in-app handler, but it clears stored subscriptions and saves each returned
     * purchase as a subscription.
     */
    private void onSubsPurchasesQueried(BillingResult billingResult, List list) {

        /*
         * Process subscriptions
         */

        if (billingResult.getResponseCode() == 0) {

            preferences.clearSubscriptions();

            for (Purchase purchase : (List<Purchase>) list)
                handlePurchase(purchase, true);
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        /*
         * Check feature support and query existing purchases.
         */

        if (billingResult.getResponseCode() == 0) {

            // Whether this feature probe succeeds decides subscriptionChecked; purchases are
            // queried either way, but nothing is queried when setup itself failed.
            BillingResult featureResult = billingClient.isFeatureSupported("fff");
            subscriptionChecked = (featureResult.getResponseCode() == 0);
            queryPurchases();

        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    /**
     * Issues two independent asynchronous queries; each callback clears and refills only its own
     * stored set, so the two do not overwrite each other.
     */
    private void queryPurchases() {

        /*
         * In-App purchases
         */

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType("inapp")
                        .build(),
                this::onInAppPurchasesQueried
        );
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType("subs")
                        .build(),
                this::onSubsPurchasesQueried
        );
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List list) {
        // A null list is ignored. Every purchase reported here is stored as a subscription,
        // whatever its product type.
        if (list == null) return;
        if (billingResult.getResponseCode() == 0) {

            for (Purchase purchase : (List<Purchase>) list)
                handlePurchase(purchase, true);

            // Refreshed after the purchases are stored so the adapter sees the new hasFullAccess
            // value.
            drawerAdapter.setPremium(preferences.hasFullAccess());

            if (subscriptionDialog != null && subscriptionDialog.isAdded()) {
                subscriptionDialog.onPurchaseThanks();
            }
        }
    }

    /**
     * Only purchases in the PURCHASED state are stored and acknowledged; purchases in any other
     * state are passed over.
     */
    private void handlePurchase(Purchase purchase, boolean isSubscription) {

        /*
         * Process purchases. Those that are subscriptions will be marked as such.
         */

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (isSubscription) {
                if (purchase.getProducts().size() > 0) {

                    // Only the first product id becomes the saved plan, together with time, order
                    // id and token.
                    String plan = (String) purchase.getProducts().get(0);

                    preferences.saveSubscription(
                            plan,
                            purchase.getPurchaseTime(),
                            purchase.getOrderId(),
                            purchase.getPurchaseToken()
                    );
                }
            } else {
                // An in-app purchase sets a flag for every product it contains.
                for (String s : purchase.getProducts())
                    preferences.setPurchaseConfiguration(s, true);
            }
            // Acknowledged only when not yet acknowledged; onAcknowledged receives the result but
            // does nothing with it.
            if (!purchase.isAcknowledged()) {
                // Acknowledge the purchase.
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.acknowledgePurchase(
                        acknowledgePurchaseParams,
                        MainActivity::onAcknowledged
                );
            }
        }
    }

    private static void onAcknowledged(BillingResult billingResult) {
    }

    /**
     * Rebuilds the list in a fixed order: categories, Recently deleted, New category, Settings,
     * then Upgrade (only without full access and outside Samsung/no-Play-Store builds), Import,
     * Wi-Fi transfer, and Help on API 23+. onDrawerItemClick hard-codes these offsets, so every
     * change here must be mirrored there.
     */
    private void buildDrawerItems() {

        /*
         * Builds the drawer items.
         */

        List categoryItems = buildCategoryItems();
        // The freshly built category list becomes the drawer list itself, so the fixed entries
        // below are appended after the last category.
        drawerItems = categoryItems;

        drawerItems.add(new DrawerItem(
                getString(R.string.recently_deleted),
                R.drawable.recently_deleted,
                false,
                false
        ));

        drawerItems.add(new DrawerItem(
                getString(R.string.new_category),
                R.drawable.create_category,
                true,
                false
        ));

        // Settings lands at drawer index categories + 2; onDrawerItemClick opens SettingsActivity
        // for the matching adapter position.
        drawerItems.add(new DrawerItem(
                Utils.capitalize(getString(R.string.action_settings).toLowerCase()),
                R.drawable.ic_gear_dark,
                false,
                false
        ));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                android.os.Build.VERSION.SDK_INT <= 29 &&
                (Utils.store == Utils.StoreType.GOOGLE_PLAY)) {
        }

        // This condition must stay identical to upgradeOffset in onDrawerItemClick, or every
        // later position shifts by one.
        if (!preferences.hasFullAccess() && !Utils.isSamsungOrNoPlayStore(this)) {
            DrawerItem item = new DrawerItem(
                    getString(R.string.upgrade_to_pro),
                    R.drawable.magic,
                    true
            );
            item.promo = true;
            item.highlighted = true;
            drawerItems.add(item);
        }

        // Import and Wi-Fi transfer follow the optional upgrade entry, so their indexes move up by
        // one whenever that entry is present.
        drawerItems.add(new DrawerItem(getString(R.string.import_recordings), R.drawable.ic_import, true));
        drawerItems.add(new DrawerItem(getString(R.string.wifi_transfer), R.drawable.wifi, true));

        // This last entry exists only on API 23 and above, matching the sdkOk checks in
        // onDrawerItemClick.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            drawerItems.add(new DrawerItem(
                    getString(R.string.action_help),
                    R.drawable.ic_help_dark,
                    true
            ));
        }
    }

    /**
     * Only shows the FAB, never hides it, and does nothing in tablet landscape.
     */
    private void updateFab() {
        if (fab != null && !isTabletLandscape) {
            fab.show();
        }
    }

    private void setupDrawer() {}


    /**
     * Delegates to dataManager.trashRecord with the record path and summary and returns its
     * boolean result.
     */
    public boolean matchesRecord(Record record) {
        return this.dataManager.trashRecord(record.getPath(), record.summary);
    }

    /**
     * Builds new DrawerItem objects from the current categories on every call, marking the one at
     * selectedCategory as selected; callers such as updateUiState call it several times in a row.
     */
    public List buildCategoryItems() {

        /*
         * Build some category items
         */

        List items = new ArrayList<>();
        int index = 0;
        List categories = dataManager.getCategories();
        for (Category category : (List<Category>) categories) {
            boolean isSelected = (selectedCategory == index);
            int resId = Utils.getCategoryIconRes(category, this);
            // The count shown for a category is its getId() value, except at index 1, where
            // updateFavoriteCount() supplies it.
            int count = category.getId();
            if (index == 1) { // favorites
                count = dataManager.updateFavoriteCount();
            }
            items.add(new DrawerItem(
                    category.getName(),
                    resId,
                    false,
                    count,
                    isSelected
            ));
            index++;
        }

        return items;
    }

    /**
     * An out-of-range index is first reset to 0; callers need at least one category, since get(0)
     * on an empty list throws.
     */
    public Category getSelectedCategory() {
        if (selectedCategory >= dataManager.getCategories().size())
            selectedCategory = 0;

        return (Category) dataManager.getCategories().get(selectedCategory);
    }

    public RecordService2 getRecordingServiceBinder() {
        return recordingService;
    }

    public void showMainScreen() {
        switchState(2);
    }

    /**
     * Indexes 0 and 1 count as default; the first index that does not is 2, where openSaveScreen
     * starts listing categories.
     */
    public boolean isDefaultCategory() {
        return selectedCategory <= 1;
    }

    public boolean hasNoCategories() {
        return dataManager.getCategories().size() == 0;
    }

    /**
     * Rejects blank names and exact, case-sensitive duplicates with false, otherwise appends,
     * selects, persists and reloads; onActivityResult reports a false return with a snackbar.
     */
    private boolean addCategory(String name, int color, int icon) {
        // validate
        if (name.equals("") || name.trim().isEmpty()) return false;
        for (Category category : (List<Category>) dataManager.getCategories()) {
            if (category.getName().equals(name)) return false;
        }

        // The color is stored through setParentId and the icon through setSortOrder;
        // openEditCategory and openSaveScreen read them back through getParentId and getSortOrder.
        final Category category = new Category(name, 0);
        category.setParentId(color);
        category.setSortOrder(icon);

        final List categories = dataManager.getCategories();
        // The item count is set to the list size before the add, which is the new category's own
        // index: with 5 categories it gets 5.
        category.setItemCount(categories.size());
        categories.add(category);
        // The new category becomes the selection, so the title, saved default and reloaded list
        // all follow it.
        selectedCategory = categories.indexOf(category);

        preferences.saveCategories(dataManager.getCategories());
        getSupportActionBar().setTitle(name);

        saveSelectedCategory();
        refreshRecordings();
        return true;
    }

    /**
     * The service's last error, or null when unbound or on RemoteException, is passed to
     * loadRecords together with true.
     */
    public void refreshRecordings() {
        String lastError = null;
        if (recordingService != null) {
            try {
                lastError = recordingService.getLastError();
            } catch (RemoteException ignored) { }
        }

        dataManager.loadRecords(
                lastError,
                true
        );
    }

    /**
     * Per-record menu actions; the single record is wrapped in a list so delete and share reuse
     * the bulk code paths.
     */
    public void onRecordMenuItem(Record record, int item) {
        List records = new ArrayList<>();
        records.add(record);
        switch (item) {
            case R.id.note: {
                Intent intent = new Intent(getApplicationContext(), NoteActivity.class);
                intent.putExtra("_RECORD_NAME", FileNames.getBaseName(record.getFileName()));
                intent.putExtra("_RECORD_PATH", record.getPath());
                // The record's folder is sent as its UUID extra, the same value shareRecords uses
                // as the transcription key.
                intent.putExtra("_RECORD_UUID", record.getFolder());
                startActivity(intent);
                break;
            }
            case R.id.delete: {
                recordsFragment.showDeleteDialog(records);
                break;
            }
            case R.id.locationNameHolder: {
                LatLng latLng = new LatLng(
                        record.location.latitude,
                        record.location.longitude
                );
                Intent intent = new Intent(this, MapActivity.class);
                intent.putExtra("_position", latLng);
                // Launched with request 1008; onActivityResult expects a "_path" extra back and
                // then opens that record in state 4.
                startActivityForResult(intent, 1008);
                break;
            }
            case R.id.rename: {
                recordsFragment.selectedRecord = record;
                recordsFragment.showRenameDialog();
                break;
            }
            case R.id.share: {
                shareRecords(records);
                break;
            }
            case R.id.resume: {
                resumeRecording(record.getPath());
                break;
            }
            case R.id.select: {
                // Both flags are set so updateSelectionUi, which counts starred records, opens the
                // selection mode with this record; onDestroyActionMode clears both flags again.
                record.setStarred(true);
                record.setSelected(true);
                recordsFragment.refreshAdapter();
                updateSelectionUi();
                break;
            }
            case R.id.edit: {
                Intent intent = new Intent(this, AudioEditorActivity.class);
                intent.putExtra(AudioEditorActivity.recordExtraKey, record);
                startActivityForResult(intent, 1010);
                // Rating and interstitial preparation starts as the editor opens, so it has time
                // to load before request 1010 returns.
                maybeShowRatingDialog();

                /*
                 * Stop any ongoing playback.
                 */

                MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
                if (mediaController != null)
                    mediaController.getTransportControls().stop();
                break;
            }
        }
    }

    /**
     * Flips each record's flag on its own, so in a mixed selection favourites become plain and
     * plain become favourites; a single reload follows the loop.
     */
    private void toggleFavourites(List records) {
        for (Object o : records) {
            Record record = (Record) o;
            toggleFavourite(record);
        }
        refreshRecordings();
    }

    /**
     * Edits the category at selectedCategory; when the manager returns the updated category, the
     * selection follows it to its index in the list.
     */
    void updateCategory(
            String sourceName,
            String name,
            int color,
            int icon) {

        final Category sourceCategory = (Category) dataManager.getCategories().get(selectedCategory);
        final Category toUpdate = dataManager.updateCategory(sourceCategory, name, color, icon);
        if (toUpdate != null)
            selectedCategory = dataManager.getCategories().indexOf(toUpdate);

        saveSelectedCategory();

        preferences.saveCategories(dataManager.getCategories());
        getSupportActionBar().setTitle(name);
        refreshRecordings();
    }

    /**
     * Updates the in-memory record first, then persists the new value by path.
     */
    public void toggleFavourite(Record record) {
        record.favorite = !record.favorite;
        dataManager.setRecordFavorite(
                record.getPath(),
                record.favorite
        );
    }

    public void moveRecordToCategory(Record record, String fileName) {
        RecordManager dataManager = RecordManager.getInstance(this);
        dataManager.renameRecordFile(record.getPath(), fileName);
        refreshRecordings();
    }

    /**
     * Applies a new screen state: closes selection, sets orientation, resets Up, swaps fragments,
     * commits, then refreshes the UI through updateUiState.
     */
    public void switchState(int state) {

        if (this.state == state) {
            // new layout is the same as the old one. Do nothing.
            return;
        }

        String s = "Switching state to: " + state;

        appBar.setExpanded(true, true);

        this.state = state;
        FragmentTransaction transaction;
        transaction = getSupportFragmentManager().beginTransaction();

        // Closing the selection here also unstars all records through onDestroyActionMode before
        // the new screen appears.
        if (actionMode != null) {
            finishActionMode();
        }

        // Recorder and player screens on non-tablet devices request orientation 12. Elsewhere the
        // orientation is reset to -1 only when it currently is that 12, leaving other requests
        // untouched.
        if ((state != 4 && state != 1) || isTabletSupported) {
            if (getRequestedOrientation() == 12) {
                setRequestedOrientation(-1);
            }
        } else {
            // recorder specific configuration change
            setRequestedOrientation(12);
        }

        // Up is cleared here and set again below only for states 1 and 4 on the phone layout.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Tablet landscape has no separate recorder screen: state 1 is stored as 2, the list
        // always fills activity_fragment, and the side pane holds either RecordFragment or
        // RecordingSheet.
        if (isTabletLandscape) {

            if (this.state == 1)
                this.state = 2;

            transaction.replace(R.id.activity_fragment, recordsFragment);

            if (this.state != 4)
                transaction.replace(R.id.activity_player, RecordFragment.class, null);
            else
                transaction.replace(R.id.activity_player, RecordingSheet.class, null);

        } else {

            // On the phone layout any fragment held in activity_player is removed, so only
            // activity_fragment shows content.
            Fragment pl = getSupportFragmentManager().findFragmentById(R.id.activity_player);
            if (pl != null)
                transaction.remove(pl);

            if (this.state == 1) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // RecordFragment and RecordingSheet are created fresh by class on each switch;
                // only the list fragment instance is reused.
                transaction.replace(R.id.activity_fragment, RecordFragment.class, null);
            } else if (this.state == 2)
                transaction.replace(R.id.activity_fragment, recordsFragment);

            if (this.state == 4) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                transaction.replace(R.id.activity_fragment, RecordingSheet.class, null);
            }
        }

        // A failed commit, such as one after state has been saved, is printed and ignored; state
        // has already changed, so updateUiState still runs for the new state.
        try {
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateUiState();
    }

    /**
     * Dispatches by request code; each case applies its own checks on result code and on whether
     * data is null.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 0 equals RESULT_CANCELED; the intro (1002) and lock screen (1005) are
        // checked against it.
        final int stateResUnavailable = 0;

        switch (requestCode) {
            // New category from CategoryActivity; defaults 5 and 1 fill a missing color and icon,
            // and a null name is ignored.
            case 1003: {

                if (resultCode == RESULT_OK) {
                    final int color = data.getIntExtra("_color", 5);
                    final int icon = data.getIntExtra("_icon", 1);
                    final String name = data.getStringExtra("_full_name");
                    if (name != null) {
                        if (!addCategory(name, color, icon)) {
                            showSnackbar("Category with the same name already exists.");
                        }
                    }
                }

                break;
            }
            // The map screen returns a record path; the record is looked up, handed to the
            // playback view model, and shown in state 4 after any selection closes.
            case 1008: {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String path = data.getStringExtra("_path");
                        data.getStringExtra("_uuid");
                        if (path != null) {
                            Record record = RecordDatabase.getInstance(this)
                                    .getRecordByPath(path);

                            recordViewModel.setRecord(record, dataManager);
                            finishActionMode();
                            switchState(4);
                        }
                    }
                }
                break;
            }
            // An OK from the audio editor counts as an app_rate_edit moment for rating or ads.
            case 1010: {
                if (resultCode == RESULT_OK) {
                    requestRateApp("app_rate_edit");
                }
                break;
            }
            case 1009: {
                if (resultCode == RESULT_OK) {
                    refreshRecordings();
                }
                break;
            }
            // SaveActivity result. OK with ACTION_DELETE releases the recording; any other OK
            // selects the chosen file, goes to the list and renames; a non-OK result only calls
            // delete with the UUID. Each branch logs one save_action event with content_type
            // Delete, Save or Back.
            case 1007: {
                final Bundle bundle = new Bundle();

                if (data == null) {
                    break;
                }

                final String recordingUUID = data.getStringExtra("_uuid");
                data.getStringExtra("_current_category");

                if (resultCode == RESULT_OK) {
                    if (data.getAction() != null && data.getAction().equals("ACTION_DELETE")) {
                        bundle.putString("content_type", "Delete");
                        // Service calls are posted 400 ms later on a Handler bound to the current
                        // thread's looper instead of running inline.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                cancelRecording();
                            }
                        }, 400L);
                    } else {

                        File f = new File(data.getStringExtra("_path"));
                        // The pending selection is set by absolute path before switchState(2) and
                        // before the rename is posted.
                        dataManager.setPendingSelection(f.getAbsolutePath());

                        switchState(2);

                        bundle.putString("content_type", "Save");
                        requestRateApp("app_rate_save");

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                saveRecording(f, recordingUUID);
                            }
                        }, 400L);
                    }
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            notifyRecordingSaved(recordingUUID);
                        }
                    }, 400L);

                    bundle.putString("content_type", "Back");
                    requestRateApp("app_rate_back");

                }
                analytics.logEvent("save_action", bundle);
                break;
            }
            // Back from the account screen the remote-recordings preference is read again and
            // passed to setRecordingPathDisabled; AuthSession is initialised only when it is on.
            case 1011: {

                setupDrawer();

                boolean enabled = preferences.isUseRemoteRecordings();
                RecordManager.getInstance(this).setRecordingPathDisabled(enabled);

                if (enabled) {
                    AuthSession.init(getApplicationContext());
                }

                break;
            }
            case 1004: {
                if (resultCode == RESULT_OK) {
                    final int color = data.getIntExtra("_color", 5);
                    final int icon = data.getIntExtra("_icon", 1);
                    final String name = data.getStringExtra("_full_name");
                    final String sourceName = data.getStringExtra("_source_name");
                    if (name != null && sourceName != null) {
                        updateCategory(sourceName, name, color, icon);
                    }
                }
                break;
            }
            // Leaving the intro with result 0 closes the app.
            case 1002: {
                if (resultCode == stateResUnavailable) finish();
                break;
            }
            // Lock screen: result 0 finishes and returns at once, any other code marks access as
            // granted.
            case 1005: {
                if (resultCode == stateResUnavailable) {
                    finish();
                    return;
                } else accessAuthorized = true;
                break;
            }
            // Import picker: several files arrive in ClipData and a single one in getData(); the
            // URIs go to ImportDialogFragment, added under the tag import_dialog.
            case 1001: {
                if (resultCode == RESULT_OK) {
                    final ArrayList uris = new ArrayList();
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri uri = item.getUri();
                            uris.add(uri);
                        }
                    } else {
                        uris.add(data.getData());
                    }

                    ImportDialogFragment importDialogFragment = ImportDialogFragment.newInstance(uris);

                    FragmentTransaction activity = getSupportFragmentManager().beginTransaction();
                    final String recDialogTag = "import_dialog";
                    activity.add(importDialogFragment, recDialogTag);

                    activity.commit();
                }
                break;
            }
            // Settings may report FLAG_THEME_CHANGED; only then is the activity recreated with a
            // fade, so onCreate applies the theme again.
            case 1006: {
                boolean themeChanged = false;
                if (data != null) {
                    themeChanged = data.getBooleanExtra(
                            "FLAG_THEME_CHANGED", false);
                }
                if (themeChanged) {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    recreate();
                }
                break;
            }
        }
    }

    /**
     * Discard path of request 1007: calls release() on the service when bound.
     */
    private void cancelRecording() {
        try {
            if (recordingService != null) {
                recordingService.release();
            }
        } catch (RemoteException ignored) { }
    }

    /**
     * Calls rename with the file name and absolute path, then delete with the UUID, in that order;
     * both are skipped when the service is unbound.
     */
    private void saveRecording(File f, String uuid) {
        try {
            if (recordingService != null) {
                recordingService.rename(f.getName(), f.getAbsolutePath());
                recordingService.delete(uuid);
            }
        } catch (RemoteException ignored) {
        }
    }

    private void notifyRecordingSaved(String uuid) {
        try {
            if (recordingService != null) {
                recordingService.delete(uuid);
            }
        } catch (RemoteException ignored) {
        }
    }

    /**
     * Persists the selected category by name only when there are more than 3 categories and the
     * index is 2 or higher. Example: with 3 categories nothing is saved; with 4 and index 3 the
     * fourth name becomes the default.
     */
    public void saveSelectedCategory() {
        int size = dataManager.getCategories().size();
        if (size <= 3) return;
        Category category = (Category) dataManager.getCategories().get(selectedCategory);
        if (selectedCategory > 1) {
            preferences.setDefaultCategory(category.getName());
        }
    }

    /**
     * Null or empty messages are dropped; the snackbar is attached to snackbar_layout.
     */
    public void showSnackbar(String msg) {
        if (msg == null || msg.isEmpty()) return;

        Snackbar.make(
                findViewById(R.id.snackbar_layout),
                msg,
                Snackbar.LENGTH_LONG
        ).show();
    }

    /**
     * A single record with a non-empty transcription gets a choice between audio and
     * transcription; every other case shares audio directly. The transcription is looked up by the
     * record's folder value.
     */
    public void shareRecords(List records) {
        if (records.size() == 1) {

            String text = TranscriptionDatabase.getInstance(this)
                    .queryTranscription(
                            ((Record) records.get(0))
                                    .getFolder()
                    );
            if (text != null && text.length() > 0) {

                DialogBuilder dialog = DialogBuilder.createWithResIds(
                        this,
                        R.string.share,
                        -1
                );
                dialog.setChoiceItemsWithValues(
                        new String[]{
                                getString(R.string.audio_title),
                                getString(R.string.transcription_title)
                        },
                        new int[]{
                                R.drawable.cut_trim,
                                R.drawable.article
                        },
                        (which, value) -> {
                            handleShareChoice(records, text, dialog, which, value);
                        }
                );
                dialog.show();
                return;
            }
        }
        shareRecordings(records);
    }

    /**
     * Choice index 0 shares audio and any other index the transcription; the dialog is dismissed
     * afterwards.
     */
    private void handleShareChoice(List records, String text, DialogBuilder dialog, int which, String value) {

        if (which == 0) shareRecordings(records);
        else shareTranscription(text);

        dialog.buildDialog().dismiss();
    }

    /**
     * Parses the stored JSON into segments, flattens them to text, writes a file and shares it
     * through the FileProvider; any exception is printed and nothing is shared, and a null file
     * returns silently.
     */
    private void shareTranscription(String text) {

        String transcription;

        try {
            transcription = AppProcessHelper.toText(TranscriptionSegment.fromJSON(new JSONObject(text)));
            File audioFile = AppProcessHelper.writeTextFile(this, transcription);
            if (audioFile == null) return;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    this,
                    getApplicationContext().getPackageName() + ".provider",
                    audioFile
            ));
            // Text under 32000 characters also goes inline as EXTRA_TEXT; longer text travels only
            // as the attached file.
            if (transcription.length() < 32000)
                intent.putExtra(Intent.EXTRA_TEXT, transcription);
            startActivity(Intent.createChooser(intent, "Share via"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a content URI for each record path under the package's ".provider" authority. One
     * record uses ACTION_SEND with a single stream extra; more use ACTION_SEND_MULTIPLE with a
     * list.
     */
    private void shareRecordings(List records) {

        boolean multipleFiles = (records.size() > 1);
        Intent intent = new Intent(
                multipleFiles ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND
        );
        intent.setType("audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ArrayList uris = new ArrayList();

        for (Object record : records) {
            File file2 = new File(((Record) record).getPath());

            uris.add(FileProvider.getUriForFile(
                    this,
                    getApplicationContext().getPackageName() + ".provider",
                    file2
            ));
        }

        if (records.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        startActivity(Intent.createChooser(intent, "Share via"));
    }

    /**
     * Offers SaveActivity the categories from index 2 on, with the stored default moved to the
     * front. Example: [A, B, Work, Home] with default Home gives [Home, Work]; the default is
     * passed as the original object, the rest as new copies.
     */
    public void openSaveScreen(String filePath, String uuid) {
        ArrayList<Category> categories = new ArrayList();
        String lastUsedCategoryName = preferences.getDefaultCategory();
        Category lastUsedCategory = null;

        for (int i = 2; i < this.dataManager.getCategories().size(); i++) {
            Category category = (Category) this.dataManager.getCategories().get(i);
            if (category.getName().equals(lastUsedCategoryName)) {
                lastUsedCategory = category;
            } else {
                categories.add(new Category(category.getName(), category.getParentId(), category.getSortOrder()));
            }
        }

        if (lastUsedCategory != null) {
            categories.add(0, lastUsedCategory);
        }

        Intent intent = new Intent(this, SaveActivity.class);
        Bundle extras = new Bundle();
        extras.putString("_path", filePath);
        extras.putString("_uuid", uuid);
        extras.putParcelableArrayList("_categories", (ArrayList) categories);
        intent.putExtras(extras);
        startActivityForResult(intent, 1007);
    }

    /**
     * Header and avatar open the account screen (request 1011). For the FAB, a service duration of
     * 0 first needs record permission and then calls pause(); with no service or any other
     * duration it just switches to state 1.
     */
    public void onClick(final View v) {

        if (v == null) return;
        final int id = v.getId();

        if ((id == R.id.avatar_circular) ||
                (id == R.id.drawerHeader)) {
            /*
             * Show account dialog
             */
            Intent intent = new Intent(getApplicationContext(), AccountActivity.class);
            startActivityForResult(intent, 1011);
            return;
        }

        switch (id) {
            /*
             * FAB clicked
             */
            case R.id.FloatingView: {
                try {
                    if (recordingService != null && recordingService.getDuration() == 0) {

                        boolean granted = LocationPermissions.hasRecordPermission(this);
                        if (!granted) {
                            // Without permission the click ends here; a grant replays it through
                            // onRewardChecked.
                            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
                            return;
                        }

                        recordingService.pause();
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    }
                } catch (RemoteException ignored) {
                }
                switchState(1);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView inflates any view.
        Utils.applyTheme(this, false);

        // When this check fails, onCreate returns before any field here is set.
        if (!DrawablesValidatorActivity.isInstallValid(this)) return;

        getOnBackPressedDispatcher().addCallback(backPressedCallback);
        this.preferences = new AppPreferences(this);
        this.resumingServiceManager = new ResumingServiceManager(getLifecycle());

        // First launch raises sFirstRunPending, marks the launch done at once and starts the intro
        // for request 1002; onCreate carries on meanwhile.
        if (preferences.isFirstLaunch()) {
            sFirstRunPending = true;
            preferences.completeFirstLaunch();
            startActivityForResult(new Intent(this, IntroActivity.class), 1002);
        }

        // Migration takes over: this activity finishes without inflating its layout.
        if (preferences.needsMigration()) {

            Intent intent = new Intent(this, MigrationActivity.class);
            intent.addFlags(1677819904);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.fragment_activity);

        recordViewModel = new ViewModelProvider(this)
                .get(PlaybackViewModel.class);

        playerViewModel = new ViewModelProvider(this)
                .get(RecordViewModel.class);

        ViewGroup rootLayout = findViewById(R.id.root_layout);
        // Only the exact root tag "tablet-landscape" turns on the tablet path in switchState and
        // elsewhere.
        isTabletLandscape = rootLayout.getTag() != null && rootLayout.getTag().equals("tablet-landscape");

        isTabletSupported = getResources().getBoolean(R.bool.isTabletSupported);
        dataManager = RecordManager.getInstance(this);
        dataManager.addListener(this);

        ratingManager = new InterstitialManager(this);
        fab = findViewById(R.id.FloatingView);
        if (fab != null) {
            fab.setOnClickListener(this::onClick);
        }

        if (getSupportActionBar() == null) {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
        }

        appBar = findViewById(R.id.appbar_layout);

        analytics = FirebaseAnalytics.getInstance(this);

        analytics.setUserProperty("version_type", Utils.store.name());
        analytics.setUserProperty("first_run_version", "" + preferences.getFirstRunVersion());

        preferences.incrementLaunchCount();
        initConsent();

        // Default start state: the list on tablet landscape, otherwise the recorder screen (state
        // 1).
        int requestedState = (isTabletLandscape) ? 2 : 1;

        if (savedInstanceState != null) {

            requestedState = savedInstanceState.getInt("_STATE_KEY");
            selectedCategory = savedInstanceState.getInt("_CATEGORY_KEY");
            if (selectedCategory >= buildCategoryItems().size())
                selectedCategory = 0;
            accessAuthorized = savedInstanceState.getBoolean("_ACCESS_AUTH");
            // A saved state 4 restarts as the list (2).
            if (requestedState == 4) {
                requestedState = 2;
            }

        }

        String password = preferences.getPassword();
        // The lock screen is shown only when a password is stored and this instance has not
        // already been authorised.
        if (!accessAuthorized && password != null) {
            Intent intent = new Intent(this, LockScreenActivity.class);
            intent.putExtra("_PASSWORD", password);
            startActivityForResult(intent, 1005);
        }

        recordsFragment = new RecordListFragment();
        drawerList = findViewById(R.id.drawer_list);
        drawerContainer = (View) drawerList.getParent();
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Drawer items must exist before the adapter is created with them.
        buildDrawerItems();

        drawerAdapter = new DrawerAdapter(this, this, drawerItems);

        setupDrawer();

        ItemTouchHelper dragHandler =
                new ItemTouchHelper(drawerAdapter.dragCallback);
        dragHandler.attachToRecyclerView(drawerList);

        drawerList.setAdapter(drawerAdapter);
        drawerAdapter.setPremium(preferences.hasFullAccess());

        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.string.drawer_open,
                R.string.drawer_close
        ) {
            @Override
            public void onDrawerStateChanged(int newState) {
                // Any drawer state change, such as a drag or settle, collapses the list's search.
                recordsFragment.collapseSearch();
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        // Billing connects asynchronously; onBillingSetupFinished then probes the feature and
        // queries purchases.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(this);

        // The intent action can override the start state: the transcribing action opens
        // TranscriptionSettings over the list, a notification action may open a recording in state
        // 4, and START_RECORDING picks the recorder on phones. The first two are reset to
        // ACTION_MAIN here; START_RECORDING is reset in onServiceConnected.
        boolean showMainScreen = getIntent().getAction() != null && getIntent().getAction()
                .equals("_ACTION_OPEN_CURRENTLY_TRANSCRIBING");

        if (showMainScreen) {
            Intent transcribingIntent = new Intent(this, TranscriptionSettings.class);
            startActivity(transcribingIntent);
            getIntent().setAction(Intent.ACTION_MAIN);
            requestedState = 2;
        } else if (getIntent().getAction() != null && getIntent().getAction()
                .equals("_ACTION_NOTIFICATION_OPEN_RECORDING")) {

            // Only reasons 11 and 12 are acted upon; if no record matches the path, the start
            // state stays as it was.
            int mReason = getIntent().getIntExtra("com.pridedex.voicerecorder.NEW_STATE", -1);
            boolean error = (mReason == 11 || mReason == 12);
            if (error) {
                String recordingPath = getIntent().getStringExtra("RECORDING_PATH");
                Record record = RecordDatabase.getInstance(this).getRecordByPath(recordingPath);
                if (record != null) {
                    recordViewModel.setRecord(record, dataManager);
                    requestedState = 4;
                }
                // reset the state extra once it has been handled.
                getIntent().putExtra("com.pridedex.voicerecorder.NEW_STATE", -1);
            }
            getIntent().setAction(Intent.ACTION_MAIN);
        } else if (!isTabletLandscape && getIntent().getAction() != null && getIntent().getAction()
                .equals("START_RECORDING")) {
            requestedState = 1;
        }

        // Registered during onCreate, before the activity is started, as the result API requires.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                opt -> onRewardChecked((Boolean) opt));
        // state still holds its default 0 here, so a requested 1, 2 or 4 is applied rather than
        // skipped as a repeat.
        switchState(requestedState);

        // These launch hooks run after the first screen has been committed.
        com.dorderix.supads.activity.MainActivity.onMainLaunch(this);
        com.dorderix.supads.activity.MainActivity.setupForVipBanner(this,R.id.vip_banner_main_page);
    }

    /**
     * Permission callback: on grant the FAB click is replayed; on denial nothing happens.
     */
    private void onRewardChecked(Boolean t) {
        if (t) {
            onClick(findViewById(R.id.FloatingView));
        }
    }

    /**
     * Refreshes only the FAB's resume or record look from the service duration, without changing
     * its visibility.
     */
    void updateFabState() {

        if (fab == null)
            return;

        boolean isResuming = false;
        try {
            isResuming = (((recordingService == null ? 0 : recordingService.getDuration()) == 1));
        } catch (RemoteException ignored) {
        }

        fab.setExtended(isResuming);

        fab.setText(isResuming ?
                R.string.notification_resume :
                R.string.shortcut_short);
        fab.setIconResource(isResuming ?
                R.drawable.action_next :
                R.drawable.ic_notification_circle);
    }

    public void confirmDeleteCategory() {
        final Category category = (Category) dataManager.getCategories().get(selectedCategory);

        // Built-in categories cannot be deleted, and the dialog is not shown for them.
        if (category.expanded) return;

        DialogBuilder dialog = DialogBuilder.createDestructiveText(
                this,
                getString(R.string.deleting_title),
                category.getName() + " " + getString(R.string.category_deleting_alert)
        );

        dialog.setNegativeButtonRes(android.R.string.cancel);
        dialog.setPositiveButton(
                R.string.delete,
                (dialog1, which) -> deleteCategoryConfirmed(category, dialog1, which)
        );

        dialog.show();
    }

    /**
     * Removes the category by index, resets the selection to 0, persists and rebuilds the drawer.
     * If the deleted name was the stored default, the default falls back to the records string.
     */
    private void deleteCategoryConfirmed(Category category, DialogInterface dialogInterface, int i) {
        final List categories = dataManager.getCategories();
        categories.remove(selectedCategory);

        selectedCategory = 0;
        preferences.saveCategories(dataManager.getCategories());
        refreshDrawer();
        if (category.getName().equals(preferences.getDefaultCategory())) {
            preferences.setDefaultCategory(getString(R.string.records));
        }
        // After refreshDrawer, drawerItems index 0 is the first category, which is now the
        // selected one.
        getSupportActionBar().setTitle(((DrawerItem) drawerItems.get(selectedCategory)).title);
        refreshRecordings();
    }

    /**
     * Sends the current name, color (parentId) and icon (sortOrder) to CategoryActivity; the
     * result returns as request 1004 with a "_source_name" extra.
     */
    public void openEditCategory() {
        Intent intent = new Intent(this, CategoryActivity.class);
        intent.setFlags(1140850688);
        Category category = (Category) dataManager.getCategories().get(selectedCategory);
        intent.putExtra("_source_name", category.getName());
        intent.putExtra("_source_color", category.getParentId());
        intent.putExtra("_source_icon", category.getSortOrder());
        startActivityForResult(intent, 1004);
    }

    public void expandAppBar() {
        appBar.setExpanded(true,true);
    }

    /**
     * Goes through the static showAdForPlacement into showInterstitialIfNeeded, with the event
     * name as the feature.
     */
    private void requestRateApp(String feature) {
        showAdForPlacement(this, feature);
    }

    /**
     * Detaches from the RecordManager singleton so it stops calling this activity back, and ends
     * the billing connection; both are null-checked because onCreate can return before setting
     * them.
     */
    @Override
    public void onDestroy() {
        if (dataManager != null)
            dataManager.removeListener(this);
        if (billingClient != null)
            billingClient.endConnection();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle handles the home button only on the list or on tablet landscape;
        // otherwise the item goes to the default handling.
        if ((state == 2 || isTabletLandscape)
                && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The exit event is recorded, then the key goes on to the default handling, which tracks
        // the back key so that its release reaches the back-press callback.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            StartActivity.onEventExit(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        Bundle outState = new Bundle();
        onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // On the list, the home button is enabled and the toggle icon is synced with the drawer's
        // open state after restore.
        if (state == 2) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
            drawerToggle.syncState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array still reloads when storage read permission is held; request code
        // 82 reloads only when its first permission was granted.
        if (grantResults.length == 0) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                refreshRecordings();
            }
        } else {
            switch (requestCode) {
                case 82: {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        refreshRecordings();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Applies the drawer lock again for the current state and shows the FAB on the list;
     * drawerLayout may be null when onCreate returned early.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode((state == 2 ? 0 : 1), drawerContainer);

        if (state == 2) updateFab();
    }

    /**
     * These three values are what onCreate reads back on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("_CATEGORY_KEY", selectedCategory);
        outState.putInt("_STATE_KEY", state);
        outState.putBoolean("_ACCESS_AUTH", accessAuthorized);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding runs through ResumingServiceManager.debounce, which was created with this
        // activity's lifecycle in onCreate.
        resumingServiceManager.debounce(this::bindRecordingService);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The subscription sheet appears only when every check passes: Play store build, shouldShowAds
     * false, feature probe succeeded, not isNbu, billing ready, not finishing, launch count
     * reached and shouldShowSubscriptionAd. It gets the shared billingClient and is kept for
     * onPurchasesUpdated.
     */
    private void maybeShowSubscriptionAd() {
        if ((Utils.store == Utils.StoreType.GOOGLE_PLAY)) { // only allow in GPlay
            if (!preferences.shouldShowAds() && subscriptionChecked) {
                if (!VoiceRecorder.isNbu) {
                    if (billingClient.isReady()) {
                        if (!isFinishing() && preferences.hasReachedLaunchCount()) {
                            if (preferences.shouldShowSubscriptionAd()) {
                                subscriptionDialog = new SubscriptionSheet();
                                subscriptionDialog.setBillingClient(billingClient);
                                subscriptionDialog.show(getSupportFragmentManager(), subscriptionDialog.getTag());
                                FirebaseAnalytics.getInstance(this)
                                        .logEvent("show_subscriptions_ad", null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests a consent update whose success may show the form; the canRequestAds check below
     * uses the stored consent state and does not wait for that update. Update failures are
     * ignored.
     */
    public void initConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);

        consentInformation.requestConsentInfoUpdate(this,
                params,
                () -> onConsentInfoUpdated(consentInformation),
                MainActivity::onConsentInfoFailed);

        // When stored consent already allows requests, ads start now; otherwise they start from
        // onConsentResult once the form is done.
        if (consentInformation.canRequestAds()) {
            initAds();
        }
    }

    private void onConsentInfoUpdated(ConsentInformation consentInformation) {
        requestConsent(consentInformation);
    }

    private static void onConsentInfoFailed(FormError formError) {
    }

    private void requestConsent(ConsentInformation consentInformation) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this,
                formError -> onConsentResult(consentInformation, formError));
    }

    /**
     * Ads start after the form only when consent now allows requests; a form error is otherwise
     * ignored.
     */
    private void onConsentResult(ConsentInformation consentInformation, FormError formError) {
        if (consentInformation.canRequestAds()) {
            initAds();
        }
    }

    private void initAds() {

        // getAndSet on the shared flag lets only the first caller through, although both
        // initConsent and the form callback can reach this point.
        if (VoiceRecorder.initialized.getAndSet(true)) return;

        VoiceRecorder.backgroundExecutor.runInBackground(this::initPangleAndAds);

    }

    private void initPangleAndAds() {

        // Consent statuses 1 and 3 give GDPR consent 1 in the PAG config; any other status gives
        // 0.
        int consentStatus = UserMessagingPlatform.getConsentInformation(this).getConsentStatus();

        // to be called before init
        int consent = (consentStatus == 3 || consentStatus == 1) ? 1 : 0;

        PAGConfig pagConfig = new PAGConfig.Builder()
                .appId("YOUR_PANGLE_APP_ID")
                .appIcon(R.mipmap.ic_launcher)
                .setGDPRConsent(consent)
                .setPackageName(getPackageName())
                .debugLog(false)
                .supportMultiProcess(true)
                .build();

        // PAG and Mobile Ads start independently; only the Mobile Ads callback goes on to
        // configure requests and load ads.
        PAGSdk.init(getApplicationContext(), pagConfig, new PagInitListener(this));

        MobileAds.initialize(getApplicationContext(), this::onAdsInitialized);
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
    }

    /**
     * Sets test device ids and muted audio, then loads ads, so the loads run with this
     * configuration.
     */
    private void onAdsInitialized(InitializationStatus initializationStatus) {
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTestDeviceIds(Arrays.asList(
                        "YOUR_TEST_DEVICE_ID_1",
                        "YOUR_TEST_DEVICE_ID_2"
                ))
                .build());
        MobileAds.setAppMuted(true);
        AdsManager.getInstance(this).loadAds();
    }

    /**
     * Binds the recording service if it is not bound yet.
     */
    public void bindRecordingService() {
        // Returns early while a bind is believed active; a failed bind leaves the flag set, so the
        // next call tries again.
        if (!needsServiceBind) return;
        needsServiceBind = !RecordServiceConnector.bind(this, serviceConnection);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder becomes the remote interface used throughout the activity.
            recordingService = RecordService2.RecordServiceStub.asInterface(binder);

            playerViewModel.setServiceConnected(true);

            // A launch with either recording action calls pause() unless the duration is 1, then
            // resets the action so it fires only once.
            if (getIntent().getAction() != null && (getIntent().getAction().equals("START_RECORDING") ||
                    getIntent().getAction().equals("com.samsung.android.support.REMOTE_ACTION"))) {
                try {
                    if (recordingService.getDuration() != 1)
                        recordingService.pause();
                } catch (RemoteException ignored2) { }
                getIntent().setAction(Intent.ACTION_MAIN);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the reference and sets the bind flag, so the next onStart or resumeRecording
            // binds again.
            playerViewModel.setServiceConnected(false);
            needsServiceBind = true;
            recordingService = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            RecordServiceConnector.bind(MainActivity.this, serviceConnection);
        }
    };

    public boolean isSelectionActive() {
        return actionMode != null;
    }

    /**
     * With more than one record and review allowed, fetches review info ahead of time; otherwise
     * preloads the interstitial. showInterstitialIfNeeded later uses whichever one is ready.
     */
    public void maybeShowRatingDialog() {

        // Ask for rating info
        if (dataManager.getRecords().size() > 1 &&
                InAppReviewManager.getInstance(this).canRequestReview(this)) {
            InAppReviewManager.getInstance(this).requestReviewInfo();
        } else {
            ratingManager.prepare();
        }
    }

    /**
     * Binds if needed but goes on only when a service is already connected; a null path or no
     * service makes it a no-op. With enough space the output path is set and the recorder screen
     * opens.
     */
    public void resumeRecording(String path) {

        if (path == null) return;

        bindRecordingService();
        if (recordingService == null) return;

        try {
            if (StorageMonitor.hasEnoughSpace(path)) {
                recordingService.setOutputPath(path);
                switchState(1);
            } else showSnackbar("Not enough disk space to resume recording");
        } catch (RemoteException e) {
            // Remote failures are rethrown as unchecked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * A ready in-app review wins. Otherwise, for a feature other than app_rate_edit with random
     * index 50 or more, or when RatingPrompt cannot prompt, the interstitial shows if ready, else
     * the subscription sheet is tried; in the remaining case a rating is prompted. Example:
     * app_rate_save with index 70 takes the interstitial path.
     */
    private void showInterstitialIfNeeded(String feature) {
        if (InAppReviewManager.getInstance(this).isReviewReady()) {
            InAppReviewManager.getInstance(this).launchReview(this);
        } else {
            boolean showFeedback = !feature.equals("app_rate_edit") && preferences.getRandomIndex() >= 50;
            RatingPrompt ratingPrompt = new RatingPrompt(this, feature);
            if (showFeedback || !ratingPrompt.canPromptRating()) {
                if (ratingManager.isReady()) ratingManager.show(this);
                else maybeShowSubscriptionAd();
            } else {
                ratingPrompt.promptRating();
            }
        }
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Counts starred records in dataManager.getRecords(), starts the mode if needed and shows the
     * count as title; zero starred closes the mode.
     */
    public void updateSelectionUi() {

        int selectedSize = 0;

        for (Object o : dataManager.getRecords()) {
            Record record = (Record) o;
            if (record.isStarred()) {
                selectedSize++;
            }
        }

        boolean hasSelection = selectedSize > 0;
        boolean selectionCountOne = (selectedSize == 1);
        // Rename shows only for exactly one selected record; move is hidden only when index 1 is
        // selected.
        boolean isInSubCategory = (selectedCategory > 1) || (selectedCategory == 0);

        if (hasSelection) {
            if (actionMode == null) {
                startSelectionMode();
            }
            actionMode.setTitle(selectedSize + "");
            actionMode.getMenu()
                    .findItem(R.id.rename).setVisible(selectionCountOne);
            actionMode.getMenu()
                    .findItem(R.id.action_move_item).setVisible(isInSubCategory);
        } else if (actionMode != null) {
            finishActionMode();
        }
    }

    /**
     * Elevation is 3 dp while tinted and 0 otherwise.
     */
    public void setStatusBarTint(boolean tint) {
        ViewCompat.setElevation(appBar, tint ? Utils.dpToPx(3.0F) : 0.0F);
    }

    /**
     * Shows the selection action mode on the toolbar.
     */
    private void startSelectionMode() {

        // A second call while the mode is active does nothing, so the callback is not attached
        // twice.
        if (actionMode != null) return;

        actionMode = toolbar.startActionMode(actionModeCallback);

        setStatusBarTint(true);
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

            // Inflates the edit menu, colours the status bar with the selection attribute on API
            // 23 and above, and tints every menu icon with colorOnBackground.
            actionMode.getMenuInflater().inflate(
                    R.menu.edit,
                    menu
            );

            int accentColor = ContextCompat.getColor(MainActivity.this,
                    Utils.getThemeResourceId(MainActivity.this, R.attr.recordingItemSelection));
            int defaultIconTint = ContextCompat.getColor(MainActivity.this,
                    Utils.getThemeResourceId(MainActivity.this, R.attr.colorOnBackground));

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                getWindow().setStatusBarColor(accentColor);

            for (int i = 0; i < menu.size(); i++) {
                Drawable drawable = menu.getItem(i).getIcon();
                if (drawable != null) {
                    Drawable wrapped = DrawableCompat.wrap(drawable);
                    DrawableCompat.setTint(wrapped, defaultIconTint);
                    menu.getItem(i).setIcon(wrapped);
                }
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Share, favourite, rename and delete stay in the bar; move and select-all go to the
            // overflow.
            menu.findItem(R.id.share).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.add_favourite).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.rename).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.delete).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.action_move_item).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER);
            menu.findItem(R.id.selectAll).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

            // The starred records are gathered again on every click.
            List records = new ArrayList<>();

            for (Object o : dataManager.getRecords()) {
                Record record = (Record) o;
                if (record.isStarred()) {
                    records.add(record);
                }
            }

            switch (menuItem.getItemId()) {

                case R.id.delete: {

                    recordsFragment.showDeleteDialog(records);
                    break;
                }

                case R.id.rename: {

                    // With several starred records, the last one in list order becomes the rename
                    // target.
                    for (Object record : records) {
                        recordsFragment.selectedRecord = (Record) record;
                    }

                    recordsFragment.showRenameDialog();

                    return true;
                }

                case R.id.selectAll: {

                    // Stars every record in the fragment's list, then recounts through
                    // updateSelectionUi; the mode stays open.
                    for (Object o : recordsFragment.records) {
                        Record item = (Record) o;
                        item.setStarred(true);
                    }

                    recordsFragment.refreshAdapter();
                    updateSelectionUi();
                    return true;
                }
                case R.id.action_move_item: {

                    // Move: the starred set is copied into selectedRecords for moveToCategory to
                    // use once a category is picked.
                    selectedRecords.clear();
                    for (Object o : dataManager.getRecords()) {
                        Record record = (Record) o;
                        if (record.isStarred()) {
                            selectedRecords.add(record);
                        }
                    }

                    int size = selectedRecords.size();
                    if (size >= 0) {

                        final List moveCategories = new ArrayList<>();
                        final Category selectedCategory = (Category) dataManager.getCategories().get(MainActivity.this.selectedCategory);
                        String currentCategory = selectedCategory.getName();

                        // User categories from index 2 on are listed, except the one with the
                        // current category's name.
                        for (int i = 2; i < dataManager.getCategories().size(); i++) {

                            Category category = (Category) dataManager.getCategories().get(i);

                            if (currentCategory.equals(category.getName()))
                                continue;

                            moveCategories.add(new DrawerItem(
                                    category.getName(),
                                    Utils.getCategoryIconRes(category, MainActivity.this),
                                    category.getId()));
                        }

                        DialogBuilder dialog = DialogBuilder.createWithText(
                                MainActivity.this,
                                null,
                                null);

                        dialog.showItemList(moveCategories, which ->
                                moveToCategory(dialog, moveCategories, which));

                        dialog.setNegativeButtonText(getString(android.R.string.cancel));
                        dialog.show();

                        // Returns before the finishActionMode below, so the selection stays open
                        // while the dialog shows; moveToCategory closes it.
                        return true;
                    }
                    break;
                }

                case R.id.share: {
                    shareRecords(records);
                    break;
                }

                case R.id.add_favourite: {
                    toggleFavourites(records);
                    break;
                }
            }

            // Delete, share and favourite reach this point, closing the mode once their action has
            // started.
            finishActionMode();
            return false;
        }

        // Writes the chosen title to each record in the copy through setRecordName by path,
        // reports the count, then closes selection and reloads. Example: 3 records moved to Work
        // shows "Moved 3 items to Work".
        private void moveToCategory(DialogBuilder dialog, List categoryItems, int position) {

            /*
             * Process move categories action.
             */

            // item selected, dismiss dialog
            dialog
                    .buildDialog()
                    .dismiss();

            // process the request
            String selectedValue = ((DrawerItem) categoryItems.get(position)).title;
            int i = 0;
            for (Object o2 : selectedRecords) {
                Record selected = (Record) o2;
                dataManager.setRecordName(selected.getPath(), selectedValue);
                i++;
            }

            showSnackbar(String.format(
                    "Moved %s items to %s",
                    i,
                    selectedValue
            ));

            finishActionMode();
            refreshRecordings();
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {

            // Cleared first so isSelectionActive and later updateSelectionUi calls see the mode as
            // gone.
            MainActivity.this.actionMode = null;

            getWindow().setStatusBarColor(ContextCompat.getColor(MainActivity.this,
                    Utils.getThemeResourceId(MainActivity.this, android.R.attr.statusBarColor)));
            setStatusBarTint(false);

            // Unstars and deselects every record, and refreshes the adapter only when something
            // was starred; an uninitialised fragment is left alone.
            if (recordsFragment != null && !recordsFragment.isUninitialized()) {
                boolean starRecords = false;
                for (Object o : dataManager.getRecords()) {
                    Record record = (Record) o;
                    if (record.isStarred()) {
                        starRecords = true;
                        record.setStarred(false);
                        record.setSelected(false);
                    }
                }

                if (starRecords)
                    recordsFragment.refreshAdapter();
            }
        }
    };

    /**
     * Each reload closes the selection, takes the records of the selected category, rebuilds the
     * drawer and hands the records to the list fragment.
     */
    @Override
    public void onRecordsChanged() {

        /*
         * Data has been refreshed.
         */

        if (actionMode != null) {
            finishActionMode();
        }

        List records = new ArrayList<>();

        // With no categories the fragment gets an empty list; otherwise an out-of-range index is
        // reset to 0 first.
        if (dataManager.getCategories().size() > 0) {
            if (selectedCategory >= dataManager.getCategories().size())
                selectedCategory = 0;
            records = dataManager.getRecordsByCategory(selectedCategory);
        }

        refreshDrawer();

        recordsFragment.setRecords(records);
    }

    private void refreshDrawer() {
        buildDrawerItems();
        drawerAdapter.setItems(drawerItems);
    }

    /**
     * Does the same rebuild as refreshDrawer.
     */
    public void updateDrawer() {
        buildDrawerItems();
        drawerAdapter.setItems(drawerItems);
    }

    @Override
    public void onDrawerItemClick(int position) {

        // Adapter positions are one ahead of category indexes: position 0 is ignored and category
        // i is reached at position i + 1.
        int height = 1;

        // categories is the adapter position of Recently deleted, the first fixed entry after the
        // category list.
        final int categories = buildCategoryItems().size() + height;

        // the upgrade item is only listed without full access
        final int upgradeOffset = (!preferences.hasFullAccess() && !Utils.isSamsungOrNoPlayStore(this)) ? 1 : 0;
        // 1 XOR 1 is 0, so syncOffset never shifts any position.
        final int syncOffset = 1 ^ 1;

        boolean sdkOk = android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.M;

        final boolean canSchedule = false;

        int orig = categories + 3;

        // Example: 4 categories without full access gives categories 5, so Recently deleted is 5,
        // New category 6, Settings 7, Upgrade 8, Import 9, Wi-Fi 10 and, on API 23 and above, 11
        // opens AboutActivity.
        if (position == categories) {
            startActivityForResult(new Intent(this, RecentlyDeletedActivity.class), 1009);
            drawerLayout.closeDrawer(drawerContainer);
        } else if (position == categories + 1) {
            Intent intent = new Intent(this, CategoryActivity.class);
            intent.setFlags(1140850688);
            startActivityForResult(intent, 1003);
            drawerLayout.closeDrawer(drawerContainer);
        } else if (position == categories + 2) {
            startActivityForResult(new Intent(getApplicationContext(), SettingsActivity.class), 1006);
            drawerLayout.closeDrawer(drawerContainer);
        } else if (position == orig && canSchedule) {
            final boolean isPremium = preferences.hasFullAccess();

            Intent navigationIntent = new Intent(getApplicationContext(),
                    isPremium ? SchedulesActivity.class : SubscriptionsActivity.class);

            if (isPremium)
                navigationIntent.setFlags(65536);

            startActivity(navigationIntent);
            drawerLayout.closeDrawer(drawerContainer);
        } else if (position == orig + syncOffset && !preferences.hasFullAccess()
                && !Utils.isSamsungOrNoPlayStore(this)) {
            startActivity(new Intent(getApplicationContext(), SubscriptionsActivity.class));
            drawerLayout.closeDrawer(drawerContainer);
        } else if (position == orig + upgradeOffset + syncOffset) {
            launchFileImport();
            drawerLayout.closeDrawer(drawerContainer);
        } else if (position == categories + 4 + upgradeOffset + syncOffset) {
            drawerLayout.closeDrawer(drawerContainer);
            WifiShareSheet dialog = new WifiShareSheet();
            dialog.show(getSupportFragmentManager(), dialog.getTag());
        }
        else if (sdkOk && position == categories + 5 + upgradeOffset + syncOffset) {
            startActivity(new Intent(getApplicationContext(), com.dorderix.supads.activity.AboutActivity.class));
        } else if (sdkOk && position == categories + 6 + upgradeOffset + syncOffset) {
            // help item: nothing to do
        } else if (position != 0) {
            // Any other non-zero position selects category position - 1; for example position 3
            // selects index 2.
            this.selectedCategory = position - height;
            if (selectedCategory < 0) selectedCategory = 0;

            saveSelectedCategory();
            drawerLayout.closeDrawer(drawerContainer);
            getSupportActionBar().setTitle(((DrawerItem) buildCategoryItems().get(selectedCategory)).title);

            finishActionMode();
            updateFab();
            onRecordsChanged();
        }
    }

    /**
     * Asks for openable audio files with multiple selection allowed; the result arrives as request
     * 1001, and when no picker can handle it a snackbar says so.
     */
    private void launchFileImport() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        intent.putExtra("android.content.extra.SHOW_FILESIZE", true);
        intent.putExtra("android.content.extra.FANCY", true);
        intent.setType("audio/*");

        String title = "Select files to import";
        Intent selector = Intent.createChooser(intent, title);
        try {

            startActivityForResult(
                    selector,
                    1001);

        } catch (ActivityNotFoundException e) {
            showSnackbar("No suitable File Manager was found.");
        }
    }

    /**
     * Static entry point that forwards to the activity's showInterstitialIfNeeded.
     */
    public static void showAdForPlacement(MainActivity activity, String featureName) {
        activity.showInterstitialIfNeeded(featureName);
    }
}
