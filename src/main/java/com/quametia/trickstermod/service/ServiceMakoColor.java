/*
 * Starts ServiceApplySettings every time the screen turns on, for as long as this service exists.
 * The screen-on receiver is registered in onCreate and unregistered in onDestroy, so it only hears
 * broadcasts while the service lives. START_STICKY asks the system to recreate the service after
 * it is killed, which registers the receiver again.
 */
package com.quametia.trickstermod.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps the stored screen colours applied: the kcal values can be lost while the screen is off, so
 * each time it turns on ServiceApplySettings applies them again.
 */
public class ServiceMakoColor extends Service {
    private final BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's action is this class's simple name, and the drawer test checks that
            // action; the component is always ServiceApplySettings.
            startService(new Intent(ServiceMakoColor.class.getSimpleName(), null,
                    ServiceMakoColor.this, ServiceApplySettings.class));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOnReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
