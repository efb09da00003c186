/*
 * Checks that neither licence path turns premium on here. The key-package service queued at app
 * start stops itself and leaves premium off. The main screen's server check then leaves both
 * premium and network verification off and shows no toast. The service is built from the exact
 * intent the application queued, so it receives the same component and extras the app sent.
 */
package com.quametia.trickstermod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.quametia.trickstermod.service.ServiceCheckPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenceChecksTest {
    @Test
    public void keyPackageAndRemoteChecksLeavePremiumOff() {
        // The app starts the key-package check when it starts.
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceCheckPackage.class.getName(), check.getComponent().getClassName());
        // Creating the service runs its check at once. isStoppedBySelf shows that it ended on its
        // own rather than being stopped from outside.
        Service service = Robolectric.buildService(ServiceCheckPackage.class, check).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(TrApp.getInstance().isPremium());

        // The main screen asks the licence server, which refuses: nothing is shown, nothing changes.
        ShadowToast.reset();
        AppHost.launch();
        assertFalse(TrApp.getInstance().isPremium());
        assertFalse(TrApp.getInstance().isNetworkVerified());
        assertNull(ShadowToast.getLatestToast());
    }
}
