/*
 * Callback receiving each sampled stats Intent, delivered on the main looper.
 */
package com.quametia.trickstermod.tool.helper;

import android.content.Intent;

public interface StatsListener {
    public void onStats(Intent statsIntent);
}
