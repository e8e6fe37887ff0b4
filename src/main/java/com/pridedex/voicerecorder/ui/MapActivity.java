/*
 * Shows the recordings that carry a location as clustered markers on a Google map, and returns the
 * one whose details sheet asks for it. onCreate reads an optional "_position" extra and the
 * records from RecordManager. onMapReady then styles the map for the current theme. With a
 * position, it centers there, sets up the ClusterManager with its renderer and click listener, and
 * adds the markers; without one, it only zooms out. Recordings at identical coordinates are fanned
 * out in a small circle so each marker stays clickable. A marker click opens a MapDetailsSheet,
 * and finishWithRecord ends the activity with the recording's path and folder.
 */
package com.pridedex.voicerecorder.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.license.RecordManager;

import app.dialogs.MapDetailsSheet;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {


    private GoogleMap map;
    private LatLng position;
    /**
     * Raw list of Record loaded in onCreate and read when the marker items are built.
     */
    private List records;
    /**
     * Created only in onMapReady when a position was given; stays null otherwise.
     */
    private ClusterManager clusterManager;

    /**
     * The sheet last shown, kept so a later click can tell whether it is still open.
     */
    private MapDetailsSheet infoFragment;
    private String defaultTitle = "Unknown";

    /**
     * Wraps a Record for clustering; the position is passed separately so spreadItems can move a
     * marker without touching the record's own location.
     */
    public class RecordClusterItem implements ClusterItem {
        private final LatLng position;
        private final Record record;

        public RecordClusterItem(double lat, double lng, Record record) {
            this.position = new LatLng(lat, lng);
            this.record = record;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {
            return this.record.getFileName();
        }

        @Override
        public String getSnippet() {
            return record.getDateTimeText();
        }

        @Override
        public Float getZIndex() {
            return null;
        }
    }

    public class MarkerRenderer extends DefaultClusterRenderer {

        public MarkerRenderer(final Context context, final GoogleMap googleMap, final ClusterManager clusterManager) {
            super(context, googleMap, clusterManager);
        }

        @Override
        public int getColor(int numberOfItems) {
            // Every cluster circle uses the theme's accent color whatever its item count.
            return ContextCompat.getColor(MapActivity.this, Utils.getThemeResourceId(MapActivity.this, R.attr.colorAccent));
        }

        @Override
        protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions options) {
            // Only RecordClusterItem objects are added to the cluster manager, so this cast holds.
            RecordClusterItem recordClusterItem = (RecordClusterItem) item;
            buildMarkerOptions(recordClusterItem, options);
        }

        /**
         * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap, which
         * BitmapDescriptorFactory can turn into a marker icon.
         */
        public Bitmap drawableToBitmap(Context context, int drawableId) {
            Drawable drawable = ContextCompat.getDrawable(context, drawableId);
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        }

        protected void buildMarkerOptions(RecordClusterItem item, MarkerOptions markerOptions) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(MapActivity.this, R.drawable.ic_map_marker)));
            markerOptions.title(item.getTitle());
        }
    }

    /**
     * Destination point on a sphere of the Earth's radius in metres: start at the item and travel
     * distance metres along bearing theta radians, clockwise from north. With theta 0 and 12 m,
     * the longitude stays and the latitude rises by 12 / 6378100 ≈ 1.88e-6 rad, about 0.000108
     * degrees.
     */
    private LatLng offsetPosition(RecordClusterItem clusterItem, double theta, double distance) {
        double radius = 6.3781E6;

        // Degrees to radians for the trigonometry; the return converts the result back to degrees.
        double alpha = (clusterItem.getPosition().latitude * Math.PI) / 180;
        double beta = (clusterItem.getPosition().longitude * Math.PI) / 180;
        double latOffset = Math.asin(Math.sin(alpha) * Math.cos(distance / radius) + Math.cos(alpha) * Math.sin(distance / radius) * Math.cos(theta));
        double longOffset = beta + Math.atan2(Math.sin(theta) * Math.sin(distance / radius) * Math.cos(alpha), Math.cos(distance / radius) - Math.sin(alpha) * Math.sin(latOffset));

        return new LatLng((180 * latOffset) / Math.PI, (180 * longOffset) / Math.PI);
    }

    /**
     * Places the items of one shared spot evenly on a circle around it, and returns a lone item as
     * is. For three items the radius is 3 * 8 / 2 = 12 m and theta is 2π/3, so they land at
     * bearings 0, 120 and 240 degrees, 12 m from the spot.
     */
    private List spreadItems(List items) {
        if (items.size() == 1) {
            return items;
        } else {
            List resultList = new ArrayList();

            double perimeter = items.size() * 8.0;
            double radius = perimeter / 2.0;
            double theta = (2 * Math.PI) / items.size();

            for (int i = 0; i < items.size(); ++i) {
                RecordClusterItem clusterItem = (RecordClusterItem) items.get(i);
                LatLng latLng = offsetPosition(clusterItem, theta * i, radius);
                // The new item keeps the record but carries the shifted position.
                resultList.add(new RecordClusterItem(latLng.latitude, latLng.longitude, clusterItem.record));
            }

            return resultList;
        }
    }

    /**
     * The markers' items: the recordings with a place, fanned out where they share a spot.
     */
    List recordItems() {
        List list = new ArrayList();

        // Only records whose hasLocation is true get an item; the rest are left off the map.
        for (Record record : (List<Record>) this.records) {
            if (record.hasLocation()) {
                list.add(new RecordClusterItem(record.location.latitude, record.location.longitude, record));
            }
        }

        // Only the items at one spot are fanned out together.
        Map<LatLng, List> spots = new LinkedHashMap<>();
        // LatLng compares latitude and longitude by value, so only exactly equal coordinates share
        // a group; the LinkedHashMap keeps spots in first-seen order.
        for (Object item : list) spots.computeIfAbsent(((RecordClusterItem) item).getPosition(), spot -> new ArrayList()).add(item);
        List spread = new ArrayList();
        for (List items : spots.values()) spread.addAll(spreadItems(items));
        return spread;
    }

    private void addRecordMarkers() {
        for (RecordClusterItem clusterItem : (List<RecordClusterItem>) recordItems()) {
            clusterManager.addItem(clusterItem);
        }
    }

    /**
     * A marker's click: the details sheet of its recording, whose play button returns it.
     */
    boolean showDetails(RecordClusterItem clusterItem) {
        // While the sheet is shown, further marker clicks open nothing new.
        if (infoFragment != null && infoFragment.isAdded()) {
            return false;
        }

        infoFragment = new MapDetailsSheet();
        infoFragment.setRecord(clusterItem.record);
        infoFragment.show(getSupportFragmentManager(), infoFragment.getTag());

        // Returning false leaves the click unconsumed, so the map's default marker handling still
        // runs.
        return false;
    }

    public void finishWithRecord(Record record) {
        Intent resultIntent = new Intent();
        // The recording's path goes out as "_path" and its getFolder value as "_uuid".
        resultIntent.putExtra("_path", record.getPath());
        resultIntent.putExtra("_uuid", record.getFolder());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.applyMapTheme(this);
        setContentView(R.layout.activity_map);

        // Setup the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("");

        // The position is optional; without it the map opens zoomed out and shows no markers.
        if (getIntent().getExtras() != null) {
            position = getIntent().getExtras().getParcelable("_position");
        }

        ((SupportMapFragment) this.getSupportFragmentManager()
                .findFragmentById(R.id.map))
                .getMapAsync(this);

        records = RecordManager.getInstance(this.getApplicationContext()).getRecords();
        // Default result for leaving without choosing a recording.
        setResult(RESULT_CANCELED);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }

        // Only the up button is consumed here; other items go to the superclass.
        return true;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;

        if (Utils.isDarkTheme(this)) {
            this.map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.dark_map_style));
        } else {
            this.map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
        }

        // The cluster manager, renderer and listeners exist only on this branch, so markers appear
        // only when a position was given.
        if (position != null) {
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));

            clusterManager = new ClusterManager(this, this.map);
            clusterManager.setRenderer(new MarkerRenderer(this, this.map, this.clusterManager));
            clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<RecordClusterItem>() {

                @Override
                public boolean onClusterItemClick(RecordClusterItem clusterItem) {
                    return showDetails(clusterItem);
                }
            });

            // The map forwards camera-idle events to the ClusterManager so clusters follow the
            // zoom, and forwards marker clicks so the item click listener above fires.
            this.map.setOnCameraIdleListener(this.clusterManager);
            this.map.setOnMarkerClickListener(this.clusterManager);
            this.addRecordMarkers();
        } else {
            this.map.moveCamera(CameraUpdateFactory.zoomTo(1));
        }
    }
}
