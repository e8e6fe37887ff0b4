/*
 * Runs in the background to fill in street addresses for recordings that carry coordinates.
 * enqueueLocationUpdate schedules one run under a unique name, to start once a network is
 * connected. doWork takes the database's unlocated recordings, resolves each one's coordinates to
 * a text address and stores that address with the same coordinates. If any lookup throws, the run
 * asks WorkManager to retry with exponential backoff.
 */
package com.pridedex.voicerecorder.ui.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.maps.model.LatLng;
import com.pridedex.voicerecorder.model.Location;
import com.pridedex.voicerecorder.model.Record;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.license.RecordDatabase;
import util.AddressUtils;

public class LocationDecodeWorker extends Worker {

    public LocationDecodeWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    private String resolveAddress(Location location) throws IOException {
        LatLng latLng = new LatLng(location.latitude, location.longitude);

        List<Address> addresses;

        // use the platform geocoder when it is available
        if (Geocoder.isPresent()) {
            // Asks for at most one result, and only the first is used.
            addresses = new Geocoder(getApplicationContext(), Locale.getDefault()).getFromLocation(latLng.latitude, latLng.longitude, 1);
        } else {
            // otherwise fall back to the app's own lookup
            addresses = AddressUtils.queryAddresses(latLng.latitude, latLng.longitude, 1);
        }

        // An empty result list throws here; doWork catches the exception and counts the record as
        // failed.
        String address = AddressUtils.formatAddress(addresses.get(0));

        // A null formatted address is stored as an empty string.
        return address != null ? address : "";
    }

    public static void enqueueLocationUpdate(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(LocationDecodeWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(1, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build();

        WorkManager workManager = WorkManager.getInstance(context);
        // REPLACE cancels any pending or running work with this name, so only the latest request
        // stays queued.
        workManager.beginUniqueWork("update-locations", ExistingWorkPolicy.REPLACE, work).enqueue();
    }

    @Override
    public Result doWork() {
        RecordDatabase db = RecordDatabase.getInstance(getApplicationContext());
        boolean success = true;

        List<Record> records = db.listUnlocatedRecordings();
        for (Record record : records) {
            // Records without coordinates are skipped and do not affect the result.
            if (record.hasLocation()) {
                Location location = record.location;

                try {
                    String address = resolveAddress(location);
                    Location newLocation = new Location(address, location.latitude, location.longitude);
                    db.setLocation(record.getPath(), newLocation);
                } catch (Exception e) {
                    // One failure does not stop the loop: the remaining records are still
                    // processed, and the whole run is then retried.
                    success = false;
                }
            }
        }

        return success ? Result.success() : Result.retry();
    }
}
