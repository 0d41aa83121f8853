/*
 * Keeps one video's base figures, fixed to a uid at construction, and prints them as the first
 * lines that LocalStats and RemoteStats extend.
 */
package lib.common.agora.live.stats;

/**
 * The stats shown over one video: its size, frame rate and network quality.
 */
public class StatsItem {
    private final int uid;
    private int width;
    private int height;
    private int frameRate;
    private String txQuality = "";
    private String rxQuality = "";

    public StatsItem(int uid) {
        this.uid = uid;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setTxQuality(String txQuality) {
        this.txQuality = txQuality;
    }

    public void setRxQuality(String rxQuality) {
        this.rxQuality = rxQuality;
    }

    @Override
    public String toString() {
        // With uid 7, 640x360 at 15 fps, tx Good and rx Excellent, the three lines read "uid 7",
        // "640x360 15fps" and "quality tx Good, rx Excellent".
        return "uid " + uid + "\n" + width + "x" + height + " " + frameRate + "fps\nquality tx " + txQuality + ", rx " + rxQuality;
    }
}
