/*
 * Receives C2DM callbacks from C2DMBaseReceiver and logs each lifecycle step. On registration it
 * stores the ID under "registration_id" in the shared ApplicationContext for other code to read.
 * Incoming messages and errors are only traced here. The constructor passes the sender id string
 * to the base class.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.ringemail.ui.laac.Tracer;

import java.io.IOException;

public class C2DMReceiver extends C2DMBaseReceiver {

	public C2DMReceiver() {
		super("C2DM_SENDER_ID");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("C2DMReceiver.onCreate()");
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		super.onStart(intent, startId);
		System.out.println("C2DMReceiver.onStart()");
	}

	@Override
	public void onRegistered(Context context, String registrationId) throws IOException {
		System.out.println("C2DMReceiver.onRegistered(): Registration ID arrived");
		Tracer.d("C2DMReceiver.onRegistered(): Registration ID arrived");
		// Overwrites any earlier value, so only the latest registration ID is kept.
		ApplicationContext.setProperty("registration_id", registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The trace text names onRegistered although this is the message callback.
		Tracer.d("C2DMReceiver.onRegistered(): Message arrived arrived");
		intent.getExtras();
	}

	@Override
	public void onError(Context context, String errorId) {
		// The errorId is not logged or stored; only a fixed line is traced.
		Tracer.d("C2DMReceiver.onRegistered(): Error occured!");
	}
}
