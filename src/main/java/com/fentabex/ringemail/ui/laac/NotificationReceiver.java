/*
 * Turns push-client dispatch messages about new mail, admin alerts and profile pictures into
 * notifications, files and preference updates, on the thread that created it. A 900001 call from
 * any thread is wrapped in a Message2 and posted to the Handler, and handleMessage then calls
 * invoke again with 90005, where the work is done. Under 90005, n1 selects the event: 801000 for
 * new mail or alerts, 801002 for a profile picture. Each handled event also signals the registered
 * dispatchables with 900002.
 */
package com.fentabex.ringemail.ui.laac;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.notify.NotificationItem;
import com.fentabex.pushclient.push.PushItem;
import com.fentabex.pushclient.push.PushItemService;
import com.fentabex.pushclient.push.PushSummary;
import com.syvino.mobile.lang.Dispatchables;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;

import java.io.File;
import java.io.FileOutputStream;

public class NotificationReceiver implements IDispatchable, Handler.Callback{

	Context			   context;
	FastList           notifications; 
	public boolean     notify;
	
	/**
	 * Created with this object as callback and no explicit looper, so it is bound to the
	 * constructing thread's looper; that thread must have one.
	 */
	private  Handler mHandler;
	
	
	public NotificationReceiver(Context context){
		this.context = context;
		notifications = new FastList();	
		mHandler = new Handler(this);
		Tracer.d("NotificationReceiver Started...");
	}
	/**
	 * Finds the summary by folder and UID in the "service.push" service and fills a fresh PushItem
	 * from it.
	 */
	private PushItem get_current_item(int folder, String UID) {
		
		PushItemService service = (PushItemService) ApplicationContext.getAttribute("service.push");
		
		PushItem item = new PushItem();
	
		PushSummary summary = service.find(folder, UID);
		
		service.get(summary, item);
		
		return item;
	}

	
	public int invoke(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		Tracer.d("NotificationReceiver.invoke(): msg=" + msg + " ,n1=" + n1 + " ,n2=" + n2
				 + " ,n3=" + n3 + " ,o1=" + o1 + " ,o2=" + o2 + " ,o3=" + o3);
		 
		switch (msg) {
			case 90005:
			{
				switch (n1) {
				
					case 801000:
					{
						// A set flag means this event was already shown through the offline push
						// path; clearing it skips only this one event.
						if ((ApplicationContext.getAttribute("C2DMBroadcastReceiver")) != null){
							Tracer.d("Offline Push Notification already received. So, ignore this.");
							ApplicationContext.setAttribute("C2DMBroadcastReceiver", null);
							break;
						}
						// Sent before the settings checks below, so it fires even when no
						// notification ends up shown.
						Dispatchables dpc = (Dispatchables)ApplicationContext.getAttribute("android.dispatchables");
						if (dpc != null)
							dpc.invoke(900002, 111002, 0, 0, null,null,null);
						
						// n2 is the type, 0 for mail and 2 for an admin alert; o1 must be a
						// FastList of NotificationItem, whose first entry is read here.
						int notificationType = n2;
						FastList notifications = new FastList();
						notifications.append((FastList)o1);
						NotificationItem notificationItem= (NotificationItem) notifications.elementAt(0);
						DataMap map = (DataMap) ApplicationContext.getAttribute("service.configuration.main");
						if (map != null) {							
							// Configuration key 100 set to 2 turns off all notifications; when the
							// configuration map is absent, nothing is shown either.
							int ui_notification_type = map.get(100,0);
							if (ui_notification_type == 2) {
								return 0;
							}
							if (notificationType==0)
							{
								// Mail needs service setting 1000 on and admin alerts need setting
								// 3000, both defaulting to off.
								if (!ServiceSettingManager.getSetting(1000, false))
									return 0;
							
								// A non-empty list gives a summary from the inbox total, e.g. a
								// total of 3 shows "3 Unread Email" and "3 new mail messages"; the
								// other branch shows the item's first two users entries.
								if (notifications.size() >0 ) {
									PushItemService service = (PushItemService) 
																ApplicationContext.getAttribute("service.push");
									String msg1 = String.valueOf(service.inbox.get_total()) + " Unread Email";
									String msg2 = "Unread Email Notification";
									String msg3 = String.valueOf(service.inbox.get_total()) + " new mail messages";
									
									NotificationHandler.displayCustomNotification(notificationType, msg1, msg2, msg3);										
								}
								else {
									String msg1 = "New Email";
									String msg2 = "New Email";
									String msg3 = notificationItem.users[0] + " : " + notificationItem.users[1];
									NotificationHandler.displayCustomNotification(notificationType, msg1, msg2, msg3);	
								}
								
							} 
							else if (notificationType==2){
					    		if (!ServiceSettingManager.getSetting(3000, false))
					    			return 0;
								
								// Admin alert counts are also taken from service.inbox.
								if (notifications.size() >0 ) {
									PushItemService service = (PushItemService) 
																ApplicationContext.getAttribute("service.push");
									String msg1 = String.valueOf(service.inbox.get_total()) + " Unread alerts";
									String msg2 = "Unread admin alerts";
									String msg3 = String.valueOf(service.inbox.get_total()) + " new admin alerts";
									NotificationHandler.displayCustomNotification(notificationType, msg1, msg2, msg3);	
								}
								else {
									String msg1 = "New admin alert";
			    					String msg2 = "New admin alert";
				    				String msg3 = notificationItem.users[0] + " : " + notificationItem.users[1];
				    				NotificationHandler.displayCustomNotification(notificationType, msg1, msg2, msg3);				    				
								}	
							}
						}
						break;
					}
					case 801002: {
						// The picture goes to profile.jpg in app-private storage, overwriting any
						// earlier one; a null payload deletes the existing file instead.
						File dir = context.getFilesDir();
						File avatar = new File(dir, "profile.jpg");

						byte[] picture = (byte[]) o1;
						if (picture != null) {
							try {
								FileOutputStream outStream = new FileOutputStream(avatar);
								outStream.write(picture);
							} catch (Exception e) {
								e.printStackTrace();
							}
							Tracer.d("saved on : " + avatar.getAbsolutePath());
						} else {

							Tracer.d("no profile picture from server, deleting current avatar");
							if (avatar.isFile()) {
								avatar.delete();

							}
						}
						// The path is stored in both cases, so after a deletion it names a file
						// that no longer exists.
						SharedPreferencesManager.putString("profile picture", avatar.getAbsolutePath());
						
						Dispatchables dpc = (Dispatchables)ApplicationContext.getAttribute("android.dispatchables");
						if (dpc != null)
							dpc.invoke(900002, 111001, 0, 0, null,null,null);
						break;
					}
				}
				break;
			}
			// Entry point from other threads: posting re-enters invoke as 90005 on the Handler's
			// thread, so all event handling happens on that one thread.
			case 900001:
				// Re-dispatch on the UI thread
				sendToUIThread(90005, n1, n2, n3, o1, o2, o3);
				break;
		}
		
		return 0;
	}
	
	/**
	 * Delivery is asynchronous, in posting order, with what = 1 marking a wrapped dispatch.
	 */
	public void sendToUIThread(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		Message aMsg = new Message();
		aMsg.obj = new Message2(this, msg, n1, n2, n3, o1, o2 ,o3);
		aMsg.what = 1;
        mHandler.sendMessage(aMsg);
	}

	/**
	 * Only what = 1 is handled; returning false also lets the Handler's own handleMessage run, and
	 * the plain Handler used here adds nothing.
	 */
	public boolean handleMessage(Message message) {
		switch (message.what) {
		case 1: {
			Message2 msg2 = (Message2) message.obj;
			msg2.dispatchable.invoke(msg2.msg, msg2.n1, msg2.n2, msg2.n3, msg2.o1, msg2.o2, msg2.o3);
			break;
		}
		}
		return false;
	}

	

}
