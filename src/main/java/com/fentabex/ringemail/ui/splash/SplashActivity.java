/*
 * Shows a splash screen while a push client service starts, then opens the sign-in screen, or
 * skips the splash when that service is already available. onCreate first handles a launcher
 * create-shortcut request, then isUserOnline, and only otherwise starts the splash thread.
 * onAttachedToWindow registers a receiver for "SERVICE_READY_WL" and schedules PushClientSvc15
 * through AlarmManager; that broadcast clears _active and ends the thread's wait early. The
 * thread's finally block unregisters the receiver and, unless onDestroy set _cancelled, finishes
 * the activity and starts sign-in, adding a shortcut on the first launch.
 */
package com.fentabex.ringemail.ui.splash;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.android.entry.PushClientSvc15;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.ringemail.ui.desktop.DesktopActivity;
import com.fentabex.ringemail.ui.laac.SharedPreferencesManager;
import com.fentabex.ringemail.ui.laac.Tracer;
import com.fentabex.wl.R;

/**
 * Splash activity.
 * 
 */
public class SplashActivity extends Activity {
	// ---------------------------------------------------------
	// FIELDS
	// ---------------------------------------------------------
	protected boolean _active = true;
	/**
	 * The wait loop counts in 100 ms steps, so 10000 allows at most 100 sleeps before the thread
	 * falls through to the sign-in screen.
	 */
	protected int _splashTime = 10000; // time to display the splash screen in
										// ms
	BroadcastReceiver bReceiver;
	/**
	 * Stays null when onCreate returns early through the shortcut or online branch, which is why
	 * onDestroy checks it.
	 */
	private Thread splashThread;
	/**
	 * Written by onDestroy on the main thread and read by the splash thread's finally block, hence
	 * volatile.
	 */
	private volatile boolean _cancelled = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracer.d("SplashActivity.onCreate()");

