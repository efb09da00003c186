/*
 * Checks the home-screen shortcut flow of ActivityGenerals under Robolectric. The first test finds
 * the picker by resolving ACTION_CREATE_SHORTCUT through the package manager, opens it, taps a row
 * and inspects the shortcut intent it returns. The second test fires such a shortcut intent
 * directly and follows the premium check it triggers through to the licence dialog. Both tests
 * drive activities through AppHost and read their results from shadows, and they rely on the
 * "result" extra carrying a string resource id.
 */
package com.quametia.trickstermod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.quametia.trickstermod.main.ActivityGenerals;
import com.quametia.trickstermod.service.ServiceMediaScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {
    @Test
    public void createShortcutListsFourAndReturnsThePick() {
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        // Resolving the intent, rather than naming the class, also checks the manifest entry:
        // index 0 must be ActivityGenerals, so if another activity came first for this action the
        // assertion below fails.
        List<ResolveInfo> pickers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(create, 0);
        assertEquals(ActivityGenerals.class.getName(), pickers.get(0).activityInfo.name);
        Activity picker = AppHost.start(create.setClassName(RuntimeEnvironment.getApplication(), pickers.get(0).activityInfo.name));

        // The list is taken as the first child of the content frame, so the activity's content
        // view must be the ListView itself; wrapping it in a layout would break this cast.
        ListView list = (ListView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(picker.getString(R.string.adb_over_wifi), list.getAdapter().getItem(0));
        assertEquals(picker.getString(R.string.shortcut_wf_pm), list.getAdapter().getItem(3));

        // Position 1 is the media scanner row, which the assertions on the shortcut name and the
        // "result" extra below depend on.
        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(picker.getString(R.string.media_scanner), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The expected icon follows the icon preference: the stored index picks an IconAuthor
        // constant, and that constant's drawable name is compared, so the check holds whatever
        // icon is set.
        assertEquals(picker.getResources().getResourceName(IconAuthor.values()[AppPrefs.getInstance().getIcon()].getIconResId()),
                icon.resourceName);
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ActivityGenerals.class.getName(), shortcut.getComponent().getClassName());
        // The shortcut carries the chosen row's string resource id as an int under "result"; the
        // second test feeds this same extra back to ActivityGenerals.
        assertEquals(R.string.media_scanner, shortcut.getIntExtra("result", 0));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void runningShortcutWithoutPremiumAsksForTheKey() {
        Intent shortcut = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(),
                ActivityGenerals.class.getName()).putExtra("result", R.string.media_scanner);
        // The runner finishes at once and the premium activity is started afterwards, so the test
        // polls for it instead of reading the started activity straight away.
        Activity runner = AppHost.start(shortcut);
        assertTrue(runner.isFinishing());

        AppHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        Intent premium = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("action_premium", premium.getAction());
        Activity gate = AppHost.start(premium);
        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(gate.getString(R.string.workinprogress_feature), shadowOf(licence).getMessage().toString());

        // The positive button is expected to open AppConstants.premiumUri and close the gate
        // activity.
        licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(AppConstants.premiumUri, shadowOf(gate).getNextStartedActivity().getData());
        assertTrue(gate.isFinishing());
        // No media scan was started.
        Intent service;
        // Drains every service start recorded on the application and fails if any of them targets
        // ServiceMediaScanner, which shows the shortcut did nothing without the key.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertNotEquals(ServiceMediaScanner.class.getName(), service.getComponent().getClassName());
        }
    }
}
