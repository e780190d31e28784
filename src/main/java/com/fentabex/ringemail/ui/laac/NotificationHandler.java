/*
 * Builds and posts the app's status-bar notifications, and downloads attachments while showing a
 * progress notification. A NotificationHandler instance must be constructed first, because its
 * constructor fills the static context and NotificationManager that every static method reads;
 * initialized() reports whether that has happened. displayCustomNotification picks sound,
 * vibration and lights from stored preferences. It uses isServiceUp to choose which screen a tap
 * opens, then hands the finished notification to NotificationIntentService through an alarm half a
 * second later. downloadAttachments streams a file to external storage on a background thread,
 * updating and finally cancelling notification 1345, which createDownloadNotification creates.
 */
package com.fentabex.ringemail.ui.laac;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.RemoteViews;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.push.Attachment;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.ringemail.ui.desktop.DesktopActivity;
import com.fentabex.wl.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationHandler {

	/**
	 * Set only by the constructor; every notify or cancel call checks it for null, so before
	 * construction those calls are silently skipped.
	 */
	private static NotificationManager notificationMgr;
	/**
	 * Also set only by the constructor, but displayCustomNotification and
	 * createDownloadNotification use it without a null check, so they need a constructed instance
	 * first.
	 */
	private static Context ctx;
	
	/**
	 * Resolved once when the class loads; downloads go under its ringemail/download subfolder.
	 */
	private static File root = Environment.getExternalStorageDirectory();
	/**
	 * The same id is sent with every custom notification and is the one dismissNotification
	 * cancels.
	 */
	private static int id = 2123;
	
	/**
	 * notificationType 0 is mail and 2 is an admin alert; flashMessage becomes the ticker text,
	 * and header and content become the title and text extras.
	 */
	public static void displayCustomNotification(int notificationType, String flashMessage, String header, String content)
	{
		Notification notification = new Notification(R.drawable.icon, flashMessage, System.currentTimeMillis());					
		// Hide the notification after its selected		
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Alert mode stored under preference key "101", defaulting to 1; a stored value that is
		// not numeric makes parseInt throw NumberFormatException.
		int identifier = Integer.parseInt(SharedPreferencesManager.getString(String.valueOf(101),"1")); 
				
		// Mode 1 sets the per-type tone plus vibration and lights, mode 2 the tone only, and mode
		// 3 vibration and lights only; any other value adds none of these. For example, a stored
		// "2" with a mail notification plays the tone saved under key 1100, with no vibration.
		switch (identifier) {
			case 1: {
				{
					// Tone URIs come from key 1100 for mail and 3100 for admin alerts; any other
					// type gets no sound.
					switch(notificationType) {
						case 0: // mail
							notification.sound = Uri.parse(SharedPreferencesManager.getString(String.valueOf(1100),""));
							break;
						case 2: // admin alert
							notification.sound = Uri.parse(SharedPreferencesManager.getString(String.valueOf(3100),""));
							break;
					}
					notification.defaults |= Notification.DEFAULT_VIBRATE;
					notification.defaults |= Notification.DEFAULT_LIGHTS;
					// Plays the tone on the system audio stream, so the system volume applies.
					notification.audioStreamType = AudioManager.STREAM_SYSTEM;
				}				
				break;
			}
			case 2: {
				{
					switch(notificationType) {
						case 0: // mail
							notification.sound = Uri.parse(SharedPreferencesManager.getString(String.valueOf(1100),""));
							break;
						case 2: // admin alert
							notification.sound = Uri.parse(SharedPreferencesManager.getString(String.valueOf(3100),""));
							break;
					}			
					notification.audioStreamType = AudioManager.STREAM_SYSTEM;
				}				
				break;
			}
			case 3: {
				{
					notification.defaults |= Notification.DEFAULT_VIBRATE;
					notification.defaults |= Notification.DEFAULT_LIGHTS;
				}				
				break;
			}
		}
	    
	    // Any type other than 2 opens the mail view.
	    String action = (notificationType == 2) ? 
	    		"com.fentabex.wl.WL_ADMIN_VIEW" : "com.fentabex.wl.WL_MAIL_VIEW";
	    
	    // Without a running session, a tap goes to the app's start action instead of a mail or
	    // admin view.
	    if (!NotificationHandler.isServiceUp()) {
	    	Tracer.d("NotificationHandler.displayCustomNotification(): Service not up. So, direct to login screen.");
	    	action = "com.fentabex.wl.WL_INIT_APP";
	    }
	    
	    // Direct to a new activity
	    Intent notificationIntent = new Intent(action);
	    // CLEAR_TOP reuses an existing instance of the target activity and closes the activities
	    // above it, instead of stacking another copy.
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    
	    PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
	    notification.contentIntent = contentIntent;
	    notification.extras.putString(Notification.EXTRA_TITLE, header);
	    notification.extras.putString(Notification.EXTRA_TEXT, content);
				    
	    // Post the notification shortly afterwards through NotificationIntentService
	    Intent siIntent=new Intent(ctx, NotificationIntentService.class);
	    // The notification travels as a Parcelable extra under "notification", together with the
	    // fixed id under "id".
	    siIntent.putExtra("notification", notification);
	    siIntent.putExtra("id", id);
	    // With the fixed request code 1 and FLAG_UPDATE_CURRENT there is one pending service
	    // intent; a second call inside the delay overwrites its extras, so only the newest
	    // notification is delivered.
	    PendingIntent si=PendingIntent.getService(ctx, 1,
	                                              siIntent,
	                                              PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager mgr=(AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
	    // RTC_WAKEUP fires 500 ms from now even if the device is asleep.
	    mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+500, si);
	}
	
	/**
	 * True only when a service is registered as "app.serv" and its stream reports session state 1;
	 * a missing service or any other state gives false.
	 */
	public static boolean isServiceUp() {
		boolean status = false;
		PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
		if (service != null) {
			int session_status = service.stream.get_session_state();
			if (!(session_status == 1)) {
				Tracer.d("Session NOT RUNNING...!");
			}
			else
				status = true;
		}
		else
			status = false;
		
		return status;
	}
	
	/**
	 * Cancels the custom notification posted under id; does nothing before the constructor has
	 * run.
	 */
	public static void dismissNotification() {
		if (notificationMgr != null) {
			notificationMgr.cancel(id);
		}
	}
	public NotificationHandler(Context context){
		ctx = context;
		notificationMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * True once a constructor has stored both the context and the NotificationManager.
	 */
	public static boolean initialized() {
		return ((ctx!=null) && (notificationMgr!=null));
	}

	/**
	 * The progress notification is created on the caller's thread, then one unmanaged thread per
	 * call does the transfer and this method returns at once.
	 */
	public static void downloadAttachments(final Attachment attachment) {
		final Notification notif = createDownloadNotification(attachment.name);
		Thread downloader= new Thread() {
			@Override
			public void run() {
				File partial = null;
				try{
					
					String url = attachment.url_download;
					if (!url.startsWith("http"))
						url = "http://" + url;
					
					Tracer.d("URL : " + url);
					PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
					// Adds the push session id as the asid parameter; if no service is registered,
					// the resulting NullPointerException lands in the catch, which cancels the
					// progress notification.
					url += "&asid=" + service.stream.session_info.id;
					
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
					c.setRequestMethod("GET");
					c.setDoOutput(false);
					c.connect();
					
					File dir = new File(root, "ringemail/download");
					dir.mkdirs();
					
					// Only the last path segment of the name is kept, split at its last dot:
					// "a.b.pdf" gives base "a.b" and extension ".pdf".
					String name = new File(attachment.name).getName();
					int index = name.lastIndexOf('.');
					String filename;
					String fileext;
					if (index != -1) {
						filename = name.substring(0, index);
						fileext = name.substring(index);
					} else {
						filename = name;
						fileext = "";
					}
					int counter = 1;
                    // The counter is appended to the growing base name: if "report.pdf" and
                    // "report (1).pdf" both exist, the file becomes "report (1) (2).pdf".
                    while(new File(dir,filename+fileext).exists()) {
                    	filename = filename + " ("+counter+")";
                    	counter++;
                    }
					File attachmentFile = new File(dir, filename + fileext);
					// The canonical parent must equal the download folder, so a name such as ".."
					// that resolves elsewhere is rejected before any file is opened.
					File attachmentDir = attachmentFile.getCanonicalFile().getParentFile();
					if (attachmentDir == null || !attachmentDir.equals(dir.getCanonicalFile())) {
						c.disconnect();
						throw new IOException("Invalid attachment name: " + attachment.name);
					}
					FileOutputStream out = new FileOutputStream(attachmentFile);
					// Recorded only after the file is created, so the catch deletes this call's
					// own partial file and nothing else.
					partial = attachmentFile;
					
					InputStream in = c.getInputStream();
					
					int totalByte = c.getContentLength();
					int downloaded = 0;
					
					byte[] buffer = new byte[1024];
					int len1 = 0;
					while((len1 = in.read(buffer)) > 0 )
					{
						out.write(buffer,0, len1);
						downloaded += len1;
						// The bar runs from 0 to 10: at 1,500 of 3,000 bytes, 1500 / 3000 * 10
						// rounds to 5. The notification is reposted after every chunk of up to 1
						// KB.
						notif.contentView.setProgressBar(R.id.download_progressbar, 10, Math.round(downloaded / (float) totalByte * 10), false);						
						if(notificationMgr != null)
							notificationMgr.notify(1345, notif);
						Tracer.d("Downloaded : " + downloaded + " / " + totalByte);
					}
					
					// On success the progress notification is simply cancelled; no completion
					// notice is posted.
					c.disconnect();
					out.close();
					if (notificationMgr!=null) {
						notificationMgr.cancel(1345);
					}

				}
				catch (Exception e){
					// Any failure, including a rejected name, cancels the progress notification
					// and removes the partly written file.
					e.printStackTrace();
					if (notificationMgr != null) {
						notificationMgr.cancel(1345);
					}
					if (partial != null) {
						partial.delete();
					}
				}
			}				
		};
		downloader.start();
	}
	
	/**
	 * Posts notification 1345 at progress 0 with the file name in the custom layout, and returns
	 * it so the downloader can keep updating the same object; tapping it opens DesktopActivity.
	 */
	private static Notification createDownloadNotification(String file) {
		Notification notification = new Notification(R.drawable.icon, "Downloading", System.currentTimeMillis());
        RemoteViews contentView = new RemoteViews(ctx.getPackageName(), R.layout.notification_download);
        contentView.setProgressBar(R.id.download_progressbar, 10, 0 , false);
        contentView.setTextViewText(R.id.download_file, file);
        notification.contentView = contentView;

		Intent notificationIntent = new Intent(ctx, DesktopActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
				notificationIntent, 0);
        notification.contentIntent = contentIntent;
        if(notificationMgr != null)
        	notificationMgr.notify(1345, notification);
		return notification;
	}
}
