/*
 * Serves the tracking data from a temporary JSON file. The constructor seeds the file with empty
 * vehicles, routes, places and filter sections plus the given vehicles. It then starts a
 * TrackingServer on the file and hands that server to HttpsToStub. Tests edit data, call write so
 * the server sees the change, and call read to see what the server stored. The static helpers wait
 * through AppLauncher.idleUntil for a synced or filtered list and check the map type toggle shared
 * by the detail and map screens.
 */
package br.com.lorveto.rastreamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.views.MapView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import tracking.AppLauncher;
import tracking.HttpsToStub;
import tracking.TrackingServer;

/**
 * Test helper: the tracking service stand-in on a data file that the test writes, and the waits
 * and checks that the tests share.
 */
final class StandIn {

    /**
     * Tests edit this object in place; the file changes only when write runs.
     */
    final JSONObject data;
    private final File file;
    private final TrackingServer server;

    StandIn(JSONObject... vehicles) throws Exception {
        // Every section exists even when empty, so a test can append to places or routes without
        // creating them first.
        data = new JSONObject().put("vehicles", new JSONArray()).put("routes", new JSONObject())
                .put("places", new JSONArray()).put("filter", new JSONObject().put("group", new JSONArray())
                        .put("operation", new JSONArray()));
        for (JSONObject vehicle : vehicles) {
            data.getJSONArray("vehicles").put(vehicle);
        }
        file = File.createTempFile("tracking", ".json");
        file.deleteOnExit();
        // The file is written before the server is created on it, so the first request already
        // sees the given vehicles.
        write();
        server = new TrackingServer(file, 0);
        HttpsToStub.use(server);
    }

    /** A vehicle with every field the app requires: ignition off, no driver, no reference. */
    static JSONObject vehicle(String id, long utc) throws JSONException {
        // JSONObject.put replaces a key, so tests chain put calls on the result to change any
        // default. Identifier and license derive from the id: id 1 gives V1 and L1, which the
        // detail title shows as V1 (L1).
        return new JSONObject().put("id", id).put("descriptor", 1).put("device", 1).put("control", "c")
                .put("operation", "o").put("utc", utc).put("ignition", false).put("speed", 0).put("rpm", 0)
                .put("movement", 0).put("odometer", 0).put("hourmeter", 0).put("identifier", "V" + id)
                .put("license", "L" + id).put("brand", "B").put("model", "M").put("gps_state", 1)
                .put("longitude", -46.6).put("latitude", -23.5).put("direction", 0).put("pwr_state", 0)
                .put("supply", 12.5).put("gsm_state", 0).put("signal", 0).put("daily_max_spd", 0)
                .put("daily_avg_spd", 0).put("daily_odo", 0).put("daily_hour", 0).put("block", 0);
    }

    void write() throws IOException {
        // Overwrites the whole file with data, so anything the server stored in the file since the
        // last write is replaced.
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    JSONObject read() throws IOException, JSONException {
        // Parses the file afresh, so it sees what the server wrote there, such as the block_status
        // a command stored.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    void stop() {
        server.stop();
    }

    /** Idles until the list's sync has ended and the list shows the given number of rows. */
    static RecyclerView synced(Activity activity, int rows) {
        TextView status = activity.findViewById(R.id.text_view_last_update);
        RecyclerView list = activity.findViewById(R.id.vehicle_recycler_view);
        // All four must hold together: the status has left the syncing text, the adapter exists,
        // the adapter holds the rows, and that many children are laid out. Only then can row view
        // holders be found by position.
        AppLauncher.idleUntil(() -> !status.getText().toString().equals(activity.getString(R.string.syncing))
                && list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() == rows, 20000);
        return list;
    }

    /** Idles until the list shows the expected identifiers, in order, and returns those it shows. */
    static String shown(Activity activity, String expected) {
        RecyclerView list = activity.findViewById(R.id.vehicle_recycler_view);
        Supplier<String> identifiers = () -> {
            StringBuilder shown = new StringBuilder();
            for (int i = 0; i < list.getChildCount(); i++) {
                // Joins the identifiers of the laid-out children in order with no separator, so V1
                // then V3 gives V1V3.
                shown.append(((TextView) list.getChildAt(i).findViewById(R.id.text_identifier)).getText());
            }
            return shown.toString();
        };
        AppLauncher.idleUntil(() -> identifiers.get().equals(expected), 10000);
        // Reading again after the wait lets the caller's assertEquals report what the list showed
        // if it never matched.
        return identifiers.get();
    }

    /** Clicks the map_change_type item twice: prefs MAP and the map's tiles go to SAT, then back to MAP. */
    static void assertMapTypeToggles(Activity activity) {
        MapView map = activity.findViewById(R.id.full_map);
        String[] types = {"SAT", "MAP"};
        // assertSame demands the exact MapTheme instances, not equal copies.
        ITileSource[] sources = {MapTheme.satelliteTileSource, MapTheme.mapTileSource};
        for (int i = 0; i < types.length; i++) {
            shadowOf(activity).clickMenuItem(R.id.map_change_type);
            assertEquals(types[i], activity.getSharedPreferences("MAP", Context.MODE_PRIVATE).getString("MAP", null));
            assertSame(sources[i], map.getTileProvider().getTileSource());
        }
    }
}
