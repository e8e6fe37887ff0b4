package com.pridedex.voicerecorder.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.model.LatLng;
import com.pridedex.voicerecorder.AppProcess;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.StartApp;
import com.pridedex.voicerecorder.model.Location;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.dialogs.WifiShareSheet;
import app.license.AppPreferences;
import app.license.RecordDatabase;
import app.license.RecordManager;

/** Import, Wi-Fi transfer, the map and the storage migration, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TransferScreensTest {
    private final Application app = AppProcess.application();

    @After
    public void tearDown() {
        StartApp.removeRecordings(Utils.getRecordingsFolder(app, true));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drawerItem(MainActivity activity, int title) {
        activity.drawerLayout.openDrawer(androidx.core.view.GravityCompat.START, false);
        RecyclerView drawer = activity.findViewById(R.id.drawer_list);
        drawer.scrollToPosition(drawer.getAdapter().getItemCount() - 1);
        idle();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView text = drawer.getChildAt(i).findViewById(R.id.text);
            if (text != null && text.getText().toString().equals(activity.getString(title))) {
                drawer.getChildAt(i).findViewById(R.id.container).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + activity.getString(title));
    }

    private Record record(String path) {
        return RecordDatabase.getInstance(app).getRecordByPath(path);
    }

    @Test
    public void importedFilesBecomeRecordsWithTheirDurations() throws Exception {
        StartApp.addRecordings(app);
        MainActivity activity = StartApp.launch();
        File picked = new File(app.getCacheDir(), "picked");
        picked.mkdirs();
        List<Uri> uris = new ArrayList<>();
        File folder = Utils.getRecordingsFolder(app, true);
        // A name that leaves the folder and one that is there already are skipped.
        for (String name : new String[]{"lecture.m4a", "call.mp3", "escape.m4a", "memo.m4a"}) {
            File file = new File(picked, name);
            Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
            uris.add(name.startsWith("escape") ? Uri.parse(Uri.fromFile(picked) + "/..%2Fescape.m4a") : Uri.fromFile(file));
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new File(folder, name).getPath()),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(name.length() * 1000));
        }

        drawerItem(activity, R.string.import_recordings);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent().setData(uris.get(0));
        ClipData clip = ClipData.newRawUri("", uris.get(0));
        for (Uri uri : uris.subList(1, uris.size())) clip.addItem(new ClipData.Item(uri));
        result.setClipData(clip);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        idle();
        AppProcess.await(() -> activity.getSupportFragmentManager().findFragmentByTag("import_dialog") == null);
        StartApp.settle(activity);

        assertEquals("Import completed to the Recordings category", ShadowToast.getTextOfLatestToast());
        assertEquals(11000, record(new File(folder, "lecture.m4a").getPath()).getDuration());
        assertEquals(8000, record(new File(folder, "call.mp3").getPath()).getDuration());
        assertFalse(new File(folder.getParentFile(), "escape.m4a").exists());
        assertEquals(5, RecordManager.getInstance(app).getRecords().size());
    }

    @Test
    public void theWifiSheetServesTheRecordingsBehindItsPinUntilItCloses() throws Exception {
        StartApp.addRecordings(app);
        MainActivity activity = StartApp.launch();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        drawerItem(activity, R.string.wifi_transfer);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals("You are not currently connected to any networks. Make sure that your wifi is connected.",
                ((TextView) shown.get(shown.size() - 2).findViewById(android.R.id.message)).getText().toString());
        assertNull(sheet(activity));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        drawerItem(activity, R.string.wifi_transfer);
        View view = sheet(activity).getView();
        assertTrue(((TextView) view.findViewById(R.id.url_location)).getText().toString().endsWith(":8800"));
        String pin = ((TextView) view.findViewById(R.id.pin)).getText().toString();

        String wrong = pin.equals("0000") ? "1111" : "0000";
        assertEquals(403, get("/?pin=" + wrong).getResponseCode());
        String list = read(get("/?pin=" + pin));
        assertTrue(list.contains("meeting.m4a") && list.contains("memo.m4a"));
        File memo = new File(Utils.getRecordingsFolder(app, true), "memo.m4a");
        HttpURLConnection download = get("/download?pin=" + pin + "&file=memo.m4a");
        try (InputStream in = download.getInputStream()) {
            assertArrayEquals(Files.readAllBytes(memo.toPath()), in.readAllBytes());
        }

        view.findViewById(R.id.connection_button).performClick();
        idle();
        AppProcess.await(() -> {
            try {
                get("/").getResponseCode();
                return false;
            } catch (java.io.IOException closed) {
                return true;
            }
        });
    }

    @Test
    public void aBrowserThatDisconnectsJustBeforeTheAppGoesToTheBackgroundClosesTheSheet() throws Exception {
        StartApp.addRecordings(app);
        MainActivity activity = StartApp.launch();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        drawerItem(activity, R.string.wifi_transfer);
        String pin = ((TextView) sheet(activity).getView().findViewById(R.id.pin)).getText().toString();
        assertEquals(200, get("/shutdown?pin=" + pin).getResponseCode());
        AppProcess.await(() -> !shadowOf(Looper.getMainLooper()).isIdle());

        // Home is pressed within the half second before the sheet closes.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(activity);
        host.callActivityOnStop(activity);
        host.callActivityOnSaveInstanceState(activity, new Bundle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(sheet(activity));
        assertEquals("Remotely disconnected", ShadowToast.getTextOfLatestToast());
    }

    private static Fragment sheet(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof WifiShareSheet) return fragment;
        return null;
    }

    private static HttpURLConnection get(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:8800" + path).openConnection();
    }

    private static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theMapShowsTheLocatedRecordingsAndPlaysTheChosenOne() throws Exception {
        StartApp.addRecordings(app);
        String meeting = new File(Utils.getRecordingsFolder(app, true), "meeting.m4a").getPath();
        RecordDatabase.getInstance(app).setLocation(meeting, new Location("Vienna", 48.2, 16.37));
        MainActivity activity = StartApp.launch();

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.getChildAt(1).findViewById(R.id.vertical_menu).performClick();
        idle();
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.locationNameHolder);
        sheet.performClick();
        idle();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(new LatLng(48.2, 16.37), open.getParcelableExtra("_position"));

        MapActivity map = Robolectric.buildActivity(MapActivity.class, open).setup().get();
        List<MapActivity.RecordClusterItem> items = map.recordItems();
        assertEquals(1, items.size());
        assertEquals("meeting.m4a", items.get(0).getTitle());
        assertEquals(new LatLng(48.2, 16.37), items.get(0).getPosition());
        map.showDetails(items.get(0));
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.play_button).performClick();
        assertTrue(map.isFinishing());
        assertEquals(meeting, shadowOf(map).getResultIntent().getStringExtra("_path"));

        shadowOf(activity).receiveResult(open, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        idle();
        assertEquals(4, activity.state);
    }

    @Test
    public void onlyRecordingsThatShareASpotAreFannedOutOnTheMap() throws Exception {
        StartApp.addRecordings(app);
        File folder = Utils.getRecordingsFolder(app, true);
        RecordDatabase database = RecordDatabase.getInstance(app);
        database.setLocation(new File(folder, "meeting.m4a").getPath(), new Location("Vienna", 48.2, 16.37));
        database.setLocation(new File(folder, "interview.m4a").getPath(), new Location("Graz", 47.07, 15.44));
        database.setLocation(new File(folder, "memo.m4a").getPath(), new Location("Graz", 47.07, 15.44));
        StartApp.launch();

        Intent open = new Intent(app, MapActivity.class).putExtra("_position", new LatLng(48.2, 16.37));
        List<MapActivity.RecordClusterItem> items =
                Robolectric.buildActivity(MapActivity.class, open).setup().get().recordItems();
        assertEquals(3, items.size());
        assertEquals("meeting.m4a", items.get(0).getTitle());
        assertEquals(new LatLng(48.2, 16.37), items.get(0).getPosition());
        // The two Graz recordings stand 8 m north and south of it.
        assertFalse(items.get(1).getPosition().equals(items.get(2).getPosition()));
        assertEquals(47.07, items.get(1).getPosition().latitude, 0.0001);
        assertEquals(47.07, items.get(2).getPosition().latitude, 0.0001);
    }

    @Test
    public void aDueMigrationMovesTheRecordingsIntoTheAppsFolder() throws Exception {
        AppProcess.reset();
        app.getSharedPreferences("VOICE_RECORDER_PREFERENCE", 0).edit().putBoolean("FIRST_LAUNCH", false).commit();
        File old = new File(Environment.getExternalStorageDirectory(), "VoiceRecorder/old.m4a");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[]{1, 2, 3});
        RecordDatabase.getInstance(app).insertRecording(old, 1000, old.getName(), null, new ArrayList<>(),
                "uuid-old", false, null, 0);

        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        AppProcess.start();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).create().get();
        Intent migrate = shadowOf(main).getNextStartedActivity();
        assertEquals(MigrationActivity.class.getName(), migrate.getComponent().getClassName());

        MigrationActivity migration = Robolectric.buildActivity(MigrationActivity.class, migrate).setup().get();
        migration.findViewById(R.id.migrate_button).performClick();
        String[] asked = shadowOf(migration).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        migration.onRequestPermissionsResult(101, asked, new int[]{0, 0});
        AppProcess.await(migration::isFinishing);

        File moved = new File(Utils.getRecordingsDir(app), "old.m4a");
        assertTrue(moved.exists());
        assertFalse(old.exists());
        assertEquals("uuid-old", record(moved.getPath()).getFolder());
        assertFalse(new AppPreferences(app).needsMigration());
        assertEquals(MainActivity.class.getName(), shadowOf(migration).getNextStartedActivity().getComponent().getClassName());
    }
}
