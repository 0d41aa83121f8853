/*
 * Holds the latest figures for one remote video beyond those of StatsItem and appends them, one
 * topic per line, to the base text.
 */
package lib.common.agora.live.stats;

/**
 * The stats of a remote video: also its delays, audio loss and audio quality.
 */
public class RemoteStats extends StatsItem {
    private int delay;
    private int networkTransportDelay;
    private int jitterBufferDelay;
    private int audioLossRate;
    /**
     * Starts empty rather than null, so the text reads "quality " with nothing after it until a
     * rating is set.
     */
    private String audioQuality = "";

    public RemoteStats(int uid) {
        super(uid);
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setNetworkTransportDelay(int networkTransportDelay) {
        this.networkTransportDelay = networkTransportDelay;
    }

    public void setJitterBufferDelay(int jitterBufferDelay) {
        this.jitterBufferDelay = jitterBufferDelay;
    }

    public void setAudioLossRate(int audioLossRate) {
        this.audioLossRate = audioLossRate;
    }

    public void setAudioQuality(String audioQuality) {
        this.audioQuality = audioQuality;
    }

    @Override
    public String toString() {
        // With delay 120, transport 40 and jitter 60 the added lines read "video delay 120ms" and
        // "audio net/jitter 40/60ms".
        return super.toString() + "\nvideo delay " + delay + "ms\naudio net/jitter " + networkTransportDelay + "/"
                + jitterBufferDelay + "ms\naudio loss " + audioLossRate + "%, quality " + audioQuality;
    }
}
