/*
 * A Runnable posted by BaseFragment that scrolls the fragment's view back to the vertical offset
 * saved under "scroll_position".
 */
package com.quametia.trickstermod.main;

import android.os.Bundle;

class ScrollRestorer implements Runnable {
    final BaseFragment fragment;
    final Bundle bundle;

    ScrollRestorer(BaseFragment fragment, Bundle bundle) {
        this.fragment = fragment;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        // A missing key reads as 0, which scrolls to the top.
        fragment.fragmentView.setScrollY(bundle.getInt("scroll_position"));
    }
}
