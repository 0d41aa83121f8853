package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Stand-in for the platform API server (live video endpoints and the live video survey): a JDK
 * HttpServer on 127.0.0.1 at the port of the settings' base_api_url, answering from the apps, lives
 * and products in stubs/stubserver/platform-data.json. start and stop of a live change its state;
 * current_pending and current_live answer from that state. Every start() reloads the data file.
 */
public class PlatformServer {

    private static final String DATA_FILE = "stubs/stubserver/platform-data.json";
    private static HttpServer server;
    private static JSONObject data;

    public static synchronized void start() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        if (server != null) {
            return;
        }
        server = StubHttp.start("base_api_url", PlatformServer::handle);
    }

    /** The live as the server holds it now (state, agora_uid, reviews). */
    public static synchronized JSONObject live(String appId, String liveId) throws JSONException {
        return findLive(data.getJSONObject("apps").getJSONObject(appId), liveId, null, false);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        synchronized (PlatformServer.class) {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer = answer(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), StubHttp.params(exchange.getRequestURI().getRawQuery()), body);
            } catch (JSONException e) {
                answer = failure("Error!!", "Bad request: " + e.getMessage());
            }
        }
        StubHttp.reply(exchange, answer == null ? 404 : 200, answer == null ? "{\"status\":\"failure\",\"error_message\":\"Not found\"}" : answer.toString());
    }

    private static JSONObject answer(String request, Map<String, String> params, String body) throws JSONException {
        switch (request) {
            case "GET /v1/live_video/current_pending":
                return currentPending(params.get("appid"));
            case "GET /v1/live_video/current_live":
                return currentLive(params.get("appid"));
            case "POST /qualaro/live_video/start":
                return changeState(params, "live");
            case "POST /qualaro/live_video/stop":
                return changeState(params, "ended");
            case "POST /v4/blynk/liveVideoSurvey":
                return recordSurvey(new JSONObject(body));
            default:
                return null;
        }
    }

    /** The app's live that has not ended yet, with the merchant's sign-in token. */
    private static JSONObject currentPending(String appId) throws JSONException {
        JSONObject app = data.getJSONObject("apps").optJSONObject(String.valueOf(appId));
        if (app == null) {
            return failure("Error!!", "Unknown app " + appId);
        }
        JSONObject live = findLive(app, null, "ended", false);
        if (live == null) {
            return failure("No live video", "There is no live video scheduled. Schedule one from the dashboard first.");
        }
        JSONObject result = new JSONObject();
        result.put("id", live.getString("id"));
        if (live.has("setup_done")) {
            result.put("setup_done", live.getBoolean("setup_done"));
        } else {
            result.put("products", products(live));
        }
        result.put("live_video", new JSONObject(live, new String[]{"agora_appid", "cdn_stream_url"}));
        return success(result).put("merchanttoken", app.getString("merchant_token"));
    }

    /** The app's running live, its products and the app's price format. */
    private static JSONObject currentLive(String appId) throws JSONException {
        JSONObject app = data.getJSONObject("apps").optJSONObject(String.valueOf(appId));
        if (app == null) {
            return failure("Error!!", "Unknown app " + appId);
        }
        JSONObject live = findLive(app, null, "live", true);
        if (live == null) {
            return failure("No live video", "No live video is running now.");
        }
        JSONObject result = new JSONObject();
        result.put("live_video", new JSONObject(live, new String[]{"id", "campaign_id", "current_index", "cdn_stream_url"}));
        result.put("products", products(live));
        result.put("priceFormat", app.getString("price_format"));
        result.put("currency_decimal_places", app.getInt("currency_decimal_places"));
        return success(result);
    }

    private static JSONObject changeState(Map<String, String> params, String state) throws JSONException {
        JSONObject app = data.getJSONObject("apps").optJSONObject(String.valueOf(params.get("appid")));
        JSONObject live = app == null ? null : findLive(app, params.get("live_id"), null, false);
        if (live == null) {
            return failure("Error!!", "Unknown live " + params.get("live_id"));
        }
        live.put("state", state);
        if (params.containsKey("agora_uid")) {
            live.put("agora_uid", params.get("agora_uid"));
        }
        return success(new JSONObject().put("id", live.getString("id")).put("state", state));
    }

    private static JSONObject recordSurvey(JSONObject survey) throws JSONException {
        JSONObject app = data.getJSONObject("apps").optJSONObject(survey.optString("appId"));
        JSONObject live = app == null ? null : findLive(app, survey.optString("liveId"), null, false);
        if (live == null) {
            return failure("Error!!", "Unknown live " + survey.optString("liveId"));
        }
        live.append("reviews", survey);
        return success(new JSONObject());
    }

    /** The first live with the given id (any id when null) whose state is, or is not, the given one. */
    private static JSONObject findLive(JSONObject app, String id, String state, boolean stateIs) {
        JSONArray lives = app.optJSONArray("lives");
        for (int i = 0; lives != null && i < lives.length(); i++) {
            JSONObject live = lives.optJSONObject(i);
            if ((id == null || id.equals(live.optString("id")))
                    && (state == null || state.equals(live.optString("state")) == stateIs)) {
                return live;
            }
        }
        return null;
    }

    private static JSONArray products(JSONObject live) throws JSONException {
        JSONArray ids = live.optJSONArray("products");
        JSONArray all = data.getJSONArray("products");
        JSONArray products = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            for (int j = 0; j < all.length(); j++) {
                if (all.getJSONObject(j).getString("id").equals(ids.getString(i))) {
                    products.put(all.getJSONObject(j));
                }
            }
        }
        return products;
    }

    private static JSONObject success(JSONObject result) throws JSONException {
        return new JSONObject().put("status", "success").put("data", result);
    }

    private static JSONObject failure(String title, String message) {
        try {
            return new JSONObject().put("status", "failure").put("error_title", title).put("error_message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
