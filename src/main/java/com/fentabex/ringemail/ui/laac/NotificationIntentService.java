package com.fentabex.ringemail.ui.laac;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Posts the notification that NotificationHandler hands over in the extras "notification" and
 * "id"; in the silent hours it comes without sound and vibration.
 */
public class NotificationIntentService extends IntentService {

	public NotificationIntentService() {
		super("NotificationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Notification notification = intent.getParcelableExtra("notification");
		if (isSilentNow(Calendar.getInstance())) {
			notification.sound = null;
			notification.vibrate = null;
			notification.defaults &= ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		}
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(intent.getIntExtra("id", 0), notification);
	}

	/**
	 * Smart silent (9900) is on, today (9901 Monday to 9907 Sunday) is chosen and the hour is from
	 * the start (9908) up to the end (9909), across midnight when the start is later; equal hours
	 * keep the whole day silent.
	 */
	static boolean isSilentNow(Calendar now) {
		if (!SharedPreferencesManager.getBoolean(String.valueOf(SharedID.smartSilent), false)) return false;
		int day = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		if (!SharedPreferencesManager.getBoolean(String.valueOf(SharedID.silentDay1 + day), false)) return false;
		int start = SharedPreferencesManager.getStringToInt(String.valueOf(SharedID.silentStart), 0);
		int end = SharedPreferencesManager.getStringToInt(String.valueOf(SharedID.silentEnd), 0);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		if (start < end) return hour >= start && hour < end;
		return start == end || hour >= start || hour < end;
	}
}
