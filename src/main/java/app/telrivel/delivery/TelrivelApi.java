/*
 * Builds requests for the delivery service, sends them through ApiClient and turns the JSON
 * answers into result objects for the caller's callback. Each public call picks a path and either
 * a JSON body with the cart items (sent as POST) or a query string (sent as GET), and passes both
 * to call with one of two parsers: parseLocations for location, store and schedule answers, and
 * parseDates for date lists. A parser that throws on a malformed answer turns the call into a
 * "generic" error. The shared dateFormat is used only by the parsers, which run on the main thread
 * where ApiClient delivers answers.
 */
package app.telrivel.delivery;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.qualaro.robin.api.ApiClient;
import com.qualaro.robin.listener.ResultCallback;

import core.app.model.AppConfig;
import core.app.model.DateAvailabilityResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Telrivel delivery API at AppConfig.TELRIVEL_API_URL: delivery checks by zipcode or
 * position, pickup stores, store schedules and available dates. Calls go through ApiClient, so
 * answers reach the callback on the main thread. A failure whose answer carries no "error" text
 * is reported as "generic".
 */
public class TelrivelApi {

    /** Dates as the API writes them. */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Indexed by delivery type, so the order must stay shipping, local delivery, store pickup to
     * match the type numbers used at checkout.
     */
    private static final String[] CHECKOUT_METHODS = {"Shipping", "Local Delivery", "Store Pickup"};

    /** The delivery location serving the zipcode (an empty one: the first delivery location). */
    public static void checkDeliveryByZipcode(Context context, String zipcode, ResultCallback<StoreLocationResult> callback, JSONArray cartItems) {
        // Posts the cart items plus the zipcode; parseLocations puts the found location in
        // locationId and its weekly slots in daySlots.
        call("/delivery/check", body(cartItems, "zipcode", zipcode), callback, TelrivelApi::parseLocations);
    }

