/*
 * Stand-in for the tracking web service (https://tracking.example/app/ and
 * https://tracker.example/app/), which stores what the vehicles' devices report and sends them
 * block commands. It is not rebuilt: this plain HTTP server on 127.0.0.1 answers the app's five
 * paths from the JSON data file it is handed (see stubs/sample-data.json), read at each request.
 */
package tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public final class TrackingServer {

    private final HttpServer server;
    private final File data;

    /** Serves the data file on the given port, or on a free one when port is 0. */
    public TrackingServer(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        int status = 200;
        String body;
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
            if (!query.containsKey("usr") || !query.containsKey("app")) {
                status = 403;
                body = "";
            } else {
                switch (exchange.getRequestURI().getPath()) {
                    case "/app/last_update":
                        body = json.getJSONArray("vehicles").toString();
                        break;
                    case "/app/filter":
                        body = json.getJSONObject("filter").toString();
                        break;
                    case "/app/route":
                        body = route(json.optJSONObject("routes"), query);
                        break;
                    case "/app/geocode":
                        body = geocode(json.getJSONArray("places"), query);
                        break;
                    case "/app/block":
                        body = block(json, query);
                        break;
                    default:
                        status = 404;
                        body = "";
                }
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = String.valueOf(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The stored points of vhcl on year/month/day: [[[lon,lat],...],[max speed, km, seconds]]. */
    private static String route(JSONObject routes, Map<String, String> query) throws JSONException {
        JSONArray points = routes == null ? null : routes.optJSONArray(query.get("vhcl"));
        JSONArray line = new JSONArray();
        int maxSpeed = 0;
        double km = 0;
        long first = 0, last = 0;
        JSONArray previous = null;
        Calendar day = Calendar.getInstance();
        for (int i = 0; points != null && i < points.length(); i++) {
            JSONArray point = points.getJSONArray(i);
            day.setTimeInMillis(point.getLong(3));
            if (day.get(Calendar.YEAR) != Integer.parseInt(query.get("year"))
                    || day.get(Calendar.MONTH) + 1 != Integer.parseInt(query.get("month"))
                    || day.get(Calendar.DAY_OF_MONTH) != Integer.parseInt(query.get("day"))) {
                continue;
            }
            line.put(new JSONArray().put(point.getDouble(0)).put(point.getDouble(1)));
            maxSpeed = Math.max(maxSpeed, point.getInt(2));
            if (previous == null) {
                first = point.getLong(3);
            } else {
                km += distanceKm(previous.getDouble(1), previous.getDouble(0), point.getDouble(1), point.getDouble(0));
            }
            last = point.getLong(3);
            previous = point;
        }
        JSONArray figures = new JSONArray().put(maxSpeed).put(Math.round(km * 10) / 10.0).put((last - first) / 1000);
        return new JSONArray().put(line).put(figures).toString();
    }

    /** The address of the stored place nearest lat/lng. */
    private static String geocode(JSONArray places, Map<String, String> query) throws JSONException {
        double lat = Double.parseDouble(query.get("lat")), lng = Double.parseDouble(query.get("lng"));
        String address = "";
        double nearest = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double km = distanceKm(lat, lng, place.getDouble("lat"), place.getDouble("lng"));
            if (km < nearest) {
                nearest = km;
                address = place.getString("address");
            }
        }
        return address;
    }

    /** Stores the new block_status of a vehicle that has block = 1, and tells whether it did. */
    private String block(JSONObject json, Map<String, String> query) throws JSONException, IOException {
        JSONArray vehicles = json.getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.getJSONObject(i);
            if (vehicle.getString("id").equals(query.get("vhcl")) && vehicle.getInt("block") == 1) {
                vehicle.put("block_status", Integer.parseInt(query.get("block")));
                Files.write(data.toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
                return "true";
            }
        }
        return "false";
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
