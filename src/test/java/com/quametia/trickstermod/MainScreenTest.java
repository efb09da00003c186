/*
 * Exercises the main activity's navigation: the left drawer's tab list, the two-pane layout on
 * large screens, horizontal swipes between tabs with an "n/4" position toast, back handling with
 * an open drawer, the options menu's links and About dialog, and the prompt for unapplied changes.
 * Tabs are identified by the class or tag of the fragment in R.id.fragment_container, read through
 * shown. Swipes are simulated by feeding a down, move, up sequence straight into whichever touch
 * listener the fragment's view tree holds. The helper then idles so the posted tab change and
 * toast have happened.
 */
package com.quametia.trickstermod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quametia.trickstermod.main.ActivityTricksterMod;
import com.quametia.trickstermod.main.SettingsFragment;
import com.quametia.trickstermod.main.ToolsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Each test launches a fresh activity and casts it. A different launched class would fail here
     * with a ClassCastException.
     */
    private ActivityTricksterMod main() {
        return (ActivityTricksterMod) AppHost.launch();
    }

    private static Fragment shown(ActivityTricksterMod activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The fragment's view that reports touches to the swipe listener.
     */
    private static View touchable(View view) {
        // Depth-first search, parent before children, returning the first view that has a touch
        // listener. It returns null when no view in the tree has one, and fling then fails on the
        // null view.
        if (shadowOf(view).getOnTouchListener() != null) {
            return view;
        }
        // The instanceof test in the loop condition ends the walk at leaf views, which have no
        // children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = touchable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A horizontal fling as the fragment's view reports it to its touch listener.
     */
    private static void fling(Fragment fragment, float fromX, float toX) {
        // The listener is looked up at swipe time because it may sit on any descendant of the
        // fragment's root.
        View view = touchable(fragment.getView());
        View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        // Three events 20 ms apart at a fixed y of 200: DOWN at fromX, MOVE halfway, UP at toX.
        // For example, 300 to 20 gives x values 300, 160 and 20, a leftward fling that these tests
        // expect to move to the next tab.
        listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
        // Idles so the fragment swap and the position toast posted by the listener are done before
        // the caller checks them.
        AppHost.idle();
    }

    @Test
    public void drawerPickShowsTabOnceDrawerHasClosed() {
        ActivityTricksterMod activity = main();
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        // The start drawer is opened without animation, so it is open at once.
        drawerLayout.openDrawer(Gravity.START, false);
        ListView drawer = activity.findViewById(R.id.left_drawer);

        // Drawer positions count from 0, and position 1 is the Tools tab, as the check after the
        // drawer closes shows.
        drawer.performItemClick(null, 1, 1);
        AppHost.idle();
        // In the single-pane layout the tab change waits for the drawer to close, so right after
        // the click the old tab is still shown.
        assertFalse(shown(activity) instanceof ToolsFragment);

        // Only once the drawer is no longer visible are ToolsFragment and its title in place.
        AppHost.awaitDrawer(drawerLayout, () -> !drawerLayout.isDrawerVisible(Gravity.START));
        assertTrue(shown(activity) instanceof ToolsFragment);
        assertEquals("Tools", activity.getTitle());
    }

    @Test
    @Config(qualifiers = "large")
    public void twoPaneShowsPickedTabAtOnce() {
        ActivityTricksterMod activity = main();
        ListView drawer = activity.findViewById(R.id.left_drawer);

        // With the large qualifier, position 2 shows its SettingsFragment, tagged KERNGEN_TAB,
        // right after idling, with no wait for a drawer to close.
        drawer.performItemClick(null, 2, 2);
        AppHost.idle();

        assertTrue(shown(activity) instanceof SettingsFragment);
        assertEquals("KERNGEN_TAB", shown(activity).getTag());
    }

    @Test
    public void swipesMoveBetweenTabsWithIndicator() {
        ActivityTricksterMod activity = main();

        // From the first tab, a right-to-left fling moves to Tools. The toast counts from 1, so it
        // reads "2/4".
        fling(shown(activity), 300, 20);
        assertTrue(shown(activity) instanceof ToolsFragment);
        assertEquals("2/4", ShadowToast.getTextOfLatestToast());

        // A left-to-right fling goes back to INFOS_TAB at position "1/4".
        fling(shown(activity), 20, 300);
        assertEquals("INFOS_TAB", shown(activity).getTag());
        assertEquals("1/4", ShadowToast.getTextOfLatestToast());

        // At the first tab a further swipe changes nothing and shows no indicator.
        ShadowToast.reset();
        fling(shown(activity), 20, 300);
        assertEquals("INFOS_TAB", shown(activity).getTag());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void backClosesOpenDrawerBeforeLeaving() {
        ActivityTricksterMod activity = main();
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(Gravity.END, false);

        // The first back only closes the open end drawer, so the activity keeps running. The
        // second back, with no drawer open, finishes it.
        activity.onBackPressed();
        AppHost.awaitDrawer(drawerLayout, () -> !drawerLayout.isDrawerVisible(Gravity.END));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuOpensSettingsLinksAndAbout() {
        ActivityTricksterMod activity = main();

        // Settings opens the end drawer rather than starting an activity.
        shadowOf(activity).clickMenuItem(R.id.menuSettings);
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        AppHost.awaitDrawer(drawerLayout, () -> drawerLayout.isDrawerOpen(Gravity.END));

        // Not premium: donate leads to the premium link.
        shadowOf(activity).clickMenuItem(R.id.menuDonate);
        // With premium off, donate starts a VIEW intent to AppConstants.premiumUri, taken from the
        // queue of started activities.
        Intent donate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals(AppConstants.premiumUri, donate.getData());

        // The two arrays are matched by index, so each menu item must stay at the same position as
        // its URI.
        int[] links = {R.id.menuHomepage, R.id.menuChanglog, R.id.menuCommunity, R.id.menuFAQ, R.id.menuTranslate};
        android.net.Uri[] uris = {AppConstants.siteUri, AppConstants.changelogUri, AppConstants.communityUri,
                AppConstants.faqUri, AppConstants.translateUri};
        for (int i = 0; i < links.length; i++) {
            shadowOf(activity).clickMenuItem(links[i]);
            assertEquals(uris[i], shadowOf(activity).getNextStartedActivity().getData());
        }

        shadowOf(activity).clickMenuItem(R.id.menuAbout);
        AppHost.idle();
        // About shows a custom dialog, and its R.id.textTitle view is looked up in the latest
        // dialog.
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.textTitle);
        assertTrue(title.getText().toString().contains("1.0"));
    }

    @Test
    public void menuGroupHiddenUntilReady() {
        // The config manager is reset and the activity is only started, not followed through
        // AppHost.follow, so the menu still hides About.
        ConfigManager.getInstance().reset();
        ActivityTricksterMod activity = (ActivityTricksterMod) AppHost.start(
                new Intent(Intent.ACTION_MAIN).setClassName("com.quametia.trickstermod",
                        ActivityTricksterMod.class.getName()));
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menuAbout).isVisible());

        // After AppHost.follow, preparing the same menu again makes About visible.
        AppHost.follow(activity);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menuAbout).isVisible());
    }

    @Test
    public void leavingTabWithUnappliedChangesAsksFirst() {
        ActivityTricksterMod activity = main();
        // Two leftward flings go from INFOS_TAB through Tools to KERNGEN_TAB. A SWAPPINESS value
        // of "61" is then recorded there without being applied.
        fling(shown(activity), 300, 20);
        fling(shown(activity), 300, 20);
        SettingsFragment settings = (SettingsFragment) shown(activity);
        settings.recordChange("SWAPPINESS", "61");

        // With a change pending, the fling does not leave the tab: KERNGEN_TAB stays shown and a
        // dialog asks first.
        fling(settings, 300, 20);
        assertEquals("KERNGEN_TAB", shown(activity).getTag());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Back leaves it open: only Yes or No go on to the tab already named.
        dialog.onBackPressed();
        AppHost.idle();
        assertTrue(dialog.isShowing());

        // No discards the recorded change and then moves on to KERNSPE_TAB, the tab the fling
        // asked for.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertFalse(settings.hasChanges());
        assertEquals("KERNSPE_TAB", shown(activity).getTag());
    }
}
