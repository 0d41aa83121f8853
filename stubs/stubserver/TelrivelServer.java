package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Telrivel delivery API (an outside service that cannot be reached here): a JDK
 * HTTP server on 127.0.0.1 at the port of settings.json telrivel_api_url, answering the calls of
 * app.telrivel.delivery.TelrivelApi from the locations in stubs/stubserver/telrivel-data.json.
 * Every answer is computed from the request: the location serving a zipcode or a point, the pickup
 * stores, a store's schedule, and the coming days that are available (the weekday has times and is
 * not a blackout day, or it is the location's special date).
 */
public class TelrivelServer {
    private static final String[] WEEKDAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
    private static HttpServer server;
    private static JSONObject data;

    /**
     * Starts the server once per JVM (a test sandbox's own class loader sees a fresh class: the
     * system property tells it the server runs), at the port of the settings' telrivel_api_url.
     */
    public static synchronized void start() throws IOException, JSONException {
        if (server != null || System.getProperty("stubserver.telrivel") != null) return;
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/stubserver/telrivel-data.json")), StandardCharsets.UTF_8));
        server = StubHttp.start("telrivel_api_url", TelrivelServer::handle);
        System.setProperty("stubserver.telrivel", "started");
    }

    /** A failed call: the HTTP status and the text the app shows. */
    private static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            Map<String, String> query = StubHttp.params(exchange.getRequestURI().getRawQuery());
            JSONObject body = new JSONObject("POST".equals(exchange.getRequestMethod()) ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "{}");
            switch (exchange.getRequestURI().getPath()) {
                case "/delivery/check":
                    answer = checkDelivery(body).toString();
                    break;
                case "/pickup/locations":
                    answer = pickupLocations(body).toString();
                    break;
                case "/pickup/schedule":
                    answer = schedule(location(query.get("store_id"), "pickup")).toString();
                    break;
                case "/delivery/dates":
                    answer = dates(location(query.get("location_id"), "delivery")).toString();
                    break;
                case "/pickup/dates":
                    answer = dates(location(query.get("store_id"), "pickup")).toString();
                    break;
                default:
                    throw new Failure(404, "Unknown call " + exchange.getRequestURI().getPath());
            }
        } catch (Failure e) {
            status = e.status;
            answer = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (Exception e) {
            status = 500;
            answer = "{}";
        }
        StubHttp.reply(exchange, status, answer);
    }

    /**
     * By position: the nearest delivery location whose radius holds the point. By zipcode: the
     * delivery location serving it; an empty zipcode means the first delivery location.
     */
    private static JSONObject checkDelivery(JSONObject body) throws Exception {
        cartItems(body);
        JSONArray locations = data.getJSONArray("locations");
        JSONObject found = null;
        if (body.has("lat")) {
            double best = Double.MAX_VALUE;
            for (int i = 0; i < locations.length(); i++) {
                JSONObject l = locations.getJSONObject(i);
                double km = distanceKm(body.getDouble("lat"), body.getDouble("lng"), l.getDouble("lat"), l.getDouble("lng"));
                if (l.getBoolean("delivery") && km <= l.getDouble("radius_km") && km < best) {
                    best = km;
                    found = l;
                }
            }
            if (found == null) throw new Failure(404, "Sorry, we do not deliver to this address yet.");
        } else {
            String zipcode = body.optString("zipcode").trim();
            for (int i = 0; i < locations.length() && found == null; i++) {
                JSONObject l = locations.getJSONObject(i);
                if (l.getBoolean("delivery") && (zipcode.isEmpty() || contains(l.getJSONArray("zipcodes"), zipcode))) {
                    found = l;
                }
            }
            if (found == null) throw new Failure(404, "Sorry, we do not deliver to " + zipcode + " yet.");
        }
        JSONObject answer = schedule(found);
        answer.put("location_id", found.getString("id"));
        answer.put("locations", new JSONArray().put(address(found)));
        JSONObject special = found.optJSONObject("special_date");
        if (special != null) {
            String day = WEEKDAYS[LocalDate.parse(special.getString("date")).getDayOfWeek().getValue() - 1];
            answer.put("special_date", special.getString("date"));
            answer.put("special_slot", slot(found, day, special.getJSONArray("times")));
        }
        return answer;
    }

    /** The pickup stores, from the requested offset. */
    private static JSONObject pickupLocations(JSONObject body) throws Exception {
        cartItems(body);
        JSONArray locations = data.getJSONArray("locations");
        JSONArray stores = new JSONArray();
        for (int i = 0; i < locations.length(); i++) {
            if (locations.getJSONObject(i).getBoolean("pickup")) stores.put(address(locations.getJSONObject(i)));
        }
        JSONArray page = new JSONArray();
        for (int i = body.optInt("offset"); i < stores.length(); i++) page.put(stores.get(i));
        return new JSONObject().put("locations", page);
    }

    private static JSONObject schedule(JSONObject location) throws JSONException {
        JSONArray slots = new JSONArray();
        JSONObject weekly = location.getJSONObject("slots");
        for (String day : WEEKDAYS) {
            if (weekly.has(day)) slots.put(slot(location, day, weekly.getJSONArray(day)));
        }
        return new JSONObject().put("day_slots", slots)
                .put("schedule_settings", new JSONObject().put("days_ahead", data.getInt("days_ahead")));
    }

    /** The coming days (today first) on which the location can be booked. */
    private static JSONObject dates(JSONObject location) throws JSONException {
        JSONArray dates = new JSONArray();
        JSONObject weekly = location.getJSONObject("slots");
        JSONObject special = location.optJSONObject("special_date");
        LocalDate today = LocalDate.now();
        for (int i = 0; i < data.getInt("days_ahead"); i++) {
            LocalDate date = today.plusDays(i);
            String day = WEEKDAYS[date.getDayOfWeek().getValue() - 1];
            boolean open = weekly.has(day) && weekly.getJSONArray(day).length() > 0
                    && !contains(location.getJSONArray("blackout_days"), day);
            if (open || (special != null && special.getString("date").equals(date.toString()))) {
                dates.put(date.toString());
            }
        }
        return new JSONObject().put("dates", dates);
    }

    private static JSONObject location(String id, String kind) throws Exception {
        JSONArray locations = data.getJSONArray("locations");
        for (int i = 0; i < locations.length(); i++) {
            JSONObject l = locations.getJSONObject(i);
            if (l.getString("id").equals(id) && l.getBoolean(kind)) return l;
        }
        throw new Failure(404, "No " + kind + " location " + id + ".");
    }

    private static JSONObject address(JSONObject location) throws JSONException {
        JSONObject store = new JSONObject();
        for (String key : new String[]{"id", "company", "address1", "address2", "city", "state", "postal_code", "country", "blackout_days"}) {
            store.put(key, location.get(key));
        }
        return store;
    }

    private static JSONObject slot(JSONObject location, String day, JSONArray times) throws JSONException {
        return new JSONObject().put("location_id", location.getString("id")).put("day", day).put("times", times);
    }

    private static void cartItems(JSONObject body) throws Failure {
        if (body.optJSONArray("cart_items") == null) throw new Failure(400, "The cart's items are missing.");
    }

    private static boolean contains(JSONArray values, String value) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            if (values.getString(i).equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
