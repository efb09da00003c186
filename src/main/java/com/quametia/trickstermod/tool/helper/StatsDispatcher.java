package com.quametia.trickstermod.tool.helper;

/**
 * Reads owner.statsIntent when it runs, not when it is posted.
 */
class StatsDispatcher implements Runnable {
    final SystemStatsMonitor owner;

    StatsDispatcher(SystemStatsMonitor owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.listener.onStats(owner.statsIntent);
    }
}
