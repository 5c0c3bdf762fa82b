/*
 * Routing for runs under Robolectric: sends the app's https:// requests, addresses unchanged, to
 * the tracking service stand-in (TrackingServer) on 127.0.0.1, at the port held by the system
 * property "tracking.port", read at each connection.
 */
package tracking;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class HttpsToStub {

    private HttpsToStub() {
    }

    /**
     * Points the app's requests at the stand-in's port. The routing is installed once per JVM,
     * since each Robolectric sandbox loads this class anew.
     */
    public static void use(TrackingServer server) {
        if (System.getProperty("tracking.routed") == null) {
            System.setProperty("tracking.routed", "true");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // The app gets a plain HttpURLConnection here, not an HttpsURLConnection as
                    // real https URLs give, so casting it fails.
                    return new URL("http", "127.0.0.1", Integer.getInteger("tracking.port", 0), url.getFile()).openConnection();
                }
            });
        }
        System.setProperty("tracking.port", String.valueOf(server.port()));
    }
}
