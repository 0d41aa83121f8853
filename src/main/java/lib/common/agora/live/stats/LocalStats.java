/*
 * Holds the latest figures for the broadcaster's own video on top of those StatsItem keeps. Each
 * figure is set on its own by its setter, and the whole set is printed as one text block after the
 * base lines.
 */
package lib.common.agora.live.stats;

import java.util.Locale;

/**
 * The stats of the local (broadcast) video: also delay, bitrates, CPU use and packet loss.
 */
public class LocalStats extends StatsItem {
    /**
     * Every figure stays 0 until its setter is called, so a block printed before the first report
     * shows zeros.
     */
    private int lastMileDelay;
    private int txVideoBitrate;
    private int rxVideoBitrate;
    private int txAudioBitrate;
    private int rxAudioBitrate;
    private double cpuAppUsage;
    private double cpuAppUsageRatio;
    private int txPacketLossRate;
    private int rxPacketLossRate;

    public LocalStats(int uid) {
        super(uid);
    }

    public void setLastMileDelay(int lastMileDelay) {
        this.lastMileDelay = lastMileDelay;
    }

    public void setTxVideoBitrate(int txVideoBitrate) {
        this.txVideoBitrate = txVideoBitrate;
    }

    public void setRxVideoBitrate(int rxVideoBitrate) {
        this.rxVideoBitrate = rxVideoBitrate;
    }

    public void setTxAudioBitrate(int txAudioBitrate) {
        this.txAudioBitrate = txAudioBitrate;
    }

    public void setRxAudioBitrate(int rxAudioBitrate) {
        this.rxAudioBitrate = rxAudioBitrate;
    }

    public void setCpuAppUsage(double cpuAppUsage) {
        this.cpuAppUsage = cpuAppUsage;
    }

    public void setCpuAppUsageRatio(double cpuAppUsageRatio) {
        this.cpuAppUsageRatio = cpuAppUsageRatio;
    }

    public void setTxPacketLossRate(int txPacketLossRate) {
        this.txPacketLossRate = txPacketLossRate;
    }

    public void setRxPacketLossRate(int rxPacketLossRate) {
        this.rxPacketLossRate = rxPacketLossRate;
    }

    @Override
    public String toString() {
        // Locale.US keeps the decimal point a dot whatever the device language, and %% prints a
        // literal percent sign. With cpu 12.34 and ratio 0.5 the line reads "cpu 12.3% (0.5)".
        return super.toString() + String.format(Locale.US,
                "\nlast mile %dms\nvideo tx/rx %d/%d kbps\naudio tx/rx %d/%d kbps\ncpu %.1f%% (%.1f)\nloss tx/rx %d%%/%d%%",
                lastMileDelay, txVideoBitrate, rxVideoBitrate, txAudioBitrate, rxAudioBitrate, cpuAppUsage,
                cpuAppUsageRatio, txPacketLossRate, rxPacketLossRate);
    }
}
