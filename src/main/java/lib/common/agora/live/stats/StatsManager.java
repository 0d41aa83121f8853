package lib.common.agora.live.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stats of each shown video by uid (0 is the local video), kept only while stats are enabled.
 */
public class StatsManager {
    private static final String[] QUALITIES = {"Unknown", "Excellent", "Good", "Poor", "Bad", "Very bad", "Down"};

    private final Map<Integer, StatsItem> items = new ConcurrentHashMap<>();
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            items.clear();
        }
    }

    /** Starts keeping stats for a video; the local one gets LocalStats. */
    public void addStat(int uid, boolean local) {
        if (enabled && !items.containsKey(uid)) {
            items.put(uid, local ? new LocalStats(uid) : new RemoteStats(uid));
        }
    }

    public void removeStat(int uid) {
        items.remove(uid);
    }

    public StatsItem getItem(int uid) {
        return items.get(uid);
    }

    /** The engine's quality rating (0 unknown to 6 down) as text. */
    public String mapQuality(int quality) {
        return quality >= 0 && quality < QUALITIES.length ? QUALITIES[quality] : QUALITIES[0];
    }

    public void release() {
        items.clear();
    }
}
