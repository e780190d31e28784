package com.fentabex.ringemail.ui.laac;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the notification that NotificationHandler hands over in the extras "notification" and
 * "id".
 */
public class NotificationIntentService extends IntentService {

	public NotificationIntentService() {
		super("NotificationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Notification notification = intent.getParcelableExtra("notification");
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(intent.getIntExtra("id", 0), notification);
	}
}
