/*
 * Robolectric tests for the route map. A vehicle's points for one day are stored in the StandIn
 * file, and MapActivity is started with the extras the detail screen sends. The tests check the
 * drawn polyline, the day's stats and the status line for several cases: today's route, a picked
 * day, an empty day, an answer that is not JSON, and no answer. Each test must assign standIn
 * because the @After hook stops it.
 */
package br.com.lorveto.rastreamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import tracking.AppLauncher;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MapTest {

    private StandIn standIn;
    private MapActivity activity;

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    /** Stores three points of vehicle 7 on the given day, 1 km apart, 62 minutes in all. */
    private void storeRoute(Calendar day) throws Exception {
        // Starting at 08:00 keeps all three points, which span 62 minutes, inside the same day.
        day.set(Calendar.HOUR_OF_DAY, 8);
        day.set(Calendar.MINUTE, 0);
        JSONArray points = new JSONArray();
        for (int i = 0; i < 3; i++) {
            // Each point is [longitude, latitude, speed, time]. Latitudes are -23.5, -23.509 and
            // -23.518, where 0.009° is about 1 km. Speeds are 50, 62 and 74, and times are 1860000
            // ms (31 minutes) apart.
            points.put(new JSONArray().put(-46.6).put(-23.5 - 0.009 * i).put(50 + 12 * i).put(day.getTimeInMillis() + i * 1860000L));
        }
        // Routes are keyed by vehicle id; 7 is the id that start passes.
        standIn.data.getJSONObject("routes").put("7", points);
        standIn.write();
    }

    /** Starts the map as the detail's map item does, and idles until the route's status shows. */
    private void start() {
        Intent intent = new Intent(Intent.ACTION_VIEW).setClassName("br.com.lorveto.rastreamento", MapActivity.class.getName())
                .putExtra("latitude", -23.5f).putExtra("longitude", -46.6f).putExtra("vehicle", "7")
                .putExtra("identifier", "Caminhão 07 (ABC1D23)");
        activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        awaitStatus();
    }

    private String awaitStatus() {
        // The status reads the loading text while a request is out; once it changes, the returned
        // text is the outcome.
        AppLauncher.idleUntil(() -> !text(R.id.text_view_last_status).equals(activity.getString(R.string.loading)), 10000);
        return text(R.id.text_view_last_status);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Polyline route() {
        // Returns the first polyline among the map's overlays, or null when no route has been
        // drawn.
        for (Overlay overlay : ((MapView) activity.findViewById(R.id.full_map)).getOverlays()) {
            if (overlay instanceof Polyline) {
                return (Polyline) overlay;
            }
        }
        return null;
    }

    @Test
    public void todaysRouteDrawsThePointsWithTheStats() throws Exception {
        standIn = new StandIn();
        storeRoute(Calendar.getInstance());
        start();

        List<GeoPoint> points = route().getActualPoints();
        assertEquals(3, points.size());
        // The second point is the first one moved 0.009° south: -23.5 - 0.009 = -23.509.
        assertEquals(-23.509, points.get(1).getLatitude(), 1e-9);
        assertEquals(-46.6, points.get(1).getLongitude(), 1e-9);
        // The maximum is the highest point speed, 74. Two 1 km steps sum to 2 km, and two
        // 31-minute gaps make 62 minutes, shown as 01:02.
        assertEquals("74 km/h", text(R.id.text_view_map_max));
        assertEquals("2 km", text(R.id.text_view_map_km));
        assertEquals("01:02", text(R.id.text_view_map_hour));
        assertEquals("Histórico de " + new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime()),
                text(R.id.text_view_last_status));
        // The title is the identifier extra unchanged.
        assertEquals("Caminhão 07 (ABC1D23)", ((Toolbar) activity.findViewById(R.id.map_toolbar)).getTitle());
    }

    @Test
    public void anotherDayFromTheDatePickerLoadsThatDaysRoute() throws Exception {
        standIn = new StandIn();
        Calendar day = Calendar.getInstance();
        // A fixed day other than today, so the opening load for today finds nothing and the route
        // can only come from the picked day.
        day.set(2026, Calendar.MARCH, 9);
        storeRoute(day);
        start();

        // The track item opens a date picker. onDateSet is then called directly with the stored
        // day, in place of turning the picker's wheels.
        shadowOf(activity).clickMenuItem(R.id.map_action_track);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        activity.onDateSet(picker.getDatePicker(), 2026, Calendar.MARCH, 9);

        assertEquals("Histórico de 09/03/2026", awaitStatus());
        assertEquals(3, route().getActualPoints().size());
    }

    @Test
    public void emptyDayBadAnswerAndNoAnswerEachShowTheirStatus() throws Exception {
        standIn = new StandIn();
        storeRoute(Calendar.getInstance());
        start();

        // The picker view is passed as null, so only the year, month and day arguments count. A
        // day with nothing stored leaves no polyline and puts -- in every stat.
        activity.onDateSet(null, 2026, Calendar.JANUARY, 2);
        assertEquals("Sem histórico em 02/01/2026", awaitStatus());
        assertEquals(null, route());
        for (int id : new int[]{R.id.text_view_map_max, R.id.text_view_map_km, R.id.text_view_map_hour}) {
            assertEquals("--", text(id));
        }

        // A second local server on a free port answers every path with status 200 and a 9-byte
        // body that is not JSON.
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bad.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 9);
            exchange.getResponseBody().write("<html/>\n!".getBytes());
            exchange.close();
        });
        bad.start();
        // The test expects the next request to go to the port named by tracking.port, and the
        // unparsable answer to show the error text.
        System.setProperty("tracking.port", String.valueOf(bad.getAddress().getPort()));
        activity.onDateSet(null, 2026, Calendar.JANUARY, 3);
        assertEquals(activity.getString(R.string.error), awaitStatus());

        // Once this server stops, nothing listens on that port. The request fails and the failed
        // text shows, with the stats still --.
        bad.stop(0);
        activity.onDateSet(null, 2026, Calendar.JANUARY, 4);
        assertEquals(activity.getString(R.string.failed), awaitStatus());
        assertEquals("--", text(R.id.text_view_map_km));
    }

    @Test
    public void mapTypeItemTogglesThePreferenceAndTheTiles() throws Exception {
        // No route is stored, since only the map type toggle is checked.
        standIn = new StandIn();
        start();

        StandIn.assertMapTypeToggles(activity);
    }
}
