/*
 * Receives C2DM broadcasts and handles three actions: registration results, incoming pushes and
 * scheduled retries. A registration result clears or stores the registration ID through
 * C2DMessaging. A SERVICE_NOT_AVAILABLE error sets an alarm that later arrives here as a retry
 * broadcast, which registers again. A push carrying a click URL goes to the push ads service, and
 * any other push becomes a mail notification on the status bar. The static notification manager
 * and ID are shared with dismissNotification, which cancels that mail notification.
 */
package com.fentabex.ringemail.ui.laac;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.NotificationCompat;

import com.fentabex.pushads.BuzzcityPushAdsIntentService;
import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.wl.R;
import com.google.android.c2dm.C2DMessaging;

import java.lang.reflect.Method;

/**
 * This is crux of C2DM client in the Android device. 
 * This class will receive the messages from the C2DM server. 
 *
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {
	
    /**
     * Sender account passed to C2DMessaging.register when a retry broadcast arrives.
     */
    private static final String SENDER_ID = "sender@mail.example";
    /**
     * Extra keys read from an incoming push: the mail text, or the click and image URLs of an ad;
     * a non-null click URL is what marks the push as an ad.
     */
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_URL_CLICK = "url_click";
    public static final String EXTRA_URL_IMAGE = "url_image";   

    /**
     * Extra keys of a registration result; in handleRegistration the unregistered extra is checked
     * before both the error and the registration ID.
     */
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";

    public static final String EXTRA_ERROR = "error";

    /**
     * Error codes the C2DM service may return in the error extra; only SERVICE_NOT_AVAILABLE leads
     * to a scheduled retry, while the others just clear the stored registration ID.
     */
    public static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
    public static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
    public static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
    public static final String ERR_INVALID_SENDER = "INVALID_SENDER";
    public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
    public static final String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";
    public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    /**
     * Set by showNotification on each mail push and read by dismissNotification, so dismissing
     * does nothing until a notification has been shown in this process.
     */
    private static Context ctx;
    private static NotificationManager notificationMgr;
    /**
     * One fixed notification ID, so a new mail notification replaces the previous one instead of
     * stacking, and cancel with the same ID removes it.
     */
    private static int id = 2123; 

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Tracer.d("C2DMX: action = " + action);
            Tracer.d("C2DMX: data   = " + intent.getData());
            
            // Every extra is logged by key to trace what the server sent.
            Bundle e = intent.getExtras();
            if (e != null) {
                for (String key : e.keySet()) {
                	Tracer.d("C2DMX: key = " + key + ", value = " + e.get(key));
                }
            }
            
            if (action.equals(IdIntent.INTENT_C2DM_REGISTERATION)) {

            	handleRegistration(context, intent);

            } else if (action.equals(IdIntent.INTENT_C2DM_RECEIVE)) {

            	// The click URL decides the route: if it is present the push is an ad, and if it
            	// is absent the push is mail whose message extra becomes the notification text.
            	if (intent.getStringExtra(EXTRA_URL_CLICK)!=null) {
            		Tracer.d("Buzzcity adv push notification.");
            		
    	            // Intent to start the push ads service.
    	            Intent intnt = new Intent(context, BuzzcityPushAdsIntentService.class);
    	            // The ads service receives both URLs, the layout, the view ID for the banner
    	            // bitmap, a tag, and a notification ID of 50, which differs from the mail
    	            // notification ID.
    	            intnt.setAction("com.fentabex.pushads.ACTION_PUSH_ADS");
    	            intnt.putExtra("com.fentabex.pushads.EXTRA_NOTIFICATION_ADVERTISER_URL", intent.getStringExtra(EXTRA_URL_CLICK));
    	            intnt.putExtra("com.fentabex.pushads.EXTRA_NOTIFICATION_BANNER_URL", intent.getStringExtra(EXTRA_URL_IMAGE));	       
    	            intnt.putExtra("com.fentabex.pushads.EXTRA_NOTIFICATION_PACKAGE_NAME", "com.fentabex.wl");	  
    	            intnt.putExtra("com.fentabex.pushads.EXTRA_NOTIFICATION_LAYOUT_ID", R.layout.ads_image); 
    	            intnt.putExtra("com.fentabex.pushads.EXTRA_NOTIFICATION_LAYOUT_BITMAP_ID", R.id.banner);
    	            intnt.putExtra("com.fentabex.pushads.EXTRA_NOTIFICATION_TAG", "tag");
    	            intnt.putExtra("com.fentabex.pushads.EXTRA_NOTIFICATION_ID", 50);	    	            
    	            context.startService(intnt);
    	            
            	} else {
            		Tracer.d("Mail push notification.");
		            String message = intent.getStringExtra(EXTRA_MESSAGE);
		            showNotification(context, message);
            	}

            } else if (action.equals(IdIntent.INTENT_C2DM_RETRY)) {
            	
                // retrying C2D registration
                C2DMessaging.register(context, SENDER_ID);

            }
        }
    }   
    
	// display a notification message on the status bar. 
    private void showNotification(Context context, String message) {
    	// add notification to status bar
    	ctx = context;
    	// Stored statically so dismissNotification can later cancel through the same manager.
    	notificationMgr = (NotificationManager) ctx.getSystemService(
                Context.NOTIFICATION_SERVICE);
	    Notification notification = null;
	    // Before Honeycomb the notification is built with the old constructor and public fields,
	    // and from Honeycomb on it is built with NotificationCompat.Builder; both branches choose
	    // the tap target the same way.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
		    notification = new Notification(
			    		R.drawable.icon,
	                    message,
	                    System.currentTimeMillis());
		    
		    notification.flags |= Notification.FLAG_AUTO_CANCEL;
		    notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
		    notification.defaults |= Notification.DEFAULT_SOUND;
			
			String idIntent = IdIntent.INIT_APP;
			
			PushClientService pcs = (PushClientService)ApplicationContext.getAttribute("app.serv");
			
			// When a push client service is stored under app.serv and its stream reports session
			// state 1, a tap opens the mail folder view directly; otherwise it starts the init
			// action with the scheme extra set to mail_list.
			if (pcs!=null && (pcs.stream.get_session_state() == 1)) {
				idIntent = IdIntent.FOLDER_MAIL;
			}
			
		    Intent notificationIntent = new Intent(idIntent); 
			
			if (idIntent.equals(IdIntent.INIT_APP)) {
				notificationIntent.putExtra("scheme", IdIntent.INTENT_SCHEME_MAIL_LIST);				
			}
			notificationIntent.putExtra(IdIntent.INVOKE_FROM_PHONE, true);
			// NEW_TASK is required to start an activity from a receiver context, and CLEAR_TOP
			// clears any activities above an existing instance of the target.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);  

			// Request code 0 and flags 0 return the existing PendingIntent when a matching one
			// exists, which is harmless here because the extras never vary for a given action.
			PendingIntent intent = PendingIntent.getActivity(context, 0, 
			        notificationIntent, 0); 
			notification.contentIntent = intent;
			
			Method contentSetter;
			 
			// setLatestEventInfo is looked up by reflection since it is deprecated.
			try {
			    contentSetter = notification.getClass().getMethod("setLatestEventInfo",Context.class, CharSequence.class,CharSequence.class, PendingIntent.class);
			    // If the lookup or the call throws, the exception is dropped and the notification
			    // keeps only its icon, ticker text and tap intent.
			    contentSetter.invoke(notification, context, ctx.getString(R.string.C2DM_NOTIFICATION_CONTENT_TITLE) , message, intent);
			} catch (Exception e) {
			}
			
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

	    } else {

	    	NotificationCompat.Builder builder = new NotificationCompat.Builder(context);	
			
			String idIntent = IdIntent.INIT_APP;
			
			PushClientService pcs = (PushClientService)ApplicationContext.getAttribute("app.serv");
			
			if (pcs!=null && (pcs.stream.get_session_state() == 1)) {
				idIntent = IdIntent.FOLDER_MAIL;
			}
			
		    Intent notificationIntent = new Intent(idIntent); 
			
			if (idIntent.equals(IdIntent.INIT_APP)) {
				notificationIntent.putExtra("scheme", IdIntent.INTENT_SCHEME_MAIL_LIST);				
			}
			notificationIntent.putExtra(IdIntent.INVOKE_FROM_PHONE, true);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);  

			PendingIntent intent = PendingIntent.getActivity(context, 0, 
			        notificationIntent, 0); 
			
			notification = builder
				        .setContentIntent(intent)
				        .setSmallIcon(R.drawable.icon)
				        .setTicker(message)
				        .setWhen(System.currentTimeMillis())
				        .setAutoCancel(true)
				        .setContentTitle(ctx.getString(R.string.C2DM_NOTIFICATION_CONTENT_TITLE))
				        .setContentText(message)
				        .build();
			
	    }
	    
	    if (notificationMgr != null) {
	    	Tracer.d("notificationMgr notify");
	    	notificationMgr.notify(id, notification);
	    } else {
	    	Tracer.d("notificationMgr null");
	    }
	}    
   
    //Dismiss the notification
    public static void dismissNotification() {
    	if (notificationMgr != null) {
    		notificationMgr.cancel(id);
    	}
    }    
    
    private void handleRegistration(final Context context, Intent intent) {
        Tracer.d("C2DMX: handleRegistration()...");
    	
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(EXTRA_ERROR);
        String removed = intent.getStringExtra(EXTRA_UNREGISTERED);
        
        Tracer.d("dmControl: registrationId = " + registrationId +
                ", error = " + error + ", removed = " + removed);

        // An unregistered extra is handled before any error or ID, and notifyResponse is not
        // called on this path.
        if (removed != null) {
        	
            // Remember we are unregistered
            C2DMessaging.clearRegistrationId(context);
            
        } else {
            if (error != null) {

                // we are not registered, can try again
                C2DMessaging.clearRegistrationId(context);
                // Registration failed
                Tracer.d("Registration error " + error);
                // Only this error is retried; for example, a stored backoff of 30000 ms sets the
                // alarm 30 s from now and stores 60000 ms for the next failure.
                if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
                    long backoff = C2DMessaging.getBackoff(context);

                    Tracer.d("Scheduling registration retry, backoff = " + backoff);
                    // The alarm broadcasts INTENT_C2DM_RETRY, which onReceive answers by calling
                    // C2DMessaging.register again.
                    Intent retryIntent = new Intent(IdIntent.INTENT_C2DM_RETRY);
                    PendingIntent retryPIntent = PendingIntent.getBroadcast(context,
				           0 /* requestCode */, retryIntent, 0 /* flags */);

                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // ELAPSED_REALTIME counts time since boot including sleep but does not wake
                    // the device, so the retry fires at the first wake after the backoff.
                    am.set(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + backoff, retryPIntent);

                    // Next retry should wait longer.
                    backoff *= 2;
                    C2DMessaging.setBackoff(context, backoff);
                }
            } else {
            	
                try {
                    // A successful result stores the new registration ID, and an exception here is
                    // only logged.
                    C2DMessaging.setRegistrationId(context, registrationId);
                    
                } catch (Exception ex) {

                    Tracer.e("Registration error " + ex.getMessage());

                }
                
            }
            
            // notify that the registration response has come in
            C2DMessaging.notifyResponse();
        }
        
    }
    
}
