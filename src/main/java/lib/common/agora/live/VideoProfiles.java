package lib.common.agora.live;

import io.agora.rtc.video.VideoEncoderConfiguration.VideoDimensions;

/**
 * The video sizes a broadcast can use, indexed by the saved profile index (pref_profile_index).
 */
public class VideoProfiles {
    public static final VideoDimensions[] dimensions = {
            new VideoDimensions(320, 240),
            new VideoDimensions(480, 360),
            new VideoDimensions(640, 360),
            new VideoDimensions(640, 480),
            new VideoDimensions(960, 540),
            new VideoDimensions(1280, 720)
    };
}
