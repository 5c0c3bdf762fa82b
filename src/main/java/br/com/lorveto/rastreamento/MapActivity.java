/*
 * Shows one vehicle's route for a chosen day on an osmdroid map, with its maximum speed, distance
 * and duration. onCreate reads the start point, vehicle and identifier from the intent extras,
 * picks the tile source from the saved "MAP" preference, builds a red polyline and starts loader
 * 100 for today's date. The loader hands back a JSON string; onLoadFinished parses it, replaces
 * the polyline's points, zooms to fit them and fills in the status and statistic views. Choosing a
 * date restarts the same loader, and the calendar field keeps the date that the status text
 * prints.
 */
package br.com.lorveto.rastreamento;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class MapActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<String>, DatePickerDialog.OnDateSetListener {

    private static final String TAG = "TRACKER-" + MapActivity.class.getSimpleName();
    private MapView mapView;
    private TextView statusView,
            distanceView,
            durationView,
            speedView;
    private SharedPreferences settings;
    private Polyline routeOverlay;
    private Toolbar toolbar;
    private String vehicleId,
            mapType,
            identifier;
    private Calendar calendar;
    private Locale locale;
    private DatePickerDialog datePicker;

    /**
     * Splits a count of seconds into hours and minutes and drops any leftover seconds. For 3725,
     * seconds is 5, minutes becomes 62 % 60 = 2 and hours becomes (62 - 2) / 60 = 1, giving
     * "01:02"; for 125 there are no hours, so the result is "00:02". It needs the locale field,
     * which onCreate sets before the loader starts.
     */
    private String formatDuration(int totalSeconds) {
        int seconds = totalSeconds % 60, minutes;
        totalSeconds = (totalSeconds - seconds) / 60;
        minutes = totalSeconds % 60;

        totalSeconds = (totalSeconds - minutes) / 60;

        if (totalSeconds > 0) {
            return String.format(locale, "%1$02d:%2$02d", totalSeconds, minutes);
        } else {
            return String.format(locale, "00:%1$02d", minutes);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The activity is finished before the superclass handles the up navigation.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<String> loader, String json) {
        int id = loader.getId();
        Log.d(TAG, "onLoadFinished " + id);
        // Only loader 100 is handled here, since it is the only loader this activity starts.
        if (id == 100) {
            if (json != null) {
                JSONArray jArr;
                List<GeoPoint> geoPoints = new ArrayList<>();
                try {
                    jArr = new JSONArray(json);
                    // The JSON is an array: element 0 holds [longitude, latitude] pairs and
                    // element 1 holds [speed, distance, seconds].
                    JSONArray coordinates = jArr.getJSONArray(0);
                    // An empty route for the chosen day removes the polyline, marks the statistics
                    // invalid and shows the "no historic" text with the date held in calendar.
                    if (coordinates.length() == 0) {
                        statusView.setBackgroundColor(MapTheme.colorOffWhite);
                        statusView.setTextColor(MapTheme.colorGrey);
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        String text = getResources().getString(R.string.no_historic) + " " + sdf.format(calendar.getTime());
                        statusView.setText(text);
                        mapView.getOverlayManager().remove(routeOverlay);
                        mapView.invalidate();

                        distanceView.setText(R.string.invalid);
                        durationView.setText(R.string.invalid);
                        speedView.setText(R.string.invalid);
                        return;
                    }
                    for (int i = 0; i < coordinates.length(); ++i) {
                        JSONArray pos = coordinates.getJSONArray(i);
                        // GeoPoint takes latitude first, so index 1 of each pair is the latitude
                        // and index 0 the longitude.
                        GeoPoint geoPoint = new GeoPoint(pos.getDouble(1), pos.getDouble(0));
                        geoPoints.add(geoPoint);
                    }
                    JSONArray data = jArr.getJSONArray(1);
                    // Speed and distance are shown as the strings received, with only the unit
                    // appended.
                    speedView.setText(String.format("%s km/h", data.getString(0)));
                    distanceView.setText(String.format("%s km", data.getString(1)));

                    String duration = formatDuration(data.getInt(2));
                    durationView.setText(duration);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, e.getMessage(), e);

                    statusView.setBackgroundColor(MapTheme.colorRed);
                    statusView.setTextColor(MapTheme.colorWhite);
                    statusView.setText(R.string.error);

                    mapView.getOverlayManager().remove(routeOverlay);
                    mapView.invalidate();

                    distanceView.setText(R.string.invalid);
                    durationView.setText(R.string.invalid);
                    speedView.setText(R.string.invalid);
                    return;
                }

                statusView.setBackgroundColor(MapTheme.colorOffWhite);
                statusView.setTextColor(MapTheme.colorGrey);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                String text = getResources().getString(R.string.historic) + " " + sdf.format(calendar.getTime());
                statusView.setText(text);

                // The bounds start at the int extremes so that the first point replaces all four;
                // at this point the list has at least one point, so the box always comes from real
                // coordinates.
                double maxLatitude = Integer.MIN_VALUE,
                        maxLongitude = Integer.MIN_VALUE,
                        minLatitude = Integer.MAX_VALUE,
                        minLongitude = Integer.MAX_VALUE;

                for (int i = 0; i < geoPoints.size(); ++i) {
                    GeoPoint geoPoint = geoPoints.get(i);
                    if (geoPoint.getLatitude() < minLatitude)
                        minLatitude = geoPoint.getLatitude();
                    if (geoPoint.getLatitude() > maxLatitude)
                        maxLatitude = geoPoint.getLatitude();
                    if (geoPoint.getLongitude() < minLongitude)
                        minLongitude = geoPoint.getLongitude();
                    if (geoPoint.getLongitude() > maxLongitude)
                        maxLongitude = geoPoint.getLongitude();
                }

                // BoundingBox takes its edges in the order north, east, south, west.
                BoundingBox boundingBox = new BoundingBox(maxLatitude, maxLongitude, minLatitude, minLongitude);

                // The overlay is removed before it is added again, so repeated loads keep one copy
                // of the route in the overlay list.
                mapView.getOverlayManager().remove(routeOverlay);
                routeOverlay.setPoints(geoPoints);
                mapView.getOverlayManager().add(routeOverlay);
                mapView.invalidate();

                mapView.zoomToBoundingBox(boundingBox, true);

            } else {
                // A null result from the loader shows the failure status and clears the route and
                // statistics.
                statusView.setBackgroundColor(MapTheme.colorRed);
                statusView.setTextColor(MapTheme.colorWhite);
                statusView.setText(R.string.failed);
                mapView.getOverlayManager().remove(routeOverlay);
                mapView.invalidate();

                distanceView.setText(R.string.invalid);
                durationView.setText(R.string.invalid);
                speedView.setText(R.string.invalid);
            }
        }
    }

    @NonNull
    @Override
    public Loader<String> onCreateLoader(int id, @NonNull Bundle args) {
        Log.d(TAG, "onCreateLoader -- MapActivity");
        // Runs on both initLoader and restartLoader, so each new request shows the loading status
        // until onLoadFinished replaces it.
        statusView.setBackgroundColor(MapTheme.colorOrange);
        statusView.setTextColor(MapTheme.colorWhite);
        statusView.setText(R.string.loading);
        // Args hold the vehicle and a day, month and year; the month here is 1-based, as onCreate
        // and onDateSet write it.
        return new RouteLoader(getBaseContext(), args.getString("vehicle"), args.getInt("year"), args.getInt("month"), args.getInt("day"));

    }

    @Override
    public void onLoaderReset(@NonNull Loader<String> loader) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        toolbar = findViewById(R.id.map_toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setElevation(4);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Context ctx = getBaseContext();
        // Loads the osmdroid configuration from the app's default shared preferences.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        statusView = findViewById(R.id.text_view_last_status);
        distanceView = findViewById(R.id.text_view_map_km);
        durationView = findViewById(R.id.text_view_map_hour);
        speedView = findViewById(R.id.text_view_map_max);

        mapView = findViewById(R.id.full_map);

        settings = getSharedPreferences("MAP", MODE_PRIVATE);
        // The saved value is "MAP" or "SAT"; a missing key means "MAP", and any value other than
        // "MAP" falls through to satellite tiles.
        mapType = settings.getString("MAP", "MAP");

        if (mapType.equals("MAP")) {
            mapView.setTileSource(MapTheme.mapTileSource);

        } else {
            mapView.setTileSource(MapTheme.satelliteTileSource);
        }

        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);
        mapView.setMultiTouchControls(true);
        // The cap of 18 matches the maximum zoom of the map tile source; the satellite source
        // stops at 17.
        mapView.setMaxZoomLevel(18d);

        IMapController mapController = mapView.getController();

        mapController.setZoom(15d);
        Bundle bundle = getIntent().getExtras();

        // Without extras, the map has no start point and vehicleId stays null, so the route
        // request is made with a null vehicle.
        if (bundle != null) {
            // The start point is read as float latitude and longitude and becomes both the map
            // centre and the marker position.
            GeoPoint startPoint = new GeoPoint(bundle.getFloat("latitude"), bundle.getFloat("longitude"));
            mapController.setCenter(startPoint);

            Marker marker = new Marker(mapView);
            marker.setPosition(startPoint);
            marker.setRotation(45f);
            marker.setIcon(null);
            mapView.getOverlays().add(marker);

            vehicleId = bundle.getString("vehicle");
            // The identifier is used later as the toolbar title in onCreateOptionsMenu.
            identifier = bundle.getString("identifier");
        }

        routeOverlay = new Polyline();
        Paint paint = routeOverlay.getOutlinePaint();
        paint.setColor(MapTheme.colorRed);
        paint.setStrokeWidth(6f);
        routeOverlay.setOnClickListener(null);

        // calendar starts at today and is what the status text prints, until onDateSet replaces
        // it.
        calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        // The activity is both the context and the listener, so a picked date arrives in
        // onDateSet.
        datePicker = new DatePickerDialog(this, this, year, month, day);
        locale = Locale.getDefault();
        Bundle args = new Bundle();
        args.putString("vehicle", vehicleId);
        args.putInt("day", day);
        // Calendar months are 0-based while the loader takes 1-based months: March, which Calendar
        // gives as 2, is sent as 3.
        args.putInt("month", month + 1);
        args.putInt("year", year);
        // initLoader reuses an existing loader 100 and its result instead of starting a new
        // request.
        LoaderManager.getInstance(this).initLoader(100, args, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_activity_menu, menu);
        // The title is the identifier from the extras, or null if the activity was started without
        // them.
        toolbar.setTitle(identifier);
        return true;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        Log.d(TAG, "onDateSet " + year + " " + month + " " + day);
        Bundle args = new Bundle();
        args.putString("vehicle", vehicleId);
        args.putInt("day", day);
        args.putInt("month", month + 1);
        args.putInt("year", year);
        // A fresh calendar set to the picked date keeps the status text in step with the date that
        // was requested.
        calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        // restartLoader drops the current loader 100 and makes a new one through onCreateLoader
        // with these args.
        LoaderManager.getInstance(this).restartLoader(100, args, this);
    }

    @Override
    protected void onDestroy() {
        LoaderManager.getInstance(this).destroyLoader(100);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d(TAG, "onOptionsItemSelected " + item.getItemId());

        // Only the date menu item returns true here; the map type toggle breaks out and leaves the
        // return value to the superclass.
        switch (item.getItemId()) {

            case R.id.map_action_track: {
                datePicker.show();
                return true;
            }

            case R.id.map_change_type: {
                // Each toggle writes the other value, then reads it back into mapType; apply
                // updates the in-memory preferences at once, so the read sees the new value.
                if (mapType.equals("MAP")) {
                    mapView.setTileSource(MapTheme.satelliteTileSource);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("MAP", "SAT");
                    editor.apply();

                } else {
                    mapView.setTileSource(MapTheme.mapTileSource);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("MAP", "MAP");
                    editor.apply();
                }
                mapType = settings.getString("MAP", "MAP");
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // osmdroid's MapView has to be told of the activity's pause and resume so that its own
        // work stops and starts with the activity.
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }
}
