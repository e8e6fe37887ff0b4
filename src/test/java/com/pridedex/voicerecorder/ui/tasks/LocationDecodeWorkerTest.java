package com.pridedex.voicerecorder.ui.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.pridedex.voicerecorder.AppProcess;
import com.pridedex.voicerecorder.StartApp;
import com.pridedex.voicerecorder.TestWork;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.services.RecordService;
import com.pridedex.voicerecorder.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.license.RecordDatabase;
import app.util2.RecordServiceConnector;
import app.voicerecorder.ipc.RecordService2;

/**
 * A take recorded with "include location" on gets the device's last position, and the worker
 * that this saving schedules names its place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationDecodeWorkerTest.FedGeocoder.class)
public class LocationDecodeWorkerTest {

    /** The host's Geocoder with the places a test feeds it (ShadowGeocoder's are per instance). */
    @Implements(Geocoder.class)
    public static class FedGeocoder {
        static List<Address> places = Collections.emptyList();
        static double[] asked;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            asked = new double[]{latitude, longitude};
            return places;
        }
    }

    @After
    public void tearDown() {
        StartApp.removeRecordings(Utils.getRecordingsFolder(AppProcess.application(), true));
    }

    @Test
    public void theWorkerNamesThePlaceOfANewRecording() throws Exception {
        Application app = AppProcess.start();
        TestWork.init(app);
        app.getSharedPreferences("VOICE_RECORDER_PREFERENCE", 0).edit().putBoolean("INCLUDE_LOCATION", true)
                .putString("FORMAT_PREFERENCE", "5").putString("BIT_RATE_PREFERENCE", "8000").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.87);
        fix.setLongitude(151.21);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Sydney NSW, Australia");
        FedGeocoder.places = Collections.singletonList(address);

        RecordService service = Robolectric.buildService(RecordService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecordService.class),
                service.onBind(null));
        RecordServiceConnector.bind(app, null);
        shadowOf(Looper.getMainLooper()).idle();
        RecordService2 recorder = RecordServiceConnector.recordService;
        recorder.pause();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        recorder.stop();
        shadowOf(Looper.getMainLooper()).idle();

        RecordDatabase database = RecordDatabase.getInstance(app);
        String path = ((Record) database.listUnlocatedRecordings().get(0)).getPath();
        UUID work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("update-locations").get().get(0).getId();
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work);
        assertEquals(WorkInfo.State.SUCCEEDED, TestWork.run(app, "update-locations"));

        assertArrayEquals(new double[]{-33.87, 151.21}, FedGeocoder.asked, 1e-9);
        Record record = database.getRecordByPath(path);
        assertEquals("Sydney NSW, Australia", record.getLocationName());
        assertEquals(-33.87, record.location.latitude, 1e-9);
        assertEquals(151.21, record.location.longitude, 1e-9);
    }
}
