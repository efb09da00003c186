/*
 * Checks for a separate package when the service is created, by reflectively binding to a service
 * in that package. CheckPackageConnection is the connection and LicenseCheckHandler sits behind
 * incomingMessenger. If the call returns false, the override flag is turned off, a long toast is
 * shown and the service stops; any exception just stops it. onBind returns null, offering no
 * binder of its own.
 */
package com.quametia.trickstermod.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;
import android.widget.Toast;

import com.quametia.trickstermod.AppConstants;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TrApp;

import java.lang.reflect.Method;

import me.timos.br.BugLog;

public class ServiceCheckPackage extends Service {

    final Messenger incomingMessenger = new Messenger(new LicenseCheckHandler(this));
    Messenger replyMessenger = null;
    ServiceConnection connection = new CheckPackageConnection(this);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            TrApp app = TrApp.getInstance();
            // The bind method is looked up by a stored name and called reflectively
            Method bindServiceMethod = app.getClass().getMethod(AppConstants.encodedStringO, Intent.class, ServiceConnection.class, Integer.TYPE);

            BugLog.debug("Start checking status");

            Intent intent = new Intent(AppConstants.encodedStringX);
            intent.setPackage(AppConstants.checkArgument);
            // The invoked method's result is unboxed as a Boolean, and false is logged as the
            // old-key case.
            if (!(Boolean) bindServiceMethod.invoke(this, intent, connection, Context.BIND_AUTO_CREATE)) {
                app.setOverridden(false);
                app.showToastResId(R.string.message_update_donate_key, Toast.LENGTH_LONG);

                BugLog.debug("Old key");

                stopSelf();
            }
        } catch (Exception e) {
            stopSelf();
        }
    }
}
