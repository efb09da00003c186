/*
 * Base for screens whose subclasses set fragmentView. It keeps the view's vertical scroll across
 * recreation by saving it under "scroll_position" and restoring it after the view is posted. It
 * also attaches a swipe touch listener when the host activity implements SwipeListener.
 */
package com.quametia.trickstermod.main;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.quametia.trickstermod.main.ui.FragmentTouchListener;
import com.quametia.trickstermod.main.widget.SwipeListener;

public class BaseFragment extends Fragment {
    /**
     * Subclasses assign this in onCreateView; if it is left null, no touch listener is attached
     * and no scroll is saved or restored.
     */
    protected View fragmentView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The restore is posted to the view's queue rather than applied here, so it runs after the
        // view has been laid out.
        if (fragmentView != null) {
            if (getActivity() instanceof SwipeListener) {
                fragmentView.setOnTouchListener(new FragmentTouchListener(getActivity()));
            }
            // Restore the scroll position
            if (savedInstanceState != null) {
                // Restore after the view is drawn
                fragmentView.post(new ScrollRestorer(this, savedInstanceState));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (fragmentView != null) {
            // Only the vertical offset is saved, and ScrollRestorer reads it back under the same
            // key.
            outState.putInt("scroll_position", fragmentView.getScrollY());
        }
        super.onSaveInstanceState(outState);
    }

    // Refreshes the fragment content; subclasses override this
    public void refreshContent() {
        // Do nothing
    }
}
