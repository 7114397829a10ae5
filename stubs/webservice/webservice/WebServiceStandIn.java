// Stand-in for the app's web service (https://service.example/api/v1/ and
// https://tracker.example/api/v1/), which cannot be had here. It answers every call the app makes
// from its own state, which starts from a JSON data file and keeps what the app sends. Not
// packaged into the app. Run on its own: java webservice.WebServiceStandIn DATA.json [PORT]
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public class WebServiceStandIn {
    /**
     * Stripped from the request path before routing, so "/api/v1/devices/get" is routed as
     * "devices/get"; a path without it is routed unchanged.
     */
    private static final String PREFIX = "/api/v1/";
    /** Lost devices farther than this from the asking phone are not listed, in meters. */
    private static final double LOST_REACH = 40000;

    private final HttpServer server;
    private final JSONObject state;
    /**
     * Synchronized because up to four handler threads append to it at once.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /**
     * Uses the given JSONObject itself as the live state, so every change a request makes shows in
     * the caller's object; the server is already serving when the constructor returns.
     */
    public WebServiceStandIn(JSONObject data, int port) throws IOException {
        this.state = data;
        // Each missing list is added as an empty array so that list() finds it; "token" and
        // "webhooks" are not added here and must come from the data.
        for (String list : new String[] {"devices", "sharedDevices", "lostDevices", "locationShares", "sightings",
                "sosEvents", "traffic", "alarms", "phones", "thirdParty", "updateRequests", "hookCalls", "alertListsCleared"}) {
            if (!state.has(list)) {
                put(state, list, new JSONArray());
            }
        }
        // Port 0 lets the system pick a free port, which getPort then reports; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /**
     * args[0] is the data file and args[1] the optional port, 8080 by default; after main returns,
     * the pool's non-daemon threads keep the JVM serving.
     */
    public static void main(String[] args) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        WebServiceStandIn standIn = new WebServiceStandIn(data, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Web service stand-in on http://127.0.0.1:" + standIn.getPort() + PREFIX);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every request received, as "METHOD path body". */
    public List<String> getRequests() {
        // Copying under the list's own lock keeps another thread from adding while the copy
        // iterates.
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * Locks on this, the same lock every answer runs under, but hands out the live object rather
     * than a copy.
     */
    public synchronized JSONObject getState() {
        return state;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        // Logged before the token check, so refused requests show in getRequests too.
        requests.add(method + " " + path + " " + body);
        String token = exchange.getRequestHeaders().getFirst("x-access-token");
        int status = 200;
        String answer;
        // The x-access-token header must equal the state's "token" string; otherwise the answer is
        // 401 and no state is touched.
        if (token == null || !token.equals(state.optString("token"))) {
            status = 401;
            answer = "{\"error\":\"unauthorized\"}";
        } else {
            try {
                // One lock for all routing, so changes to the shared state from the four threads
                // never interleave.
                synchronized (this) {
                    answer = answer(method, path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path, body);
                }
                // A null answer means no route or no such record, giving 404.
                if (answer == null) {
                    status = 404;
                    answer = "{\"error\":\"not found\"}";
                }
            } catch (JSONException | RuntimeException e) {
                status = 400;
                answer = "{\"error\":\"" + e.getMessage() + "\"}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String method, String path, String body) throws JSONException {
        String[] parts = path.split("/");
        String ok = "{\"status\":\"ok\"}";
        // The route key is the method plus the first one or two path segments, e.g. "GET
        // devices/get/AB12" gives parts [devices, get, AB12] and key "GET devices/get"; later
        // segments are read from parts.
        switch (method + " " + parts[0] + (parts.length > 1 ? "/" + parts[1] : "")) {
            case "GET devices/get":
                // Exactly "devices/get" lists all own devices; any longer path looks up its last
                // segment as a DUUID.
                if (parts.length == 2) {
                    return outgoing(list("devices")).toString();
                }
                JSONObject device = findDevice(parts[parts.length - 1]);
                return device == null ? null : outgoing(device).toString();
            case "POST devices/change":
                // A path longer than three segments takes a JSON array body of changes; otherwise
                // the body is a single change object.
                JSONArray changes = parts.length > 3 ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
                for (int i = 0; i < changes.length(); i++) {
                    JSONObject change = changes.getJSONObject(i);
                    JSONObject known = findDevice(change.getString("DUUID"));
                    // A position older than the one known is not taken.
                    if (known != null && change.optLong("LAST_SEEN") >= known.optLong("LAST_SEEN")) {
                        // Only these four keys are copied; other keys in the change are ignored.
                        for (String key : new String[] {"LAST_SEEN", "LATITUDE", "LONGITUDE", "BATTERY"}) {
                            if (change.has(key)) {
                                known.put(key, change.get(key));
                            }
                        }
                    }
                }
                return ok;
            case "POST devices/request":
                list("updateRequests").put(new JSONObject(body));
                return ok;
            case "PUT devices/upload":
                // parts[2] is the DUUID, so a bare "devices/upload" throws and gives 400.
                JSONObject uploaded = findDevice(parts[2]);
                if (uploaded == null) {
                    return null;
                }
                JSONObject settings = new JSONObject(body);
                for (String key : names(settings)) {
                    // Every other key of the body replaces or adds to the stored device.
                    if (!key.equals("id")) {
                        uploaded.put(key, settings.get(key));
                    }
                }
                return ok;
            case "PUT devices/third-party":
                list("thirdParty").put(new JSONObject(body));
                return ok;
            case "GET devices/lost":
                // Latitude and longitude come from segments 2 and 3, e.g.
                // "devices/lost/37.9/23.7".
                return lostNear(Double.parseDouble(parts[2]), Double.parseDouble(parts[3])).toString();
            case "POST devices/found":
            case "POST devices/anonymously-found":
                JSONObject sighting = new JSONObject(body);
                // The sighting is stored tagged with its route, "found" or "anonymously-found".
                list("sightings").put(sighting.put("type", parts[1]));
                JSONArray lost = list("lostDevices");
                for (int i = 0; i < lost.length(); i++) {
                    // Only the first lost entry with that DUUID, ignoring case, is removed.
                    if (lost.getJSONObject(i).getString("DUUID").equalsIgnoreCase(sighting.getString("DUUID"))) {
                        lost.remove(i);
                        break;
                    }
                }
                // Also covers shared devices, since findDevice searches both lists.
                JSONObject own = findDevice(sighting.getString("DUUID"));
                if (own != null) {
                    own.put("REPORTED_LOST", 0);
                }
                return ok;
            // Matches only the bare path; "share-device/x" gives the key "GET share-device/x" and
            // ends in 404.
            case "GET share-device":
                return outgoing(list("sharedDevices")).toString();
            case "GET location-share":
                return outgoing(list("locationShares")).toString();
            case "POST location-share/update":
                JSONObject update = new JSONObject(body);
                JSONArray shares = list("locationShares");
                // Every share with the same id is updated, and the answer is the whole list, not
                // just the match.
                for (int i = 0; i < shares.length(); i++) {
                    JSONObject share = shares.getJSONObject(i);
                    if (share.getString("id").equals(update.getString("id"))) {
                        share.put("latitude", update.getDouble("latitude"));
                        share.put("longitude", update.getDouble("longitude"));
                        share.put("last_seen", update.getLong("last_seen"));
                    }
                }
                return outgoing(shares).toString();
            case "DELETE alert-list/delete":
                list("alertListsCleared").put(parts[parts.length - 1]);
                return ok;
            case "POST alarm/create":
                list("alarms").put(new JSONObject(body));
                return ok;
            case "POST location/bulk":
                JSONArray traffic = new JSONArray(body);
                for (int i = 0; i < traffic.length(); i++) {
                    list("traffic").put(traffic.get(i));
                }
                return ok;
            case "POST notify/register":
            case "POST notify/mobile":
                // "via" records which of the two routes registered the phone.
                list("phones").put(new JSONObject(body).put("via", parts[1]));
                return ok;
            case "POST sos/events":
                list("sosEvents").put(new JSONObject(body));
                // The answer is plain text, though handle still labels it application/json.
                return "SOS event received";
            default:
                // Only "webhook/NAME" with exactly two segments; NAME is looked up under the
                // state's "webhooks" object, and its actions are joined with commas.
                if (method.equals("GET") && parts[0].equals("webhook") && parts.length == 2) {
                    JSONObject hook = state.optJSONObject("webhooks") == null ? null : state.getJSONObject("webhooks").optJSONObject(parts[1]);
                    if (hook == null) {
                        return null;
                    }
                    return new JSONObject().put("description", hook.getString("description"))
                            .put("action", join(hook.getJSONArray("actions"))).toString();
                }
                // Any GET under "hooks" is recorded with its path, already stripped of the prefix.
                if (method.equals("GET") && parts[0].equals("hooks")) {
                    list("hookCalls").put(path);
                    return "done " + path;
                }
                return null;
        }
    }

    /**
     * Keeps lost devices within LOST_REACH of the given point, converting their times as outgoing
     * does.
     */
    private JSONArray lostNear(double latitude, double longitude) throws JSONException {
        JSONArray near = new JSONArray();
        JSONArray lost = list("lostDevices");
        for (int i = 0; i < lost.length(); i++) {
            JSONObject device = lost.getJSONObject(i);
            if (distance(latitude, longitude, device.getDouble("LATITUDE"), device.getDouble("LONGITUDE")) <= LOST_REACH) {
                near.put(outgoing(device));
            }
        }
        return near;
    }

    /** Great-circle distance in meters (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Searches own devices before shared ones, ignoring case, and returns the stored object
     * itself, so writes to it change the state.
     */
    private JSONObject findDevice(String duuid) throws JSONException {
        for (String name : new String[] {"devices", "sharedDevices"}) {
            JSONArray devices = list(name);
            for (int i = 0; i < devices.length(); i++) {
                if (devices.getJSONObject(i).getString("DUUID").equalsIgnoreCase(duuid)) {
                    return devices.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /**
     * Throws JSONException for a list absent from the state, which handle turns into 400.
     */
    private JSONArray list(String name) throws JSONException {
        return state.getJSONArray(name);
    }

    /** Times are kept in epoch milliseconds and leave as the ISO text the app parses. */
    private static JSONObject outgoing(JSONObject object) throws JSONException {
        // The text round trip gives a deep copy, so the stored epoch milliseconds stay numbers
        // while the copy carries text.
        JSONObject copy = new JSONObject(object.toString());
        for (String key : new String[] {"LAST_SEEN", "start_time", "end_time", "last_seen"}) {
            // Only numeric values are converted; a time already stored as text goes out unchanged.
            if (copy.has(key) && copy.get(key) instanceof Number) {
                copy.put(key, iso(copy.getLong(key)));
            }
        }
        return copy;
    }

    private static JSONArray outgoing(JSONArray array) throws JSONException {
        JSONArray copy = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            copy.put(outgoing(array.getJSONObject(i)));
        }
        return copy;
    }

    /**
     * iso(0) gives "1970-01-01T00:00:00.000Z", which DateUtils's ".SSSXXX" pattern reads back,
     * since XXX accepts Z.
     */
    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * ["a","b"] gives "a,b"; an empty array gives an empty string.
     */
    private static String join(JSONArray array) throws JSONException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            text.append(i > 0 ? "," : "").append(array.getString(i));
        }
        return text.toString();
    }

    private static List<String> names(JSONObject object) {
        List<String> names = new ArrayList<>();
        object.keys().forEachRemaining(names::add);
        return names;
    }

    /**
     * Wraps the checked JSONException in an IllegalStateException so that callers need not declare
     * it.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops when read returns 0 or -1; the bytes are decoded as UTF-8 only once all are read,
        // so a character split across buffers is not broken.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
