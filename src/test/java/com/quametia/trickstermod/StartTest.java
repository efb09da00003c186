/*
 * Two start-up checks. The first confirms that the launcher entry reaches ActivityTricksterMod
 * with the configuration READY and the drawer's first four entries in order. The second confirms
 * that TricksterUtils.removeDirectory deletes a folder whose path contains a space without
 * touching a sibling named after the part before the space.
 */
package com.quametia.trickstermod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.quametia.trickstermod.main.ActivityTricksterMod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherReachesMainScreenWithScriptTabs() {
        Activity activity = AppHost.launch();

        assertTrue(activity instanceof ActivityTricksterMod);
        assertEquals(ConfigState.READY, ConfigManager.getInstance().getState());
        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals("Info", drawer.getAdapter().getItem(0));
        assertEquals("Tools", drawer.getAdapter().getItem(1));
        assertEquals(activity.getString(R.string.KERNGEN_TAB_LAB), drawer.getAdapter().getItem(2));
        assertEquals(activity.getString(R.string.KERNSPE_TAB_LAB), drawer.getAdapter().getItem(3));
    }

    @Test
    public void scriptsFolderWithSpacesInItsPathIsRemovedAlone() throws Exception {
        File parent = Files.createTempDirectory("data").toFile();
        File files = new File(parent, "app files");
        assertTrue(new File(files, "tricks").mkdirs());
        // "app" is exactly the part of "app files" before the space, so a command that split the
        // path at the space would delete this folder instead; its survival is the check.
        File neighbour = new File(parent, "app");
        assertTrue(neighbour.mkdir());

        TricksterUtils.removeDirectory(files.getPath());
        assertFalse(files.exists());
        assertTrue(neighbour.exists());
    }
}
