package io.agora.rtc.live;

import io.agora.rtc.video.AgoraImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Agora RTC engine's RTMP transcoding settings (see io.agora.rtc.RtcEngine): the
 * output size and rate, the watermark and the users placed in the output.
 */
public class LiveTranscoding {

    public static class TranscodingUser {
        public int uid;
        public int x;
        public int y;
        public int width;
        public int height;
        public int audioChannel;
    }

    public int width;
    public int height;
    public int videoBitrate;
    public int videoFramerate;
    public AgoraImage watermark;
    public final List<TranscodingUser> users = new ArrayList<>();

    public int addUser(TranscodingUser user) {
        users.add(user);
        return users.size();
    }
}
