/*
 * Schedules a one-shot wake-up alarm that starts AlarmService after the number of minutes in
 * setting 200, or 5 if it is empty. The constructor registers the instance as the "ALARM_MGR"
 * application attribute. cancelAlarm only works after startAlarm has stored pendingIntent. It then
 * cancels the alarm, takes the push service out of hibernate mode and reconnects it if needed.
 */
package com.fentabex.ringemail.ui.laac;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.service.PushClientService;

import java.util.Calendar;

public class AlarmMgr {
	
	private Context mContext;
	
	PendingIntent pendingIntent;
	
	public AlarmMgr(Context context) {
		mContext = context;
		ApplicationContext.setAttribute("ALARM_MGR", this);
	}
	
	public void startAlarm(){
		try{

			// A non-numeric setting throws NumberFormatException, which is caught and logged
			// below, and then no alarm is set.
			String connHeartBeat = ServiceSettingManager.getSetting(200, "");
			
			int i;
			if(connHeartBeat==null || connHeartBeat.length()==0)
				i = 5;
			else
				i = Integer.parseInt(connHeartBeat);
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
		    // For example, a setting of "15" schedules the alarm 15 minutes from now.
		    cal.add(Calendar.MINUTE, i); // this disables the service every x minutes
		    
		    Intent intent = new Intent(mContext,AlarmService.class);
            
            // pendingIntent is a field because it is cancelled later
		    pendingIntent = PendingIntent.getService(mContext, 192837, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    
		    AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		    // AlarmManager.set fires once and replaces an earlier alarm for an equal
		    // PendingIntent, so each call reschedules.
		    am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
		    Tracer.d("Alarm started..");
		    
		}catch(Exception ex){
			Tracer.e("startAlarm(): " + ex.toString());
		}
			
	}
	
	/* cancel alarm control */
	public void cancelAlarm(){
		try{
			if (pendingIntent != null) {
				AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
				Tracer.d("Alarm stopped..");

		        PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
		        if ( service != null ){
		        
			        /* force turning off the hibernate mode */
			        service.stream.set_hibernate(false);
					Tracer.d("Disable service from hibernate mode.");		        
			        
			        int ustate = service.stream.request_uplink_state();
			        // Any uplink state below 4 triggers a reconnect after hibernate mode is
			        // cleared.
			        if ( ustate < 4 ){
						// push login
			        	service.stream.reconnect();
						Tracer.d("Reconnecting as not online...");			        	
			        }
		        }
								
			}			
		}catch(Exception ex){
			Tracer.e("cancelAlarm(): " + ex.toString());
		}		
		
	}
}
