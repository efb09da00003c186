/*
 * Drives a Robolectric app as a device would between test steps. launch resets the shared config,
 * sends a battery broadcast and starts the launcher entry; follow then repeatedly idles the main
 * looper, runs started services and starts any activity of this package that the screen or the
 * application asked for, until twenty quiet rounds pass. Every activity started is kept in
 * started, which latest reads and the next launch tears down. await, sleepIdle and showTab let
 * worker threads run while the main looper is moved on in 16 ms steps.
 */
package com.quametia.trickstermod;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out: it launches the manifest's launcher activity,
 * brings up the activities the app starts, runs the services it starts and sends the sticky
 * battery state.
 */
public final class AppHost {
    /**
     * Grows across all services and is never reset, so each start command gets a new id.
     */
    private static int startId;
    /**
     * Controllers of every activity started since the last launch, in start order.
     */
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    private AppHost() {
    }

    /**
     * Starts the app from its launcher icon and follows it until it settles.
     */
    public static Activity launch() {
        return launch("com.quametia.trickstermod.main.ActivitySplash");
    }

    /**
     * Starts the launcher entry whose screen is the named activity.
     */
    public static Activity launch(String activityName) {
        // A new test starts a new app, but the singletons keep the last one's state: end the
        // last one's screens.
        for (ActivityController<? extends Activity> controller : started) {
            try {
                // Each screen goes through pause, stop and destroy; one already finished throws
                // and is skipped.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        started.clear();
        // Config is reset and the battery state resent before anything starts, so the new app
        // finds a reset config and a sticky battery state.
        ConfigManager.getInstance().reset();
        sendBattery();
        // The query is limited to this package, so only its own launcher entries can match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            ActivityInfo info = entry.activityInfo;
            // An activity-alias reports its real activity in targetActivity; the match is on that
            // name, and that activity is the one started.
            String target = info.targetActivity != null ? info.targetActivity : info.name;
            if (target.equals(activityName)) {
                return follow(start(main.setClassName(info.packageName, target)));
            }
        }
        throw new AssertionError("no launcher entry for " + activityName);
    }

    /**
     * Creates, starts and resumes the activity the intent names.
     */
    public static Activity start(Intent intent) {
        try {
            // The intent must name a component; its class must be an Activity subclass.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start, resume and makes it visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            started.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The screen last brought up; after a recreation this is the new instance.
     */
    public static Activity latest() {
        // Valid only after at least one start; an empty list throws.
        return started.get(started.size() - 1).get();
    }

    /**
     * Runs started services and brings up started activities of this app until nothing new
     * happens; returns the last activity shown.
     */
    public static Activity follow(Activity current) {
        // Settled once nothing has happened for a while (tasks may still run on worker threads).
        for (int quiet = 0; quiet < 20; ) {
            // A condition that is already true only idles the main looper once.
            await(() -> true, 0);
            boolean ran = runServices();
            // Activities started from the screen are looked for first, then ones started through
            // the application context.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // Only this package's activities are brought up; the popped intent for another app, or
            // one with no component, is dropped.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(current.getPackageName())) {
                current = start(next);
                quiet = 0;
            } else if (ran) {
                quiet = 0;
            } else {
                // Twenty quiet rounds of about 10 ms each end the loop; any new activity or run
                // service sets the count back to zero.
                quiet++;
                sleep(10);
            }
        }
        idle();
        return current;
    }

    /**
     * Runs every service the app has started; an IntentService is waited for until it stops.
     */
    public static boolean runServices() {
        boolean ran = false;
        Intent intent;
        // Each intent is popped as it is taken, so a service started while another runs is picked
        // up in the same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ran = true;
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> controller =
                        Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
                Service service = controller.get();
                if (service instanceof IntentService) {
                    // An IntentService works on its own thread and stops itself when done; the
                    // wait allows up to two minutes.
                    await(() -> shadowOf(service).isStoppedBySelf(), 120000);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return ran;
    }

    /**
     * Runs the main looper, moving its clock on so animations go on, until the condition holds;
     * worker threads go on meanwhile.
     */
    public static void await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // The deadline is wall-clock time, not the looper's clock.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Each pass moves the main looper's clock on 16 ms, about one frame, then sleeps 2 ms
            // so worker threads get time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            sleep(2);
        }
        // A final idle runs what the last step posted at the current time.
        idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Picks the tab from the drawer, as a user does in one-pane mode, and lets the drawer close.
     */
    public static Fragment showTab(Activity activity, int position) {
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        // Opened without animation; the close after the click animates, and awaitDrawer steps it.
        drawerLayout.openDrawer(Gravity.START, false);
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // position is passed as the item id too.
        drawer.performItemClick(null, position, position);
        awaitDrawer(drawerLayout, () -> !drawerLayout.isDrawerVisible(Gravity.START));
        // The tab's values load in background tasks.
        sleepIdle(200);
        // Waits up to 20 s for TaskManagerFragment.isRunning to turn false for this activity.
        await(() -> !TaskManagerFragment.isRunning(activity), 20000);
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Runs the drawer's slide on, as frames drawn on a device would, until the condition holds.
     */
    public static void awaitDrawer(DrawerLayout drawerLayout, BooleanSupplier condition) {
        await(() -> {
            // computeScroll moves the drawer's scroller one step, as a drawn frame does on a
            // device.
            drawerLayout.computeScroll();
            return condition.getAsBoolean();
        }, 10000);
    }

    /**
     * Lets worker threads and the main looper run for a while.
     */
    public static void sleepIdle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The timeout is the wanted time plus 5 s, so the wait only fails if the loop stalls.
        await(() -> System.currentTimeMillis() > end, millis + 5000);
    }

    public static void idle() {
        // Runs the main looper's tasks due now without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void sendBattery() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Temperature is in tenths of a degree Celsius, so 325 is 32.5 °C.
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 325);
        battery.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        // Sent sticky so receivers registered later still get this battery state.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }
}
