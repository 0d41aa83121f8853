package com.qualaro.robin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.qualaro.robin.kotlin.MyApplicationKt;

import core.app.model.AppConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoBackendsTest {

    @Test
    public void startingThePendingLiveMakesItTheCurrentLive() throws Exception {
        PlatformServer.start();
        JSONObject pending = call("GET", "/v1/live_video/current_pending?appid=" + AppConfig.APP_ID);
        assertEquals("success", pending.getString("status"));
        assertTrue(pending.getString("merchanttoken").length() > 0);
        String liveId = pending.getJSONObject("data").getString("id");
        String streamUrl = pending.getJSONObject("data").getJSONObject("live_video").getString("cdn_stream_url");
        assertEquals("failure", call("GET", "/v1/live_video/current_live?appid=" + AppConfig.APP_ID).getString("status"));
        assertEquals("failure", call("POST", "/qualaro/live_video/start?appid=" + AppConfig.APP_ID + "&agora_uid=7&live_id=nope").getString("status"));

        assertEquals("success", call("POST", "/qualaro/live_video/start?appid=" + AppConfig.APP_ID + "&agora_uid=7&live_id=" + liveId).getString("status"));
        JSONObject current = call("GET", "/v1/live_video/current_live?appid=" + AppConfig.APP_ID);
        assertEquals("success", current.getString("status"));
        assertEquals(streamUrl, current.getJSONObject("data").getJSONObject("live_video").getString("cdn_stream_url"));
        assertTrue(ProductListParser.parseProducts(current.getJSONObject("data"), "").size() > 0);
    }

    @Test
    public void listenersGetWritesAndTheNewestChildren() {
        DatabaseReference comments = MyApplicationKt.databaseHolder.getDatabase().getReference().child("live_video_chats").child("app").child("comments");
        List<String> pushed = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            DatabaseReference child = comments.push();
            child.setValue(i);
            pushed.add(child.getKey());
        }
        List<DataSnapshot> newest = new ArrayList<>();
        comments.limitToLast(15).addValueEventListener(new Listener(newest));
        List<DataSnapshot> count = new ArrayList<>();
        DatabaseReference viewerCount = MyApplicationKt.databaseHolder.getDatabase().getReference().child("live_video_chats/app/viewer_count");
        viewerCount.addValueEventListener(new Listener(count));
        viewerCount.setValue(3);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> keys = new ArrayList<>();
        for (DataSnapshot child : newest.get(newest.size() - 1).getChildren()) {
            assertEquals((long) pushed.indexOf(child.getKey()), child.getValue());
            keys.add(child.getKey());
        }
        assertEquals(pushed.subList(5, 20), keys);
        assertEquals(3L, count.get(count.size() - 1).getValue());
    }

    private static class Listener implements ValueEventListener {
        private final List<DataSnapshot> received;

        Listener(List<DataSnapshot> received) {
            this.received = received;
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            received.add(snapshot);
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    }

    private static JSONObject call(String method, String path) throws InterruptedException {
        JSONObject[] answer = new JSONObject[1];
        ResultCallback<JSONObject> callback = new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                answer[0] = result;
            }

            @Override
            public void onFailure(String errorResponse) {
                throw new AssertionError(errorResponse);
            }
        };
        if (method.equals("GET")) {
            ApiClient.get(AppConfig.BASE_API_URL + path, callback);
        } else {
            ApiClient.post(AppConfig.BASE_API_URL + path, new JSONObject(), callback);
        }
        for (int i = 0; i < 200 && answer[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer[0];
    }
}
