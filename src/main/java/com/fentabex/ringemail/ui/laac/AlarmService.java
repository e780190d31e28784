/*
 * A started service that the alarm triggers. Each start puts the shared push service into
 * hibernate mode and kills its current socket, logging the uplink state before and after. It
 * cannot be bound, because onBind returns null.
 */
package com.fentabex.ringemail.ui.laac;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.service.PushClientService;

public class AlarmService extends Service {
	
	@Override
	public void onCreate() {
		Tracer.d("AlarmService.onCreate()");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Tracer.d("AlarmService.onBind()");
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();		
		Tracer.d("AlarmService.onDestroy()");
		
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		Tracer.d("AlarmService.onStart()");
		
		try{
			PushClientService ls = (PushClientService) ApplicationContext.getAttribute("app.serv");
			
			if(ls!=null){
				Tracer.d("Change service to hibernate mode.");
				ls.stream.set_hibernate(true);
			
			
				// The uplink state is used as an index into RID_DESKTOP_STATE, so a state outside
				// that array throws and is logged by the catch below.
				Tracer.d("Uplink state : " + StringResource.RID_DESKTOP_STATE[ls.stream.request_uplink_state()] );
				Tracer.d("AlarmService.onStart(): Kill currect socket.");
				ls.stream.kill_current_socket();
				Tracer.d("Uplink state : " + StringResource.RID_DESKTOP_STATE[ls.stream.request_uplink_state()] );
			}
		}catch(Exception ex){
			Tracer.d("AlarmService.onStart(): There was an error somewhere, but we still received an alarm. ");
			ex.printStackTrace();
		}
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Tracer.d("AlarmService.onUnbind()");
		return super.onUnbind(intent);
	}

}
