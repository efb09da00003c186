/*
 * Robolectric tests of the settings drawer: set-on-boot check boxes and the temperature unit
 * switch write straight into AppPrefs; the delay and grace period dialogs store numbers and
 * relabel their buttons; picking an icon enables only that icon's alias and ends the running home
 * launcher; picking a language or theme recreates the activity; and the colour service answers
 * screen-on by starting the apply service. Each test starts with AppHost.launch, and dialogs are
 * fetched with ShadowDialog.getLatestDialog after the main looper is idled.
 */
package com.quametia.trickstermod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import com.quametia.trickstermod.service.ServiceMakoColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsDrawerTest {
    private static View drawer(Activity activity) {
        // The drawer is the fragment in fragment_settings; its view holds every preference
        // control.
        return activity.getFragmentManager().findFragmentById(R.id.fragment_settings).getView();
    }

    private static AlertDialog open(View drawer, int button) {
        drawer.findViewById(button).performClick();
        // The main looper is idled so the dialog is shown before it is fetched as the latest one.
        AppHost.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(AlertDialog dialog, int position) {
        // The click goes through the shadow list view, which calls the dialog's item listener for
        // that position.
        shadowOf(dialog.getListView()).performItemClick(position);
        AppHost.idle();
    }

    @Test
    public void setOnBootOptionsDelayAndGracePeriod() {
        Activity activity = AppHost.launch();
        View drawer = drawer(activity);
        AppPrefs prefs = AppPrefs.getInstance();
        // The kernel box is clicked rather than set, so the expected value is the opposite of
        // whatever the prefs held before.
        boolean kernel = prefs.isSetOnBoot();
        ((CheckBox) drawer.findViewById(R.id.pref_sob_kernel_settings)).performClick();
        ((CheckBox) drawer.findViewById(R.id.pref_sob_hostname)).setChecked(true);
        ((CheckBox) drawer.findViewById(R.id.pref_sob_sysctl)).setChecked(true);
        ((CheckBox) drawer.findViewById(R.id.pref_sob_notification)).setChecked(false);
        ((Switch) drawer.findViewById(R.id.pref_temp_unit)).setChecked(true);
        assertEquals(!kernel, prefs.isSetOnBoot());
        assertTrue(prefs.isHostnameSetOnBoot());
        assertTrue(prefs.isSysctlSetOnBoot());
        assertFalse(prefs.isSetOnBootNotification());
        assertTrue(prefs.isTempUnitInF());

        AlertDialog delay = open(drawer, R.id.pref_sob_delay);
        ((EditText) delay.findViewById(R.id.textValue)).setText("30");
        delay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(30, prefs.getSetOnBootDelay());
        // The button label is rebuilt from the stored value.
        assertEquals(activity.getString(R.string.pref_sob_delay, "30"),
                ((Button) drawer.findViewById(R.id.pref_sob_delay)).getText().toString());

        // The dirty boot flag is set first so the check below shows a grace period of 0 clears it.
        prefs.setDirtyBoot(true);
        AlertDialog grace = open(drawer, R.id.pref_agp_duration);
        ((EditText) grace.findViewById(R.id.textValue)).setText("0");
        grace.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(0, prefs.getApplyGracePeriod());
        assertFalse(prefs.isDirtyBoot());
        // A grace period of 0 shows as disabled in the label.
        assertEquals("Grace period (min): disabled",
                ((Button) drawer.findViewById(R.id.pref_agp_duration)).getText().toString());
    }

    @Test
    public void iconPickEnablesItsAliasAndEndsHomeLauncher() throws Exception {
        Activity activity = AppHost.launch();
        // A running home launcher, stood in for by a process of this machine.
        Process launcher = new ProcessBuilder("sleep", "60").start();
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "org.example.launcher";
        home.activityInfo.name = "org.example.launcher.Home";
        // Registers a home activity for the MAIN, HOME and DEFAULT query, so the app can find
        // which package is the launcher.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addCategory(Intent.CATEGORY_DEFAULT), home);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                "org.example.launcher", (int) launcher.pid(), null);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));

        // List items follow IconAuthor order, so an icon's ordinal is its position.
        pick(open(drawer(activity), R.id.pref_icon), IconAuthor.NATE.ordinal());
        assertEquals(IconAuthor.NATE.ordinal(), AppPrefs.getInstance().getIcon());
        PackageManager pm = activity.getPackageManager();
        for (IconAuthor icon : IconAuthor.values()) {
            // Exactly one alias ends up enabled, the picked icon's; every other icon's alias is
            // disabled.
            assertEquals(icon == IconAuthor.NATE ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    pm.getComponentEnabledSetting(new ComponentName(activity, icon.getAliasClassName())));
        }
        assertEquals(IconAuthor.NATE.getAuthorName(), ((Button) drawer(activity).findViewById(R.id.pref_icon)).getText());
        // The sleep would last 60 s, so exiting within 10 s means the app ended it.
        assertTrue(launcher.waitFor(10, TimeUnit.SECONDS));
    }

    @Test
    public void languageAndThemeRecreateTheScreen() {
        Activity activity = AppHost.launch();
        AlertDialog languages = open(drawer(activity), R.id.pref_language);
        // One list item per language name.
        assertEquals(TrApp.getInstance().getLanguageNames().length, languages.getListView().getCount());
        // Item 1 is expected to store the locale "en" and set it as the default locale.
        pick(languages, 1);
        assertEquals("en", AppPrefs.getInstance().getLocale());
        assertEquals("en", Locale.getDefault().getLanguage());

        AppHost.idle();
        // latest reads the last started controller, which after recreation returns the new
        // instance.
        Activity recreated = AppHost.latest();
        assertTrue(recreated != activity);
        AlertDialog themes = open(drawer(recreated), R.id.pref_theme);
        // Eight themes are offered.
        assertEquals(8, themes.getListView().getCount());
        pick(themes, 1);
        assertEquals(1, AppPrefs.getInstance().getTheme());
        assertEquals(R.style.Theme_Holo, AppPrefs.getInstance().getThemeStyle());
        // Where the kcal node is missing, as here, there is no colour service switch.
        AppHost.idle();
        // Picking a theme recreates the screen once more.
        assertTrue(AppHost.latest() != recreated);
        assertTrue(drawer(AppHost.latest()).findViewById(R.id.pref_color_service) instanceof android.view.ViewStub);
    }

    @Test
    public void colourServiceReappliesStoredColoursOnScreenOn() {
        AppHost.launch();
        // Started directly so its onCreate registers the screen-on receiver.
        Robolectric.buildService(ServiceMakoColor.class).create().startCommand(0, 1);
        // Only a receiver registered in code, like the service's, gets this broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppHost.idle();
        // peek leaves the intent queued so runServices still runs it afterward.
        Intent apply = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(ServiceMakoColor.class.getSimpleName(), apply.getAction());
        AppHost.runServices();
        // The apply service logs under the TricksterMod tag how many attributes it applied; three
        // are expected here.
        assertTrue(ShadowLog.getLogsForTag("TricksterMod").stream()
                .anyMatch(l -> l.msg.equals("Trickster apply 3 attributes.")));
    }
}
