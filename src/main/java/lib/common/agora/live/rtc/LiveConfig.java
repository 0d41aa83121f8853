package lib.common.agora.live.rtc;

/**
 * A broadcast's video profile index (see VideoProfiles) and whether stats are shown.
 */
public class LiveConfig {
    private int profileIndex;
    private boolean statsEnabled;

    public int profileIndex() {
        return profileIndex;
    }

    public void setProfileIndex(int profileIndex) {
        this.profileIndex = profileIndex;
    }

    public void setStatsEnabled(boolean statsEnabled) {
        this.statsEnabled = statsEnabled;
    }
}
