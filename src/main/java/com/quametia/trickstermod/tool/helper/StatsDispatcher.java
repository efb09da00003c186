package com.quametia.trickstermod.tool.helper;

import android.content.Intent;

/**
 * Hands on a copy of owner.statsIntent taken when it is posted, so the next sampling pass can't
 * change it while the listener reads it.
 */
class StatsDispatcher implements Runnable {
    final SystemStatsMonitor owner;
    final Intent stats;

    StatsDispatcher(SystemStatsMonitor owner) {
        this.owner = owner;
        this.stats = new Intent(owner.statsIntent);
    }

    @Override
    public void run() {
        owner.listener.onStats(stats);
    }
}
