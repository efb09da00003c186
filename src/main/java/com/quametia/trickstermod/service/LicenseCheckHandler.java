/*
 * Handles reply messages for ServiceCheckPackage. The what code and arg1 set the app's overridden
 * and verified flags. Every handled message then posts an AppEvent, unbinds the connection and
 * stops the service.
 */
package com.quametia.trickstermod.service;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TrApp;
import com.quametia.trickstermod.event.AppEvent;
import com.quametia.trickstermod.event.MainThreadBus;

import java.lang.ref.WeakReference;

class LicenseCheckHandler extends Handler {

	/**
	 * Weak, so a pending message does not keep the service alive. Once the service is collected,
	 * messages are ignored.
	 */
	private WeakReference scannerRef;

	public LicenseCheckHandler(ServiceCheckPackage service) {
		super();
		scannerRef = new WeakReference(service);

	}
	@Override
	public void handleMessage(Message msg) {
		ServiceCheckPackage service = (ServiceCheckPackage) scannerRef.get();
		if (service == null){
			return;
		}
		TrApp app = TrApp.getInstance();
		switch (msg.what) {
			case 0:
				app.setOverridden(true);
				break;
			case -2:
            app.setOverridden(false);
				// Only arg1 5 shows a toast, and only 8 or 9 mark the app verified. Other values
				// just leave it not overridden.
				switch (msg.arg1) {
				case 5:
					app.showToastResId(R.string.message_license_androidpit, Toast.LENGTH_LONG);
					break;
				case 8:
				case 9:
					app.setVerified(true);
					break;
				}
				break;
			case -1:
				app.setOverridden(false);
				break;
		}
		MainThreadBus.getInstance().post(new AppEvent());
		service.unbindService(service.connection);
		service.stopSelf();
	}
}
