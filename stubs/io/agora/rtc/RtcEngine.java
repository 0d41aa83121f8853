package io.agora.rtc;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import io.agora.rtc.live.LiveTranscoding;
import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Agora RTC engine (io.agora.rtc.RtcEngine): its native engine cannot load on the
 * JVM and the served SDK lacks the members the app calls. It keeps the engine's state (preview,
 * channel, audio, beauty effect, RTMP pushes with their transcoding) and reports events to its
 * handler on the main thread. As with the real SDK there is one engine per app: create() while one
 * exists hands the new handler to it. An RTMP push connects to the URL's host and port (1935 when
 * none is given): a refused connection reports state 4 (failure), an accepted one state 2 (running).
 * No video is captured or sent.
 */
public class RtcEngine {

    private static RtcEngine instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IRtcEngineEventHandler handler;
    public boolean previewing;
    public boolean frontCamera = true;
    public boolean localAudioMuted;
    public boolean beautyEnabled;
    public BeautyOptions beautyOptions;
    public String channel;
    /** The running RTMP pushes: URL to transcoding. */
    public final Map<String, LiveTranscoding> rtmpStreams = new ConcurrentHashMap<>();
    /** The view each user's video is drawn in, by uid, until it is set up with no view. */
    public final Map<Integer, VideoCanvas> remoteCanvases = new ConcurrentHashMap<>();

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("An app id is needed");
        }
        if (instance == null) {
            instance = new RtcEngine();
        }
        instance.handler = handler;
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.mainHandler.removeCallbacksAndMessages(null);
            instance = null;
        }
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /** Runs the event on the main thread unless the engine has been destroyed by then. */
    private void report(Runnable event) {
        mainHandler.post(() -> {
            if (instance == this) {
                event.run();
            }
        });
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setClientRole(int role) {
        return 0;
    }

    public int enableVideo() {
        return 0;
    }

    public int setLogFile(String filePath) {
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration configuration) {
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        if (canvas.view == null) {
            remoteCanvases.remove(canvas.uid);
        } else {
            remoteCanvases.put(canvas.uid, canvas);
        }
        return 0;
    }

    public int startPreview() {
        previewing = true;
        report(() -> handler.onLocalVideoStateChanged(1, 0));
        return 0;
    }

    public int stopPreview() {
        previewing = false;
        return 0;
    }

    public int switchCamera() {
        frontCamera = !frontCamera;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int setBeautyEffectOptions(boolean enabled, BeautyOptions options) {
        beautyEnabled = enabled;
        beautyOptions = options;
        return 0;
    }

    /** Joins the channel; a uid of 0 lets the engine pick one, which onJoinChannelSuccess reports. */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channel != null) {
            return -17;
        }
        channel = channelName;
        int uid = optionalUid != 0 ? optionalUid : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
        report(() -> handler.onJoinChannelSuccess(channelName, uid, 0));
        return 0;
    }

    public int leaveChannel() {
        if (channel != null) {
            channel = null;
            report(() -> handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        }
        return 0;
    }

    public int startRtmpStreamWithTranscoding(String url, LiveTranscoding transcoding) {
        new Thread(() -> {
            int state = 4;
            int error = 1;
            Uri uri = Uri.parse(url);
            if (uri.getHost() != null) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 1935), 3000);
                    rtmpStreams.put(url, transcoding);
                    state = 2;
                    error = 0;
                } catch (Exception e) {
                    error = 3;
                }
            }
            int finalState = state;
            int finalError = error;
            report(() -> handler.onRtmpStreamingStateChanged(url, finalState, finalError));
        }).start();
        return 0;
    }

    public int stopRtmpStream(String url) {
        if (url != null) {
            rtmpStreams.remove(url);
        }
        return 0;
    }

    /** Refused (-1) while no RTMP push is running. */
    public int updateRtmpTranscoding(LiveTranscoding transcoding) {
        if (rtmpStreams.isEmpty()) {
            return -1;
        }
        rtmpStreams.replaceAll((url, old) -> transcoding);
        return 0;
    }
}
