// Stand-in for Google's elevation and geocoding web services (maps.googleapis.com), which can't be had here.
package zesty.pinout.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes the test JVM's http and https URLs here: maps.googleapis.com answers the app's two
 * requests, {@code /maps/api/elevation/json?locations=LAT,LON} and
 * {@code /maps/api/geocode/json?latlng=LAT,LON&...}, from the places that the host has added;
 * a place it doesn't know gets no results. Every other host is unreachable.
 */
public final class GoogleMapsWebService {
    private static final String HOST = "maps.googleapis.com";
    private static final List<Object[]> places = new ArrayList<>();   // {latitude, longitude, elevation, address}

    private GoogleMapsWebService() {
    }

    /** Routes http and https here, with no places known. */
    public static void install() {
        places.clear();
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return connect(u);
                }
            });
        } catch (Error alreadySet) {
            // routed here by an earlier test in this JVM
        }
    }

    /** A place that the service knows: its elevation in meters and its address. */
    public static void addPlace(double latitude, double longitude, double elevation, String address) {
        places.add(new Object[]{latitude, longitude, elevation, address});
    }

    private static URLConnection connect(URL u) throws IOException {
        if (!HOST.equals(u.getHost())) {
            throw new IOException("unreachable: " + u.getHost());
        }
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(u.getQuery()).split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length == 2 ? nameValue[1] : "");
        }
        String field, location;
        if (u.getPath().equals("/maps/api/elevation/json")) {
            field = "elevation";
            location = query.get("locations");
        } else if (u.getPath().equals("/maps/api/geocode/json")) {
            field = "formatted_address";
            location = query.get("latlng");
        } else {
            throw new IOException("not found: " + u.getPath());
        }
        String[] latLon = String.valueOf(location).split(",");
        if (latLon.length != 2) {
            throw new IOException("bad request: " + u);
        }
        try {
            JSONArray results = new JSONArray();
            Object[] place = find(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
            if (place != null) {
                results.put(new JSONObject().put(field, field.equals("elevation") ? place[2] : place[3]));
            }
            return new Answer(u, new JSONObject().put("results", results).toString());
        } catch (NumberFormatException | JSONException e) {
            throw new IOException("bad request: " + u, e);
        }
    }

    private static Object[] find(double latitude, double longitude) {
        for (Object[] place : places) {
            if ((double) place[0] == latitude && (double) place[1] == longitude) {
                return place;
            }
        }
        return null;
    }

    /** A 200 answer with a JSON body. */
    private static final class Answer extends HttpURLConnection {
        private final byte[] body;

        Answer(URL url, String json) {
            super(url);
            body = json.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(body);
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
