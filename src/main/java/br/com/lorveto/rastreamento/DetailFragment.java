/*
 * Shows the latest state of one tracked vehicle and lets the user request a reverse-geocode or a
 * block change for it. A CursorLoader with id 0 queries the vehicle's content URI, and
 * onLoadFinished copies the first row into the text views, the status icons and an osmdroid map
 * marker. It also keeps a few values in fields (coordinates, vehicle id, title, block status) that
 * the click and menu handlers read later. The geocode and block actions each start a progress
 * dialog and an AsyncTask that sends a GET request and writes the reply into the views. The tasks
 * write their reply only if that dialog is still showing, and onPause dismisses it.
 */
package br.com.lorveto.rastreamento;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import br.com.lorveto.rastreamento.data.RastreamentoContract.LastUpdateColumns;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class DetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private static final String LOG_TAG = "TRACKER-" + DetailFragment.class.getSimpleName();

    /**
     * These views, and the others below, are looked up once in onCreateView; onLoadFinished and
     * the tasks only write to them, so both need the view created first.
     */
    private TextView referenceView, referenceElapseView, driverView, driverElapseView, driverReferenceView,
            maxSpeedView, kmView, avgSpeedView, hourView;
    private Button geocodeButton;

    private View blockDivider;
    private TextView blockHeaderView, blockStatusView;
    private Button blockButton;
    private MapView mapView;
    private Marker markerOverlay;
    private IMapController mapController;

    //Used by geocode service
    private String latText, lngText;

    //Used by map activity
    float latitude, longitude;
    /**
     * Holds "MAP" for the street tile source; any other stored value selects the satellite source.
     * It is reread from the "MAP" preference whenever the tile source is set.
     */
    private String mapType = "MAP";
    String vehicleId, identifierTitle;
    ProgressDialog progressDialog;

    //Used by block service
    private int blockStatus;

    private Toolbar toolbar;

    private TextView
            identifierView,
            licenseView,
            brandView,
            modelView,
            utcElapseView,
            utcView,
            latLngView,
            speedView,
            speedTagView,
            rpmView,
            rpmTagView;

    private ImageView ignitionIcon;
    private TextView ignitionView;
    private ImageView movementIcon;
    private TextView movementView;
    private ImageView gpsIcon;
    private TextView gpsView;
    private ImageView gsmIcon;
    private TextView gsmView;
    private ImageView powerIcon;
    private TextView powerView;
    private ProgressBar powerProgress;

    /**
     * Stays null until onCreateView finds a context. updateMapTileSource does nothing while it is
     * null, and the map-type menu item writes to it.
     */
    private SharedPreferences pref = null;

    /**
     * Captured in onCreate and passed to String.format, so decimal separators follow the device
     * setting. GeocodeTask undoes this for coordinates by swapping commas for dots.
     */
    private Locale locale;

    /**
     * Read by onCreateLoader each time the loader is created or restarted, so it must be set
     * before initLoader or restartLoader runs.
     */
    private Uri vehicleUri;

    /**
     * Splits a duration in seconds into hours and minutes, so 3725 gives 62 whole minutes, 2
     * minutes within the hour and 1 hour, shown as "01:02". With under an hour the hours part is
     * dropped and the result is "00:mm". For example, 1500 seconds gives "00:25".
     */
    private String formatDuration(int time) {
        int minutes = (time - (time % 60)) / 60;
        int minutesInHour = minutes % 60;
        int hours = (minutes - minutesInHour) / 60;

        return hours > 0 ? String.format(locale, "%1$02d:%2$02d", hours, minutesInHour) : String.format(locale, "00:%1$02d", minutesInHour);
    }

    /**
     * Rereads the stored map type and sets the matching tile source. It is used from onResume and
     * after the map-type menu item, so a preference changed elsewhere takes effect when the
     * fragment returns.
     */
    private void updateMapTileSource() {
        if (pref != null) {
            mapType = pref.getString("MAP", "MAP");
            if (mapType.equals("MAP")) {
                mapView.setTileSource(MapTheme.mapTileSource);
            } else {
                mapView.setTileSource(MapTheme.satelliteTileSource);
            }
        }
    }

    public DetailFragment() {
        // Required empty public constructor
    }

    /**
     * The "position" long in args is read in onCreate as the vehicle id for the content URI.
     */
    public static DetailFragment newInstance(Bundle args) {
        DetailFragment fragment = new DetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Forwarded so the osmdroid MapView resumes with the fragment; onPause has the matching
        // call.
        mapView.onResume();
        updateMapTileSource();

    }

    /**
     * Uses only the first row, and only when it exists; a null or empty cursor leaves every view
     * as it was. Each block reads a column by name and sets text and colour, so a column name
     * missing from the provider makes getColumnIndex return -1.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (data != null && data.moveToFirst()) {

            Log.d(LOG_TAG, "onLoadFinished " + data.getString(data.getColumnIndex("identifier")));

            vehicleId = data.getString(data.getColumnIndex("id"));
            // Reverses the heading before it is used as the marker rotation, so 90 becomes 270 and
            // 0 becomes 360.
            float direction = 360.0f - data.getInt(data.getColumnIndex("direction"));
            latitude = data.getFloat(data.getColumnIndex("latitude"));

            longitude = data.getFloat(data.getColumnIndex("longitude"));
            int altitude = data.getInt(data.getColumnIndex("altitude"));

            // Stored with six decimals for GeocodeTask. Under a comma-decimal locale this gives
            // text such as "-23,550520", which is why the task replaces commas.
            latText = String.format(locale, "%1$.6f", latitude);
            lngText = String.format(locale, "%1$.6f", longitude);
            String latLngStr = String.format(locale, "%1$.6f  %2$.6f", latitude, longitude);
            latLngView.setText(latLngStr);
            geocodeButton.setVisibility(View.VISIBLE);

            // Place marker
            GeoPoint marker = new GeoPoint(latitude, longitude, altitude);
            mapController.setCenter(marker);
	        markerOverlay.setPosition(marker);
	        markerOverlay.setRotation(direction);
	        // A null info window means tapping the marker opens no popup bubble.
	        markerOverlay.setInfoWindow(null);

            // UTC
            Date now = new Date();
            Date utc = new Date(data.getLong(data.getColumnIndex("utc")));
            // The stored utc value is taken as epoch milliseconds and shown in the default time
            // zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String formatted = sdf.format(utc);
            utcView.setText(formatted);

            String elapse = "(Agora)";
            // The age of the fix in milliseconds is split by integer division. For example,
            // 93,780,000 ms gives 1563 minutes, 26 hours and 1 day.
            long diff = now.getTime() - utc.getTime();
            long minutes = diff / 1000 / 60;
            long hours = minutes / 60;
            long days = hours / 24;

            // The limits are 1 hour, 4 hours and 12 hours in milliseconds. A 2-hour-old fix gets
            // orange text and the yellow arrow, and anything 12 hours old or older gets black.
            if (diff < 3600000) {
                utcView.setTextColor(MapTheme.colorGreen);
                markerOverlay.setIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_direction_green));
            }else if (diff < 14400000) {
                utcView.setTextColor(MapTheme.colorOrange);
	            markerOverlay.setIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_direction_yellow));
            }else if (diff < 43200000) {
                utcView.setTextColor(MapTheme.colorRed);
	            markerOverlay.setIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_direction_red));
            } else {
                utcView.setTextColor(MapTheme.colorBlack);
	            markerOverlay.setIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_direction_black));
            }

	        // The marker is added to the overlay list on every load, after its position, rotation
	        // and icon are set.
	        mapView.getOverlays().add(markerOverlay);

            // Only the largest non-zero unit picks the format, with the smaller units shown
            // modulo. The 93,780,000 ms example gives "(-1d 2h 3m)", and anything under one minute
            // keeps "(Agora)".
            if (days > 0)
                elapse = String.format(locale, "(-%1$dd %2$dh %3$dm)", days, hours % 24, minutes % 60);
            else if (hours > 0)
                elapse = String.format(locale, "(-%1$dh %2$dm)", hours % 24, minutes % 60);
            else if (minutes > 0)
                elapse = String.format(locale, "(-%1$dm)", minutes % 60);

            utcElapseView.setText(elapse);

            // Ignition
            boolean ignition = data.getInt(data.getColumnIndex("ignition")) > 0;
            if (!ignition ) {
                ignitionIcon.setColorFilter(MapTheme.colorGrey);
                ignitionView.setTextColor(MapTheme.colorGrey);
                ignitionView.setText(R.string.off);
            } else {
                ignitionIcon.setColorFilter(MapTheme.colorGreen);
                ignitionView.setTextColor(MapTheme.colorGreen);
                ignitionView.setText(R.string.on);
            }

            // Movement
            boolean movement = data.getInt(data.getColumnIndex("movement")) > 0;

            if (!movement) {
                movementIcon.setColorFilter(MapTheme.colorGrey);
                movementView.setTextColor(MapTheme.colorGrey);
                movementView.setText(R.string.stop);

            } else {
                movementIcon.setColorFilter(MapTheme.colorGreen);
                movementView.setTextColor(MapTheme.colorGreen);
                movementView.setText(R.string.movement);
            }

            // Gps
            int gpsState = data.getInt(data.getColumnIndex("gps_state"));

            // Only states 0 to 3 are handled. Any other value leaves the GPS icon and text from
            // the previous load.
            switch (gpsState) {
                case 0: //NO SIGNAL
                    gpsIcon.setColorFilter(MapTheme.colorBlack);
                    gpsView.setTextColor(MapTheme.colorBlack);

                    gpsView.setText(R.string.no_signal);

                    break;

                case 1: //FIX
                    gpsIcon.setColorFilter(MapTheme.colorGreen);
                    gpsView.setTextColor(MapTheme.colorGreen);

                    gpsView.setText(R.string.fix);

                    break;

                case 2: //SLEEP

                    gpsIcon.setColorFilter(MapTheme.colorGrey);
                    gpsView.setTextColor(MapTheme.colorGrey);

                    gpsView.setText(R.string.sleep);

                    break;

                case 3: //FAIL
                    gpsIcon.setColorFilter(MapTheme.colorRed);
                    gpsView.setTextColor(MapTheme.colorRed);

                    gpsView.setText(R.string.fail);

                    break;

            }

            // Gsm/Gprs
            StringBuilder gsmBuilder = new StringBuilder();
            int netSignal = data.getInt(data.getColumnIndex("signal"));
            // The raw signal number is put in parentheses and is shown only in the connected
            // states.
            String signal = String.format(locale, " (%1$d)", netSignal);

            int gsmState = data.getInt(data.getColumnIndex("gsm_state"));

            switch (gsmState) {
                case 0: //DISCONNECTED
                    gsmIcon.setColorFilter(MapTheme.colorGrey);
                    gsmView.setTextColor(MapTheme.colorGrey);

                    gsmView.setText(R.string.disconnected);
                    break;

                // State 1 has no break, so it shares the connected branch with state 2. Both show
                // the connected text followed by the signal, such as "(18)".
                case 1: //CONNECTED

                case 2: //CONNECTED
                    gsmIcon.setColorFilter(MapTheme.colorGreen);
                    gsmView.setTextColor(MapTheme.colorGreen);

                    gsmView.setText(gsmBuilder.append(getResources().getString(R.string.connected)).append(signal));

                    break;

                case 3: //FAIL
                    gsmIcon.setColorFilter(MapTheme.colorRed);
                    gsmView.setTextColor(MapTheme.colorRed);

                    gsmView.setText(R.string.fail);

                    break;
            }

            // Power (Battery or Ext. Source)
            float supply = data.getFloat(data.getColumnIndex("supply"));
            // One decimal and a "v" suffix, so 12.46 is shown as "12.5 v".
            String voltage = String.format(locale, "%1$.1f v", supply);
            powerView.setText(voltage);

            int power = data.getInt(data.getColumnIndex("pwr_state"));

            // Bit 0x80 set: show in red; the low 7 bits select the supply state
            if ((power & 0x80) != 0) {
                powerView.setTextColor(MapTheme.colorRed);
                powerIcon.setColorFilter(MapTheme.colorRed);

                // With the high bit masked off, 0x83 gives supply type 3. Types 0, 1, 3, 5 and 6
                // show the percent column in the progress bar.
                int supplyType = power & 0x7f;

                // For other supply types with the high bit set, the progress bar keeps whatever
                // visibility it had from the previous load.
                if(supplyType == 0
                        || supplyType == 1
                        || supplyType == 3
                        || supplyType == 5
                        || supplyType == 6 ) {

                    powerProgress.setVisibility(View.VISIBLE);
                    powerProgress.setProgress(data.getInt(data.getColumnIndex("percent")));
                }
            }
            else {
                // INVISIBLE rather than GONE, so the bar keeps its space in the layout.
                powerProgress.setVisibility(View.INVISIBLE);
                powerView.setTextColor(MapTheme.colorGreen);
                powerIcon.setColorFilter(MapTheme.colorGreen);
            }

            // Speed
            int speed = data.getInt(data.getColumnIndex("speed"));
            String speedText = String.format(locale, "%1$d", speed);
            speedView.setText(speedText);

            // Zero speed is shown grey and any other value green, and the unit label takes the
            // same colour.
            if (speed == 0) {
                speedView.setTextColor(MapTheme.colorGrey);
                speedTagView.setTextColor(MapTheme.colorGrey);
            } else {
                speedView.setTextColor(MapTheme.colorGreen);
                speedTagView.setTextColor(MapTheme.colorGreen);
            }

            // Rpm
            int rpm = data.getInt(data.getColumnIndex("rpm"));
            String rpmText = String.format(locale, "%1$d", rpm);
            rpmView.setText(rpmText);

            if (rpm == 0) {
                rpmView.setTextColor(MapTheme.colorGrey);
                rpmTagView.setTextColor(MapTheme.colorGrey);
            } else {
                rpmView.setTextColor(MapTheme.colorGreen);
                rpmTagView.setTextColor(MapTheme.colorGreen);
            }

            // Reference
	        String reference = data.getString(data.getColumnIndex("reference"));

            // A reference counts only when it is non-null and non-empty. Otherwise the placeholder
            // text is shown in light grey and the elapsed label is cleared.
            if (reference != null && !TextUtils.isEmpty(reference)) {
                referenceView.setText(reference);

                // Reference Color
                int refColor = data.getInt(data.getColumnIndex("ref_color"));
                // Colour codes 0 to 5 each pick a colour. Any other code leaves the colour from
                // the previous load, which may be the light grey of the no-reference case.
                switch (refColor) {
                    case 0:
                        referenceView.setTextColor(MapTheme.colorRed);
                        break;
                    case 1:
                        referenceView.setTextColor(MapTheme.colorBlue);
                        break;
                    case 2:
                        referenceView.setTextColor(MapTheme.colorPink);
                        break;
                    case 3:
                        referenceView.setTextColor(MapTheme.colorGreen);
                        break;
                    case 4:
                        referenceView.setTextColor(MapTheme.colorOrange);
                        break;
                    case 5:
                        referenceView.setTextColor(MapTheme.colorPurple);
                        break;
                }

                // Reference Elapse
                Date refUtc = new Date(data.getLong(data.getColumnIndex("ref_elapse")));
                // Unlike the utc and driver ages, the ref_elapse value itself is split into
                // minutes, hours and days, without subtracting it from now. The result has no
                // minus sign, so 5,400,000 gives "(1h 30m)".
                minutes = (refUtc.getTime()) / 1000 / 60;
                hours = minutes / 60;
                days = hours / 24;
                String refTime = "(Agora)";

                if (days > 0)
                    refTime = String.format(locale, "(%1$dd %2$dh %3$dm)", days, hours % 24, minutes % 60);
                else if (hours > 0)
                    refTime = String.format(locale, "(%1$dh %2$dm)", hours % 24, minutes % 60);
                else if (minutes > 0)
                    refTime = String.format(locale, "(%1$dm)", minutes % 60);

                referenceElapseView.setText(refTime);

            } else {
                referenceView.setText(R.string.no_reference);
                referenceView.setTextColor(MapTheme.colorLightGrey);
                referenceElapseView.setText("");
            }

            // Driver
            String driverNme = data.getString(data.getColumnIndex("driver"));

            if (driverNme != null && !TextUtils.isEmpty(driverNme)) {
                driverView.setText(driverNme);
                driverView.setTextColor(MapTheme.colorDarkGrey);

	            // Driver elapse
                Date drvUtc = new Date(data.getLong(data.getColumnIndex("drv_elapse")));
                // Measured against the same now as the fix age, so both ages in one load refer to
                // the same moment. An assignment 30 minutes ago gives "(-30m)".
                diff = now.getTime() - drvUtc.getTime();
                minutes = diff / 1000 / 60;
                hours = minutes / 60;
                days = hours / 24;
                String drvuTime = "(Agora)";

                if (days > 0)
                    drvuTime = String.format(locale,"(-%1$dd %2$dh %3$dm)", days, hours % 24, minutes % 60);
                else if (hours > 0)
                    drvuTime = String.format(locale,"(-%1$dh %2$dm)", hours % 24, minutes % 60);
                else if (minutes > 0)
                    drvuTime = String.format(locale,"(-%1$dm)", minutes % 60);

                driverElapseView.setText(drvuTime);

	            // Driver reference
                driverReferenceView.setText(data.getString(data.getColumnIndex("drv_reference")));

                // Driver reference Color
                int drvColor = data.getInt(data.getColumnIndex("drv_color"));
                // Uses the same 0 to 5 colour codes as the reference colour, and other values keep
                // the previous colour.
                switch (drvColor) {
                    case 0:
                        driverReferenceView.setTextColor(MapTheme.colorRed);
                        break;
                    case 1:
                        driverReferenceView.setTextColor(MapTheme.colorBlue);
                        break;
                    case 2:
                        driverReferenceView.setTextColor(MapTheme.colorPink);
                        break;
                    case 3:
                        driverReferenceView.setTextColor(MapTheme.colorGreen);
                        break;
                    case 4:
                        driverReferenceView.setTextColor(MapTheme.colorOrange);
                        break;
                    case 5:
                        driverReferenceView.setTextColor(MapTheme.colorPurple);
                        break;
                }

            } else {
                driverView.setText(R.string.no_driver);
                driverView.setTextColor(MapTheme.colorLightGrey);
                driverElapseView.setText("");
                driverReferenceView.setText("");
            }

            // Daily statistics
            maxSpeedView.setText(String.format("%s km/h", data.getString(data.getColumnIndex("daily_max_spd"))));
            // The daily values are read as strings and only given a unit suffix, so the provider's
            // own number formatting is shown unchanged.
            kmView.setText(String.format("%s km", data.getString(data.getColumnIndex("daily_odo"))));
            avgSpeedView.setText(String.format("%s km/h", data.getString(data.getColumnIndex("daily_avg_spd"))));
            // The daily_hour column is passed to formatDuration as seconds.
            int dailyTime = data.getInt(data.getColumnIndex("daily_hour"));
            hourView.setText(formatDuration(dailyTime));


            // Identifier
            String identifier = data.getString(data.getColumnIndex("identifier"));
            String license = data.getString(data.getColumnIndex("license"));

            identifierView.setText(identifier);
            licenseView.setText(license);

            if (toolbar != null)
                toolbar.setTitle(identifier + " (" + license + ")");

            // Kept for the map menu item, which passes it to MapActivity as its title. The toolbar
            // title is set only when this fragment owns a toolbar.
            identifierTitle = identifier + " (" + license + ")";

            // Brand / Model
            brandView.setText(data.getString(data.getColumnIndex("brand")));
            modelView.setText(data.getString(data.getColumnIndex("model")));

            //Block Service
            int blockControl = data.getInt(data.getColumnIndex("block"));
            // Stored for the block button, whose confirm handler picks the value to send based on
            // whether this status is 1 or 5.
            blockStatus = data.getInt(data.getColumnIndex("block_status"));

            // The block section appears only when the block column is exactly 1; any other value
            // hides all four views with GONE.
            if (blockControl == 1) {
                blockHeaderView.setVisibility(View.VISIBLE);
                blockDivider.setVisibility(View.VISIBLE);
                blockButton.setVisibility(View.VISIBLE);
                blockStatusView.setVisibility(View.VISIBLE);

                // Statuses 1 and 5 count as blocked, so the button offers to unblock. Every other
                // status offers to block.
                if(blockStatus == 1 || blockStatus == 5) {
                    blockButton.setText(R.string.unblock_now);
                    blockStatusView.setText(R.string.is_block);
                    blockStatusView.setTextColor(MapTheme.colorRed);

                } else {
                    blockButton.setText(R.string.block_now);
                    blockStatusView.setText(R.string.no_block);
                    blockStatusView.setTextColor(MapTheme.colorGreen);
                }
            }
	        else {
                blockHeaderView.setVisibility(View.GONE);
                blockDivider.setVisibility(View.GONE);
                blockButton.setVisibility(View.GONE);
                blockStatusView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The fragment keeps no reference to the cursor, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Switches the fragment to another vehicle. The URI is set before the restart because
     * onCreateLoader reads vehicleUri, and reusing loader id 0 replaces the running query.
     */
    public void loadVehicle(long id) {
        vehicleUri = LastUpdateColumns.uriForId(id);

        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Queries the whole row set of vehicleUri with no projection, selection or sort order.
     * onLoadFinished then picks the columns it needs by name.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(requireContext(),
                vehicleUri,
                null,
                null,
                null,
                null);
    }

    /**
     * Sets up state needed before onCreateView: the vehicle URI from the arguments, the osmdroid
     * configuration and the formatting locale.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without arguments vehicleUri stays unset until loadVehicle is called.
        if (getArguments() != null) {
            vehicleUri = LastUpdateColumns.uriForId(getArguments().getLong("position"));
        }

        // Load the osmdroid configuration
        Context context = getContext();

        // osmdroid reads its settings from the default shared preferences, and these must be
        // loaded before the MapView is inflated in onCreateView.
        if (context != null)
            Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));

        locale = Locale.getDefault();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu holds the map-screen and map-type items handled in onOptionsItemSelected. It is
        // shown because onCreateView calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.detail_activity_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the layout, sets up the optional toolbar and the map, finds every view and then
     * starts loader 0. Loading comes last because onLoadFinished writes to all of these views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_detail, container, false);

        AppCompatActivity base = (AppCompatActivity) getActivity();

        //Own toolbar only when hosted by DetailActivity
        if (base instanceof DetailActivity) {
            toolbar = rootView.findViewById(R.id.detail_toolbar);
            toolbar.setVisibility(View.VISIBLE);
            base.setSupportActionBar(toolbar);
            ActionBar actionBar = base.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setElevation(4f);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        setHasOptionsMenu(true);

        // The map type is read here as well as in updateMapTileSource, because the tile source
        // must be set before onResume runs.
        if (getContext() != null) {
            pref = getContext().getSharedPreferences("MAP", Context.MODE_PRIVATE);
            mapType = pref.getString("MAP", "MAP");
        }

        mapView = rootView.findViewById(R.id.full_map);
        if (mapType.equals("MAP")) {
            mapView.setTileSource(MapTheme.mapTileSource);
        } else {
            mapView.setTileSource(MapTheme.satelliteTileSource);
        }

        // The zoom level is set once here. Later loads only move the centre, so any zoom the user
        // picks is kept.
        mapController = mapView.getController();
        mapController.setZoom(16.0);

	    // One marker is reused for every load. The centred anchor puts the middle of the arrow on
	    // the fix, so rotation turns it in place.
	    markerOverlay = new Marker(mapView);
	    markerOverlay.setAnchor(0.5f, 0.5f);

        identifierView = rootView.findViewById(R.id.text_view_identifier);
        licenseView = rootView.findViewById(R.id.text_view_license);
        brandView = rootView.findViewById(R.id.text_view_brand);
        modelView = rootView.findViewById(R.id.text_view_model);

        utcElapseView = rootView.findViewById(R.id.text_view_utc_elapse);
        utcView = rootView.findViewById(R.id.text_view_utc);
        latLngView = rootView.findViewById(R.id.text_view_lat_lng);

        speedView = rootView.findViewById(R.id.text_view_speed);
        speedTagView = rootView.findViewById(R.id.text_view_speed_tag);
        rpmView = rootView.findViewById(R.id.text_view_rpm);
        rpmTagView = rootView.findViewById(R.id.text_view_rpm_tag);

        ignitionIcon = rootView.findViewById(R.id.image_view_ignition);
        ignitionView = rootView.findViewById(R.id.text_view_ignition);
        movementIcon = rootView.findViewById(R.id.image_view_movement);
        movementView = rootView.findViewById(R.id.text_view_movement);
        gpsIcon = rootView.findViewById(R.id.image_view_gps);
        gpsView = rootView.findViewById(R.id.text_view_gps);
        gsmIcon = rootView.findViewById(R.id.image_view_gsm);
        gsmView = rootView.findViewById(R.id.text_view_gsm);
        powerIcon = rootView.findViewById(R.id.image_view_power);
        powerView = rootView.findViewById(R.id.text_view_power);
        powerProgress = rootView.findViewById(R.id.progress_power);

        referenceView = rootView.findViewById(R.id.text_view_reference);
        referenceElapseView = rootView.findViewById(R.id.text_view_reference_elapse);
        driverView = rootView.findViewById(R.id.text_view_driver);
        driverElapseView = rootView.findViewById(R.id.text_view_driver_elapse);
        driverReferenceView = rootView.findViewById(R.id.text_view_driver_reference);

        maxSpeedView = rootView.findViewById(R.id.text_view_max_spd);
        kmView = rootView.findViewById(R.id.text_view_km);
        avgSpeedView = rootView.findViewById(R.id.text_view_avg_spd);
        hourView = rootView.findViewById(R.id.text_view_hour);

        geocodeButton = rootView.findViewById(R.id.button_geocode);
        // The fragment is the click listener for both buttons, and onClick tells them apart by
        // view id.
        geocodeButton.setOnClickListener(this);

        blockHeaderView = rootView.findViewById(R.id.text_view_header_block);
        blockDivider = rootView.findViewById(R.id.divider_block);
        blockStatusView = rootView.findViewById(R.id.text_view_block_status);
        blockButton = rootView.findViewById(R.id.button_block);
        blockButton.setOnClickListener(this);

        // initLoader reuses an existing loader 0 after a view rebuild, so the cached cursor can be
        // delivered again without a new query.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        return rootView;
    }

    /**
     * Both actions first show a progress dialog and then start a task. The task only updates the
     * views while that dialog is showing.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case (R.id.button_block) :

                AlertDialog.Builder build = new AlertDialog.Builder(requireContext());
                build.setMessage(R.string.alert_msg);
                build.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is stored in a field so that onPause and the task's
                        // onPostExecute can reach it.
                        progressDialog = ProgressDialog.show(getContext(),
                                getResources().getString(R.string.block),
                                getResources().getString(R.string.loading),
                                true);

                        // The button stays hidden after the request, and BlockTask also keeps it
                        // INVISIBLE. It becomes visible again only when the next load sees block
                        // set to 1.
                        blockButton.setVisibility(View.INVISIBLE);
                        blockStatusView.setText(R.string.loading);
                        BlockTask task = new BlockTask(DetailFragment.this);

                        // The value sent depends on the status from the last load: "2" when it was
                        // 1 or 5, otherwise "5".
                        if(blockStatus == 1 || blockStatus == 5)
                            task.execute(vehicleId, "2");
                        else
                            task.execute(vehicleId,"5");

                    }
                });
                build.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog without sending anything.
                        dialog.cancel();
                    }
                });

                build.show();
                break;

            case (R.id.button_geocode) :
                progressDialog = ProgressDialog.show(getContext(),
                        getResources().getString(R.string.geocode),
                        getResources().getString(R.string.loading),
                        true);

                // The geocode button is hidden for the request and shown again by the next
                // onLoadFinished.
                view.setVisibility(View.INVISIBLE);
                latLngView.setText(R.string.loading);

                GeocodeTask task = new GeocodeTask(DetailFragment.this);
                // The coordinate strings from the last load are passed as they are; the task
                // normalises the decimal separator.
                task.execute(latText, lngText);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            // Passes the last loaded position, vehicle id and title to MapActivity. If no row has
            // loaded yet, these are the field defaults: zero and null.
            case(R.id.detail_action_map) :

                Bundle args = new Bundle();
                args.putFloat("latitude", latitude);
                args.putFloat("longitude", longitude);
                args.putString("vehicle", vehicleId);
                args.putString("identifier", identifierTitle);

                Intent mapIntent = new Intent(getContext(), MapActivity.class);
                mapIntent.putExtras(args);
                startActivityForResult(mapIntent, 0);

                return true;

            // Flips the stored preference between "MAP" and "SAT" based on the current mapType.
            // updateMapTileSource then reads it back, which also updates mapType for the next
            // toggle.
            case(R.id.map_change_type) :

                if(mapType.equals("MAP")) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("MAP", "SAT");
                    editor.apply();
                }else {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("MAP", "MAP");
                    editor.apply();
                }

                updateMapTileSource();

                break;
        }

        // Reached after the map-type toggle and for unhandled items, so the superclass can still
        // process the item.
        return super.onOptionsItemSelected(item);
    }

	@Override
    public void onPause() {

        super.onPause();

        // Pauses the osmdroid MapView to match onResume.
        mapView.onPause();

        // Dismissing here also stops a task that finishes later from updating the views, because
        // both tasks check isShowing first.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Runs the reverse-geocode request off the main thread. A weak reference to the fragment lets
     * it be collected while the request is still running.
     */
    static class GeocodeTask extends AsyncTask<String, Void, String> {

	    private final WeakReference<DetailFragment> fragmentRef;
	    private static final String LOG_TAG = "TRACKER-" + GeocodeTask.class.getSimpleName();

	    GeocodeTask(DetailFragment fragment) {
		    fragmentRef = new WeakReference<>(fragment);
	    }

        /**
         * Returns the response body with lines joined and no separators. It returns null for a
         * non-200 status, an empty body or an IOException, and the connection is closed in every
         * case.
         */
        @Override
        protected String doInBackground(String... params) {

            // Commas are replaced with dots because the coordinates were formatted with the device
            // locale, which may use a comma as the decimal separator.
            String curLat = params[0].replace(",", ".");
            String curLng = params[1].replace(",", ".");

            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String geocodeJsonStr = null;

            try {

                final String PARAM_LAT = "lat";
                final String PARAM_LNG = "lng";
                final String PRM_USR = "usr";
                final String PRM_APP = "app";

                final String REQUEST_URL = "https://tracker.example/app/geocode";

                // Every parameter goes through appendQueryParameter, which URL-encodes it. The
                // user and app values come from MainActivity.
                Uri builtUri = Uri.parse(REQUEST_URL).buildUpon()
                        .appendQueryParameter(PRM_USR, MainActivity.USR)
                        .appendQueryParameter(PRM_APP, MainActivity.APP)
                        .appendQueryParameter(PARAM_LAT, curLat)
                        .appendQueryParameter(PARAM_LNG, curLng)
                        .build();

                URL url = new URL(builtUri.toString());

                // Create the request to Server, and open the Connection.
                urlConnection = (HttpURLConnection) url.openConnection();
                // Both the connect and read timeouts are 10 seconds, so a stalled server fails
                // into the IOException path and null is returned.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);

                // Start the Query
                urlConnection.connect();

                // Read the input stream into a String
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;

                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream == null)
                    return null;

                StringBuilder builder = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                // readLine drops line breaks, so a multi-line reply is joined into one line.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                if (builder.length() == 0)
                    return null;

                geocodeJsonStr = builder.toString();

            } catch (IOException e) {
                e.printStackTrace();
                Log.d(LOG_TAG, "IOException error ", e);

            } finally {

                if (urlConnection != null)
                    urlConnection.disconnect();

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                        Log.d(LOG_TAG, "error closing reader ", e);
                    }
                }
            }

            return geocodeJsonStr;
        }

        /**
         * Runs on the main thread. The result is shown only if the fragment still exists and its
         * progress dialog is still showing, and it may be null.
         */
        @Override
        protected void onPostExecute(String result) {
	        DetailFragment fragment = fragmentRef.get();
	        if (fragment == null)
		        return;
            if (fragment.progressDialog.isShowing()) {
                fragment.progressDialog.dismiss();
                fragment.latLngView.setText(result);
            }
        }
    }

    /**
     * Sends the block or unblock request for one vehicle off the main thread. It uses the same
     * weak-reference and request pattern as GeocodeTask.
     */
    static class BlockTask extends AsyncTask<String, Void, String> {
        private final WeakReference<DetailFragment> fragmentRef;

        BlockTask(DetailFragment fragment) {
	        fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(String... params) {

            // Takes two arguments: the vehicle id and the block value chosen in onClick.
            String vhcl = params[0];
            String block = params[1];

            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String blockResult = null;

            try {

                final String PRM_VHCL = "vhcl";
                final String PRM_BLOCK = "block";
                final String PRM_USR = "usr";
                final String PRM_APP = "app";

                final String REQUEST_URL = "https://tracker.example/app/block";

                Uri builtUri = Uri.parse(REQUEST_URL).buildUpon()
                        .appendQueryParameter(PRM_USR, MainActivity.USR)
                        .appendQueryParameter(PRM_APP, MainActivity.APP)
                        .appendQueryParameter(PRM_VHCL, vhcl)
                        .appendQueryParameter(PRM_BLOCK, block)
                        .build();

                URL url = new URL(builtUri.toString());

                // Create the request to Server, and open the Connection.
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);

                // Start the Query
                urlConnection.connect();

                // Read the input stream into a String
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;

                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream == null)
                    return null;

                StringBuilder builder = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                if (builder.length() == 0)
                    return null;

                blockResult = builder.toString();

            } catch (IOException e) {
                e.printStackTrace();

            } finally {

                if (urlConnection != null)
                    urlConnection.disconnect();

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Null on a non-200 status, an empty body or an IOException; otherwise the joined
            // response body.
            return blockResult;
        }

        @Override
        protected void onPostExecute(String result) {
            DetailFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;

            // The result is ignored once the dialog has been dismissed, for example by onPause.
            if (fragment.progressDialog.isShowing()) {
                fragment.progressDialog.dismiss();
                fragment.blockButton.setVisibility(View.INVISIBLE);
                // Only a body equal to "true", in any letter case, counts as sent. Any other text
                // and null both show the not-sent message in red.
                if (result != null && result.equalsIgnoreCase("true")) {
		            fragment.blockStatusView.setTextColor(MapTheme.colorGreen);
                    fragment.blockStatusView.setText(R.string.block_send);
		        } else {
		            fragment.blockStatusView.setTextColor(MapTheme.colorRed);
		            fragment.blockStatusView.setText(R.string.block_unsend);
	            }
            }
        }
    }

}
