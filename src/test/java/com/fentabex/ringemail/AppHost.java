package com.fentabex.ringemail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentabex.ringemail.ui.splash.SplashActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.StandInServers;

/**
 * Plays Android's part for the app under Robolectric: launches it as the launcher does, fires the
 * alarms it sets, starts the activities and services it asks for, and idles the main looper while
 * its threads work.
 */
public class AppHost {

	static {
		// a spinner tells of its selection when it is laid out, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	/** The registration id the device's C2DM service gives; none when the device has no Google account. */
	public static String c2dmRegistration;

	/** The exceptions that reached the process's last handler, as Android's would end the process. */
	public static final List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();

	public AppHost() {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
	}

	/** Fires the alarms set for a service now, as if their time had come. */
	public void fireAlarms(Class<?> service) throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
			if (intent == null || intent.getComponent() == null || !intent.getComponent().getClassName().equals(service.getName())) continue;
			((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
			startService(intent);
		}
	}

	public final Application app = RuntimeEnvironment.getApplication();

	public final List<Activity> activities = new ArrayList<Activity>();

	/** Told of each activity that comes on top, with the texts it shows. */
	public java.util.function.BiConsumer<Activity, List<String>> onShow;

	private Activity shown;

	/** The controllers of the activities, and those paused under another one. */
	private final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> controllers = new java.util.HashMap<>();

	private final java.util.Set<Activity> paused = new java.util.HashSet<Activity>();

	/** The user has left the app: nothing comes back on top by itself. */
	private boolean background;

	/** The user leaves the app (Home): the top activity pauses. */
	public void pauseTop() {
		background = true;
		if (paused.add(top())) controllers.get(top()).pause();
	}

	/** The user comes back: the top activity resumes. */
	public void resumeTop() {
		background = false;
		if (paused.remove(top())) controllers.get(top()).resume();
	}

	/** Android destroys a finished activity. */
	public void destroy(Activity finished) {
		if (!paused.remove(finished)) controllers.get(finished).pause();
		controllers.get(finished).stop().destroy();
	}

	/** Activities started for a result: the caller and the request code. */
	private final java.util.Map<Activity, Object[]> callers = new java.util.HashMap<Activity, Object[]>();

	public static StandInServers servers() throws Exception {
		StandInServers servers = StandInServers.start(0);
		servers.useAsProxy();
		return servers;
	}

	/**
	 * Delivers a mail to the stand-in's users by its HTTP side; files are given as name, type and
	 * content triples.
	 */
	public static String deliver(StandInServers servers, String from, String to, String subject, String body, String... files) throws Exception {
		return deliverAs(servers, "mail", from, to, subject, body, files);
	}

	/** Delivers an item of the type: "mail", a feed's "usr" or an admin "sys". */
	public static String deliverAs(StandInServers servers, String type, String from, String to, String subject, String body, String... files) throws Exception {
		String boundary = "----standin";
		StringBuilder form = new StringBuilder();
		String[][] fields = { { "from", from }, { "to", to }, { "subject", subject }, { "body", body }, { "type", type } };
		for (String[] field : fields) form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
				.append(field[0]).append("\"\r\n\r\n").append(field[1]).append("\r\n");
		for (int i = 0; i < files.length; i += 3) form.append("--").append(boundary)
				.append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(files[i]).append("\"\r\nContent-Type: ")
				.append(files[i + 1]).append("\r\n\r\n").append(files[i + 2]).append("\r\n");
		form.append("--").append(boundary).append("--\r\n");
		java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(servers.http.base() + "/deliver").openConnection(java.net.Proxy.NO_PROXY);
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		post.getOutputStream().write(form.toString().getBytes("UTF-8"));
		return new String(post.getInputStream().readAllBytes(), "UTF-8");
	}

	public AppHost launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
		start(SplashActivity.class, launcher);
		return this;
	}

	/** Does the host's part until an activity of the class is showing, or fails after the time. */
	public <T extends Activity> T waitFor(Class<T> type, long millis) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < deadline) {
			step();
			Activity top = top();
			if (type.isInstance(top)) return type.cast(top);
			Thread.sleep(20);
		}
		throw new AssertionError("no " + type.getSimpleName() + " within " + millis + " ms; showing " + top() + " " + texts());
	}

	/** Does the host's part until the condition holds, or fails after 30 seconds. */
	public void until(java.util.function.BooleanSupplier condition) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) step();
		if (!condition.getAsBoolean()) throw new AssertionError("still waiting; showing " + top() + " " + texts());
	}

	/** One round of the host's work. */
	public void step() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.getTriggerAtMs() > System.currentTimeMillis() + 1000 || alarm.operation == null) continue;
			((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (shadowOf(alarm.operation).isServiceIntent()) startService(intent);
			else app.sendBroadcast(intent);
		}
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) startService(intent);
		Activity caller = top();
		org.robolectric.shadows.ShadowActivity.IntentForResult forResult = caller == null ? null : shadowOf(caller).getNextStartedActivityForResult();
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info == null) continue;
			Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			Activity started = start(type, intent);
			if (forResult != null && forResult.intent.filterEquals(intent)) callers.put(started, new Object[] { caller, forResult.requestCode });
		}
		for (java.util.Iterator<java.util.Map.Entry<Activity, Object[]>> it = callers.entrySet().iterator(); it.hasNext(); ) {
			java.util.Map.Entry<Activity, Object[]> entry = it.next();
			if (!entry.getKey().isFinishing()) continue;
			it.remove();
			shadowOf((Activity) entry.getValue()[0]).callOnActivityResult((Integer) entry.getValue()[1],
					shadowOf(entry.getKey()).getResultCode(), shadowOf(entry.getKey()).getResultIntent());
		}
		// as Android does: a result first, then the activity below resumes, then its messages
		Activity top = top();
		if (!background && top != null && paused.remove(top)) controllers.get(top).resume();
		shadowOf(Looper.getMainLooper()).idle();
		if (onShow != null && top != null && top != shown) onShow.accept(shown = top, texts());
	}

	/** Creates and shows an activity; the one it covers is paused. */
	private Activity start(Class<? extends Activity> type, Intent intent) {
		Activity below = top();
		if (below != null && paused.add(below)) controllers.get(below).pause();
		org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		activities.add(controller.get());
		return controller.get();
	}

	private void startService(Intent intent) throws Exception {
		if ("com.google.android.c2dm.intent.REGISTER".equals(intent.getAction())) {
			// the device's C2DM service
			Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName()).addCategory(app.getPackageName());
			app.sendBroadcast(c2dmRegistration == null ? answer.putExtra("error", "ACCOUNT_MISSING") : answer.putExtra("registration_id", c2dmRegistration));
			return;
		}
		if (intent.getComponent() == null) {
			android.content.pm.ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if (info == null) return;
			intent.setClassName(app, info.serviceInfo.name);
		}
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/** The activity on top: the newest one not finishing. */
	public Activity top() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (!activities.get(i).isFinishing()) return activities.get(i);
		}
		return null;
	}

	/** The texts the top activity shows. */
	public List<String> texts() {
		List<String> out = new ArrayList<String>();
		Activity top = top();
		if (top != null) collect(top.getWindow().getDecorView(), out);
		return out;
	}

	/** The first view of the type in the tree. */
	public static View find(View view, Class<?> type) {
		if (type.isInstance(view)) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	/** Draws the view as it shows and saves the picture as a PNG file. */
	public static void savePicture(View view, String file) throws java.io.IOException {
		android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(picture));
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
	}
}
