package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fentabex.ringemail.ui.laac.IdIntent;
import com.fentabex.ringemail.ui.laac.SharedPreferencesManager;
import com.syvino.mobile.lang.IDispatchable;

/**
 * Registration with the device's C2DM service; the registration id and the retry backoff are
 * kept in the app's preferences, where the rest of the app reads "registration_id".
 */
public class C2DMessaging {

	private static final String REGISTRATION_ID = "registration_id";

	private static final String BACKOFF = "c2dm.backoff";

	private static final long DEFAULT_BACKOFF = 30000;

	private static IDispatchable listener;

	/**
	 * Asks the device's C2DM service for a registration id; it answers by a REGISTRATION broadcast.
	 */
	public static void register(Context context, String senderId) {
		Intent intent = new Intent(IdIntent.INTENT_C2DM_REGISTER);
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", senderId);
		try {
			context.startService(intent);
		} catch (RuntimeException e) {
			// no C2DM service on this device: no answer will come
		}
	}

	public static void set_listener(IDispatchable dispatchable) {
		listener = dispatchable;
	}

	/**
	 * Tells the waiting listener that the registration answer has come in.
	 */
	public static void notifyResponse() {
		IDispatchable l = listener;
		if (l != null) l.invoke(900002, 101010, 0, 0, null, null, null);
	}

	public static void setRegistrationId(Context context, String registrationId) {
		SharedPreferencesManager.putString(REGISTRATION_ID, registrationId);
		setBackoff(context, DEFAULT_BACKOFF);
	}

	public static void clearRegistrationId(Context context) {
		SharedPreferencesManager.putString(REGISTRATION_ID, "");
	}

	public static long getBackoff(Context context) {
		return SharedPreferencesManager.getLong(BACKOFF, DEFAULT_BACKOFF);
	}

	public static void setBackoff(Context context, long backoff) {
		SharedPreferencesManager.putLong(BACKOFF, backoff);
	}
}