    /** The delivery location whose radius holds the point. */
    public static void checkDeliveryByLocation(Context context, LatLng latLng, ResultCallback<StoreLocationResult> callback, JSONArray cartItems) {
        // body takes only one extra key, so the longitude is added after it; a JSONException here,
        // such as for a non-finite coordinate, becomes an unchecked IllegalArgumentException
        // rather than an error callback.
        JSONObject body = body(cartItems, "lat", latLng.latitude);
        try {
            body.put("lng", latLng.longitude);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        call("/delivery/check", body, callback, TelrivelApi::parseLocations);
    }

    /** The pickup stores, from the given offset in the list. */
    public static void loadPickupLocations(ResultCallback<StoreLocationResult> callback, int offset, JSONArray cartItems) {
        // The offset is sent as a JSON number; the store page passes 0 to get the list from its
        // start.
        call("/pickup/locations", body(cartItems, "offset", offset), callback, TelrivelApi::parseLocations);
    }

    /** A store's weekly day slots and schedule settings. */
    public static void loadPickupSchedule(Context context, String storeId, ResultCallback<StoreLocationResult> callback) {
        // No body means ApiClient sends a GET; the id is URL-encoded, and a null id becomes an
        // empty store_id parameter.
        call("/pickup/schedule?store_id=" + encode(storeId), null, callback, TelrivelApi::parseLocations);
    }

    public static void loadDeliveryDates(ResultCallback<DateAvailabilityResult> callback, String locationId) {
        // The answer must hold a "dates" array, or parseDates throws and the callback gets
        // "generic".
        call("/delivery/dates?location_id=" + encode(locationId), null, callback, TelrivelApi::parseDates);
    }

    public static void loadPickupDates(ResultCallback<DateAvailabilityResult> callback, String storeId) {
        call("/pickup/dates?store_id=" + encode(storeId), null, callback, TelrivelApi::parseDates);
    }

    /** Whether the store is closed for pickup on the weekday ("monday" ... "sunday"). */
    public static boolean isBlackoutDay(PickupStore store, String day) {
        // The match is exact and case-sensitive against the strings of the store's blackout_days
        // array, so "Monday" does not match "monday".
        return store.blackoutDays.contains(day);
    }

    /** The checkout value of delivery type 0 (shipping), 1 (local delivery) or 2 (store pickup). */
    public static String getCheckoutMethod(int type) {
        // A type outside 0 to 2 throws ArrayIndexOutOfBoundsException; there is no default.
        return CHECKOUT_METHODS[type];
    }

    /**
     * Lets call run either parser on the answer; any exception it throws is caught in call and
     * reported as "generic".
     */
    private interface Parser<T> {
        T parse(JSONObject json) throws Exception;
    }

    private static JSONObject body(JSONArray cartItems, String key, Object value) {
        try {
            // put returns the same object, so the chain yields one object holding both keys; a
            // JSONException becomes IllegalArgumentException, thrown to the caller before any
            // request is sent.
            return new JSONObject().put("cart_items", cartItems).put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the catch only satisfies the
            // checked exception; spaces become "+" and reserved characters become percent escapes.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> void call(String path, JSONObject body, ResultCallback<T> callback, Parser<T> parser) {
        // Bridges ApiClient's callback, which reports onFailure with raw text, to the caller's
        // callback, which gets onError with a short error string.
        com.qualaro.robin.api.ResultCallback<JSONObject> answer = new com.qualaro.robin.api.ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                T result;
                try {
                    result = parser.parse(json);
                } catch (Exception e) {
                    e.printStackTrace();
                    // callback.onSuccess sits outside the try, so an exception thrown by the
                    // caller's own success code is not turned into an error report.
                    callback.onError("generic");
                    return;
                }
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(String errorResponse) {
                callback.onError(errorText(errorResponse));
            }
        };
        String url = AppConfig.TELRIVEL_API_URL + path;
        // A null body selects GET; every body built by body() is non-null, so those calls POST.
        if (body == null) {
            ApiClient.get(url, answer);
        } else {
            ApiClient.post(url, body, answer);
        }
    }

    /** The "error" text of a failed call's answer, or "generic" where it has none. */
    private static String errorText(String errorResponse) {
        try {
            // optString gives an empty string when the key is absent, which also maps to
            // "generic"; text that is not a JSON object, such as "HTTP 502" from ApiClient, lands
            // in the catch.
            String error = new JSONObject(errorResponse).optString("error");
            return error.isEmpty() ? "generic" : error;
        } catch (JSONException e) {
            return "generic";
        }
    }

    private static StoreLocationResult parseLocations(JSONObject json) throws Exception {
        StoreLocationResult result = new StoreLocationResult();
        result.locationId = json.optString("location_id");
        JSONArray locations = json.optJSONArray("locations");
        // The null check in the loop condition lets an answer without a locations array give an
        // empty list instead of failing.
        for (int i = 0; locations != null && i < locations.length(); i++) {
            JSONObject l = locations.getJSONObject(i);
            PickupStore store = new PickupStore();
            // id is the only required store field: getString throws when it is missing, failing
            // the whole answer with "generic"; every other field defaults to "".
            store.storeId = l.getString("id");
            store.company = l.optString("company");
            store.address1 = l.optString("address1");
            store.address2 = l.optString("address2");
            store.city = l.optString("city");
            store.state = l.optString("state");
            store.postalCode = l.optString("postal_code");
            store.country = l.optString("country");
            JSONArray blackout = l.optJSONArray("blackout_days");
            for (int j = 0; blackout != null && j < blackout.length(); j++) {
                store.blackoutDays.add(blackout.getString(j));
            }
            result.locations.add(store);
        }
        JSONArray slots = json.optJSONArray("day_slots");
        for (int i = 0; slots != null && i < slots.length(); i++) {
            result.daySlots.add(parseSlot(slots.getJSONObject(i)));
        }
        // Without this key scheduleSettings keeps its empty object, so readers need not check for
        // null.
        if (json.has("schedule_settings")) {
            result.scheduleSettings = json.getJSONObject("schedule_settings");
        }
        // special_slot decides the branch, yet special_date is read with getString, so a
        // special_slot without special_date fails the whole answer; a date not in yyyy-MM-dd form
        // does the same through ParseException.
        if (json.has("special_slot")) {
            result.specialDate = dateFormat.parse(json.getString("special_date"));
            result.specialDateSlot = parseSlot(json.getJSONObject("special_slot"));
        }
        return result;
    }

    /**
     * All three keys are required here: a slot missing location_id, day or times throws
     * JSONException and the whole answer becomes "generic".
     */
    private static PickupDaySlot parseSlot(JSONObject json) throws JSONException {
        PickupDaySlot slot = new PickupDaySlot();
        slot.locationId = json.getString("location_id");
        slot.day = json.getString("day");
        JSONArray times = json.getJSONArray("times");
        for (int i = 0; i < times.length(); i++) {
            slot.times.add(times.getString(i));
        }
        return slot;
    }

    private static DateAvailabilityResult parseDates(JSONObject json) throws Exception {
        DateAvailabilityResult result = new DateAvailabilityResult();
        JSONArray dates = json.getJSONArray("dates");
        for (int i = 0; i < dates.length(); i++) {
            // Each date gets a fresh Calendar in the device's default time zone, set to the start
            // of the day parsed by dateFormat.
            Calendar day = Calendar.getInstance();
            day.setTime(dateFormat.parse(dates.getString(i)));
            result.availableDates.add(day);
        }
        return result;
    }

    /**
     * An answer about locations: the delivery location found (locationId, its day slots and
     * special date), the pickup stores, or a store's schedule.
     */
    public static class StoreLocationResult {
        /**
         * Defaults keep every field non-null except specialDate and specialDateSlot, which stay
         * null when the answer has no special_slot.
         */
        public String locationId = "";
        public List<PickupStore> locations = new ArrayList<>();
        public List<PickupDaySlot> daySlots = new ArrayList<>();
        public JSONObject scheduleSettings = new JSONObject();
        /** The one date whose slot (specialDateSlot) replaces the weekly one; null without one. */
        public Date specialDate;
        public PickupDaySlot specialDateSlot;
    }

    /** A store or delivery location with its address. */
    public static class PickupStore {
        public String storeId = "";
        public String company = "";
        public String address1 = "";
        public String address2 = "";
        public String city = "";
        public String state = "";
        public String postalCode = "";
        public String country = "";
        public List<String> blackoutDays = new ArrayList<>();

        /**
         * Returns storeId; there is no separate location id field.
         */
        public String getLocationId() {
            return storeId;
        }

        public String getCompany() {
            return company;
        }

        public String getAddress1() {
            return address1;
        }

        public String getAddress2() {
            return address2;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getZipcode() {
            return postalCode;
        }

        public String getCountry() {
            return country;
        }
    }

    /** The times a location offers on one weekday ("monday" ... "sunday"). */
    public static class PickupDaySlot {
        String locationId = "";
        String day = "";
        List<String> times = new ArrayList<>();

        public String getLocationId() {
            return locationId;
        }

        public String getDay() {
            return day;
        }

        /**
         * Returns the list itself, so changes a caller makes show in the result object.
         */
        public List<String> getTimes() {
            return times;
        }
    }
}
