package io.agora.rtc.video;

/**
 * Stand-in for the Agora RTC engine's image placed on a transcoded stream (see io.agora.rtc.RtcEngine).
 */
public class AgoraImage {
    public String url;
    public int x;
    public int y;
    public int width;
    public int height;
    public int zOrder;
    public double alpha;
}
