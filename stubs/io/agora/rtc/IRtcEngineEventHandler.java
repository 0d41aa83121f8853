/*
 * Only a few of the Agora SDK's callbacks and statistics fields are declared here, while the SDK's
 * handler and stats classes have many more.
 */
package io.agora.rtc;

/**
 * Stand-in for the Agora RTC engine's event handler (see RtcEngine): the callbacks the app
 * overrides, each doing nothing unless overridden, and the statistics they carry.
 */
public abstract class IRtcEngineEventHandler {

    public static class RtcStats {
        public int lastmileDelay;
        public int txVideoKBitRate;
        public int rxVideoKBitRate;
        public int txAudioKBitRate;
        public int rxAudioKBitRate;
        public double cpuAppUsage;
        public int txPacketLossRate;
        public int rxPacketLossRate;
    }

    public static class LocalVideoStats {
        public int sentFrameRate;
    }

    public static class RemoteVideoStats {
        public int uid;
        public int width;
        public int height;
        public int rendererOutputFrameRate;
        public int delay;
    }

    public static class RemoteAudioStats {
        public int uid;
        public int quality;
        public int networkTransportDelay;
        public int jitterBufferDelay;
        public int audioLossRate;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onStreamMessage(int uid, int streamId, byte[] data) {
    }

    public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached) {
    }

    public void onStreamInjectedStatus(String url, int uid, int status) {
    }

    public void onLocalVideoStats(LocalVideoStats stats) {
    }

    public void onConnectionLost() {
    }

    public void onRtmpStreamingStateChanged(String url, int state, int errCode) {
    }

    public void onLocalVideoStateChanged(int localVideoState, int error) {
    }

    public void onRtcStats(RtcStats stats) {
    }

    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
    }

    public void onRemoteVideoStats(RemoteVideoStats stats) {
    }

    public void onRemoteAudioStats(RemoteAudioStats stats) {
    }
}
