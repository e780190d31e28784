package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.fentabex.ringemail.ui.laac.IdIntent;

import java.io.IOException;

/**
 * Handles the device's C2DM intents on a worker thread: a registration answer goes to
 * onRegistered or onError, a message to onMessage.
 */
public abstract class C2DMBaseReceiver extends IntentService {

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	public abstract void onRegistered(Context context, String registrationId) throws IOException;

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (IdIntent.INTENT_C2DM_REGISTERATION.equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			if (error != null) {
				onError(this, error);
				return;
			}
			try {
				onRegistered(this, intent.getStringExtra("registration_id"));
			} catch (IOException e) {
				onError(this, e.getMessage());
			}
		} else if (IdIntent.INTENT_C2DM_RECEIVE.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
