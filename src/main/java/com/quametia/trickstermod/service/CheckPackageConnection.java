/*
 * Receives the binding to a remote service, wraps its binder in a Messenger stored on the
 * ServiceCheckPackage, and sends two requests whose replies come back through that service's
 * incomingMessenger. Disconnecting clears the stored Messenger.
 */
package com.quametia.trickstermod.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class CheckPackageConnection implements ServiceConnection {

	final ServiceCheckPackage checkPackage;

	CheckPackageConnection(ServiceCheckPackage checkPackage) {
		this.checkPackage = checkPackage;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Stored on the owning service so it can reach the remote side while bound.
		checkPackage.replyMessenger = new Messenger(service);
		Message msg;
		try {
			msg = Message.obtain(null, 1);
			msg.replyTo = checkPackage.incomingMessenger;
			checkPackage.replyMessenger.send(msg);
			// The message with what 1 goes first, then the one with what 0. A RemoteException ends
			// the sequence and is dropped silently, so no reply follows.
			msg = Message.obtain(null, 0);
			msg.replyTo = checkPackage.incomingMessenger;
			checkPackage.replyMessenger.send(msg);
		} catch (RemoteException ex) {
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		checkPackage.replyMessenger = null;
	}
}
