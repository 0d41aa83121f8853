/*
 * Stacks one equal-height cell per uid, each holding a video surface with a stats label on top,
 * and drives a self-rescheduling refresh that fills the labels from the StatsManager. addVideoView
 * registers the stat and starts the loop, run repeats every STATS_REFRESH_MS while stats stay
 * enabled, and detaching from the window cancels any pending run.
 */
package com.qualaro.integrations.agora.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.common.agora.live.stats.StatsItem;
import lib.common.agora.live.stats.StatsManager;

/**
 * Shows the broadcast's videos one under another, each with its stats text over it while stats
 * are enabled; the text is refreshed every second.
 */
public class VideoGridContainer extends LinearLayout implements Runnable {
    private static final long STATS_REFRESH_MS = 1000;

    /**
     * Keyed by uid; in each cell child 0 is the surface and child 1 the stats label, an order run
     * depends on.
     */
    private final SparseArray<FrameLayout> cells = new SparseArray<>();
    private StatsManager statsManager;

    public VideoGridContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setStatsManager(StatsManager statsManager) {
        this.statsManager = statsManager;
    }

    public void addVideoView(int uid, SurfaceView surface, boolean isLocal) {
        // A uid already shown is ignored, so a repeated add does not stack a second cell or
        // register the stat twice.
        if (cells.get(uid) != null) {
            return;
        }
        FrameLayout cell = new FrameLayout(getContext());
        cell.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView statsText = new TextView(getContext());
        statsText.setTextColor(Color.WHITE);
        statsText.setBackgroundColor(0x80000000);
        statsText.setVisibility(View.GONE);
        cell.addView(statsText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cells.put(uid, cell);
        // Height 0 with weight 1 splits the height evenly: with three cells, each gets a third.
        addView(cell, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (statsManager != null && statsManager.isEnabled()) {
            statsManager.addStat(uid, isLocal);
            // Clearing first leaves at most one pending run, so adding several videos does not
            // start parallel loops.
            removeCallbacks(this);
            post(this);
        }
    }

    public void removeVideoView(int uid, boolean isLocal) {
        FrameLayout cell = cells.get(uid);
        if (cell != null) {
            cells.remove(uid);
            removeView(cell);
            if (statsManager != null) {
                statsManager.removeStat(uid);
            }
        }
    }

    /** Refreshes each video's stats text. */
    @Override
    public void run() {
        // Returning without reposting ends the loop; it restarts only when another video is added
        // while stats are enabled.
        if (statsManager == null || !statsManager.isEnabled()) {
            return;
        }
        for (int i = 0; i < cells.size(); i++) {
            StatsItem item = statsManager.getItem(cells.keyAt(i));
            TextView statsText = (TextView) cells.valueAt(i).getChildAt(1);
            statsText.setVisibility(item == null ? View.GONE : View.VISIBLE);
            statsText.setText(item == null ? "" : item.toString());
        }
        postDelayed(this, STATS_REFRESH_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(this);
    }
}