		// create SharedPreference Instance
		@SuppressWarnings("unused")
		SharedPreferencesManager myPref = new SharedPreferencesManager(this,
				SharedPreferencesManager.spName, Activity.MODE_PRIVATE);
		// The receiver only clears _active; the splash thread notices within its next 100 ms sleep
		// and moves on to the sign-in screen.
		bReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				Tracer.d("Service is ready");
				_active = false;
			}
		};

		// Check if the intent is from shortcut..
		Intent i = getIntent();
		if (i != null) {
			String action = i.getAction();
			// A create-shortcut launch just broadcasts the install request and closes, without
			// showing the splash or contacting the service.
			if (action != null
					&& action.equals(ACTION_CREATE_SHORTCUT)) {
				Tracer
						.d("Received from CREATE_SHORTCUT..");
				addShortcut();
				finish();
				return;
			}
		}

		// if the next screen was already started, return
		if ( isUserOnline() )
			return;

		setContentView(R.layout.splash_screen);
		// thread for displaying the SplashScreen
		splashThread = new Thread() {
			@Override
			public void run() {
				int waited = 0;
				try {
					// Leaves when the ready broadcast clears _active or waited reaches
					// _splashTime; waited grows only while still active, so a ready signal ends
					// the loop on the very next check.
					while (_active && (waited < _splashTime)) {
						sleep(100);
						if (_active) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
					// do nothing
				} finally {
					try {
						// The receiver is registered only once the window attaches, so
						// unregistering can throw; that exception is ignored so the block still
						// reaches the navigation below.
						unregisterReceiver(bReceiver);
					} catch (Exception e1) {
					}
					// The screen was left or recreated; the next screen is not started from here.
					if (_cancelled) {
						return;
					}
					finish();

					// start sign in screen
					boolean bFirstStart = SharedPreferencesManager
							.getBoolean("first_started", true);
					// The flag defaults to true when never stored, so the shortcut is added once
					// and the flag is then set to false.
					if (bFirstStart) {
						addShortcut();
						SharedPreferencesManager.putBoolean("first_started",
								false);
					}

					// The sign-in screen is reached by an action string, so whichever component
					// declares that action receives it.
					Intent intent = new Intent("com.fentabex.wl.WL_START_SIGNIN");
					startActivity(intent);
				}
			}
		};
		splashThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Tracer.d("SplashActivity.onResume()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Tracer.d("SplashActivity.onPause()");
	}

	@Override
	protected void onDestroy() {
		// Must be set before the interrupt: the interrupted thread runs its finally block at once
		// and reads this flag to skip starting the next screen.
		_cancelled = true;
		if (splashThread != null) {
			splashThread.interrupt();
		}
		super.onDestroy();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registers the ready receiver and schedules the service start each time the window
		// attaches.
		bindService();
	}

	private static final String ACTION_CREATE_SHORTCUT = "android.intent.action.CREATE_SHORTCUT";
	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	/**
	 * Builds a launcher intent that points back at this activity and broadcasts it as an install
	 * request; "duplicate" false asks the launcher not to add a second icon.
	 */
	private void addShortcut() {
		Intent shortcutIntent = new Intent();
		shortcutIntent.setClassName("com.fentabex.wl",
				"com.fentabex.ringemail.ui.splash.SplashActivity");
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		Intent intent = new Intent(ACTION_INSTALL_SHORTCUT);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		intent.putExtra("duplicate", false);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource
				.fromContext(this, R.drawable.icon));
		sendBroadcast(intent);
	}

	private static final String ACTION_UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";

	/**
	 * Rebuilds the same target intent and name as addShortcut, so the launcher can match them to
	 * the shortcut that install request created.
	 */
	private void deleteShortcut() {
		Intent shortcutIntent = new Intent();
		shortcutIntent.setClassName("com.fentabex.wl",
				"com.fentabex.ringemail.ui.splash.SplashActivity");
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		Intent intent = new Intent(ACTION_UNINSTALL_SHORTCUT);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		sendBroadcast(intent);
	}

	private void bindService() {
		// register broadcast receiver
		IntentFilter filter = new IntentFilter("SERVICE_READY_WL");
		registerReceiver(bReceiver, filter);
		// intent for the push client service PushClientSvc15
		Intent intent = new Intent(this, PushClientSvc15.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent
		// rather than create new ones.
		PendingIntent pi = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// start alarm manager
		AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
		// RTC_WAKEUP about 100 ms from now starts the service shortly after, and the device wakes
		// for it if asleep.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, pi);
	}

	/**
	 * returns <i>true</i> if the service is available and the next screen
	 * was started, <i>false</i> otherwise
	 * 
	 * @return <tt>java.lang.boolean</tt>
	 */
	private boolean isUserOnline() {
		// A non-null "app.serv" attribute means a PushClientService is already held in the shared
		// application context.
		PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
		Intent intent;
		String scheme;
		String dataString;

		// The scheme and mailto recipient are stored before the service check, so they are
		// recorded whether or not the splash is skipped.
		scheme = getIntent().getScheme();
		dataString = getIntent().getDataString();
		if (scheme != null) {
			ApplicationContext.setProperty("scheme",scheme);
			if (scheme.equals("mailto")) {
				String recipientEmailAddr = getFormattedEmailAddress(dataString, scheme);
				ApplicationContext.setProperty("recipient",recipientEmailAddr);
				ApplicationContext.setProperty("emailID",recipientEmailAddr);
			}
		}

		if (service != null) {
			// get session state
			int session_state = service.stream.get_session_state();
			// 1 means the session is running
			if (session_state == 1) {
				// Launch Desktop
				Tracer.d("SESSION_STATE_RUNNING");
				intent = new Intent(this, DesktopActivity.class);
			} else {
				// Launch Sign In Screen
				Tracer.d("!SESSION_STATE_RUNNING");
				intent = new Intent("com.fentabex.wl.WL_START_SIGNIN");
			}

			// start next screen
			startActivity(intent);
			// finish this activity
			finish();
			// True makes onCreate return before the splash layout and thread are set up.
			return true;
		}
		return false;
	}

	/**
	 * Method to obtain formatted email address. <br>
	 * Strips the scheme prefix and decodes the first "%40" into "@". <br>
	 * 
	 * @return <tt>java.lang.String</tt>
	 */
	public String getFormattedEmailAddress(String dataString, String scheme) {
		String newString = scheme + ":";
		if (dataString.startsWith(newString)) {
			dataString = dataString.replaceFirst(newString, "");
		}
		if (dataString.indexOf("%40") != -1) {
			dataString = dataString.replaceFirst("%40", "@");
		}
		return dataString;

	}
}
