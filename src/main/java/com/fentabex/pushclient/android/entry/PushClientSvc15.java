/*
 * Android service that sets up the push client once per process, then logs in from stored
 * credentials when started with the autoStart extra. onCreate builds the shared state only when
 * ApplicationContext has no "app.serv" entry, and it always broadcasts SERVICE_READY at the end.
 * autoLogin puts a LoginInfo into ApplicationContext, then either registers for C2DM or goes
 * straight to login through invoke. invoke is the dispatch point: target 900001 starts the login
 * and a 90 second timeout timer. Target 900002 handles outcomes that cancel that timer and then
 * either hibernate the connection or end the push client.
 */
package com.fentabex.pushclient.android.entry;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.android.service.AndroidPushClientService;
import com.fentabex.pushclient.cli.structs.LoginInfo;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.ringemail.ui.laac.AlarmMgr;
import com.fentabex.ringemail.ui.laac.CustomExceptionHandler;
import com.fentabex.ringemail.ui.laac.NotificationHandler;
import com.fentabex.ringemail.ui.laac.ServiceSettingManager;
import com.fentabex.ringemail.ui.laac.SharedPreferencesManager;
import com.fentabex.ringemail.ui.laac.Tracer;
import com.fentabex.wl.R;
import com.google.android.c2dm.C2DMessaging;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.util.DataMap;

import java.util.Timer;
import java.util.TimerTask;

public class PushClientSvc15  extends Service implements IDispatchable
{
    /**
     * Set in onCreate only when no "app.serv" entry exists; invoke does not use this field and
     * looks up "app.serv" instead.
     */
    AndroidPushClientService svc;

    /**
     * Broadcast action sent at the end of every onCreate, even when setup threw.
     */
    public static final String SERVICE_READY = "SERVICE_READY_WL";

    /**
     * Same value as the literal 101010 that autoLogin passes with target 900001, and target 900002
     * forwards its 101010 here, so every path reaches this login case.
     */
    private static final int START_LOGIN = 101010;

    PushClientBinder binder;
	/**
	 * Lowest API level checked before C2DM registration and before hibernating the connection.
	 */
	public static final int C2DM_MIN_SDK = 8;

    @Override
    public void onCreate() {
        super.onCreate();

        Tracer.d("PushClientSvc15.onCreate()");
        
        try 
        {
	        PushClientService serv = (PushClientService)ApplicationContext.getAttribute("app.serv");
	
	        // Created before the check, so onBind has a binder even when the client already
	        // exists.
	        binder = new PushClientBinder();
	
	        // A non-null "app.serv" means setup already ran in this process, so none of it is
	        // repeated.
	        if(serv == null) {
	            // Kept as "-" if the package lookup fails, so the version string and the exception
	            // handler still get a value.
	            String appVersion = "-";
	
	            try {
	                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	                appVersion = pinfo.versionName;
	            }
	            catch(PackageManager.NameNotFoundException nnfe) {
	                Tracer.e("PushClientSvc15.onCreate()", nnfe.toString());
	            }
	            
	            String version = appVersion + "-ANDROID-WindowsLive-EN";
	
	            Tracer.d("Application version = "+version);
	
	            ApplicationContext.setProperty("phone_ccode", "wl");
	            ApplicationContext.setProperty("microedition.platform", Build.FINGERPRINT);
                ApplicationContext.setProperty("pushclient.version", version);
	            
		        // initialize push client
		        svc = new AndroidPushClientService(this, binder);

		        // give this application the customExceptions handler.
		        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this,"RingEmail-WL",appVersion));
		        // These helpers are built only for their side effects; the preference manager must
		        // exist before startMonitor and initPreferences below use its static methods.
		        new SharedPreferencesManager(this, SharedPreferencesManager.spName, MODE_PRIVATE);
		        new NotificationHandler(this);
		        new AlarmMgr(this);
                SharedPreferencesManager.startMonitor(); // start monitor
                
                initPreferences(); // initialize preferences with default value if not yet initialized.
	        }
        }
        catch(Exception e) {
        	// Any setup error is only logged, so the SERVICE_READY broadcast below still goes out.
        	Tracer.e("PushClientSvc15 : "+e.toString());
        }
        
        // send this when the service is ready.
        sendBroadcast(new Intent(SERVICE_READY));

    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // Only a start intent whose extras carry autoStart set to true triggers the login; a null
        // intent or missing extras does nothing here.
        if(intent != null) {
            Bundle extra = intent.getExtras();

            if(extra != null) {
                if(extra.getBoolean("autoStart")) {
                    Tracer.d("PushClientSvc15.onCreate(): autostart");

                    autoLogin();
                }
            }
        }
    }

    private void autoLogin() {
        // Auto login is on unless the stored flag was set to false.
        if(SharedPreferencesManager.getBoolean("isAutoLogin", true)) {
            Tracer.d("Auto login from service start.");
            
            String username = SharedPreferencesManager.getString("logged user", "");
            String pass = SharedPreferencesManager.getString("userPass", "");
            String u_domain = SharedPreferencesManager.getString("Domain","");

            // Login goes ahead when either the user name or the password is stored, not only when
            // both are.
            if(!username.equals("") || !pass.equals("")) 
            {
                String wl_login = username;
                
                // The domain is appended as is, so user "u" with Domain "d" becomes "ud". Names
                // that already contain '@', or a Domain of "Other domain", stay unchanged.
                if(wl_login.indexOf('@') == -1 && !u_domain.equals("Other domain"))
            	{
            		wl_login += u_domain;
            	}

                
                LoginInfo lInfo = new LoginInfo();
                lInfo.username = wl_login;
                lInfo.password = pass;

                // Published under "service.login" before login is triggered below, so it is in
                // place whichever path runs.
                ApplicationContext.setAttribute("service.login", lInfo);
                
                
                // C2DM
                String c2dm_reg_id = SharedPreferencesManager.getString("registration_id","");
                // An empty string here means no C2DM registration has been stored yet.
                ApplicationContext.setProperty("registration_id", c2dm_reg_id);
    			Tracer.d("C2DM_REGISTRATION_ID = " + c2dm_reg_id);

    			// Registration happens only when the API level is at least 8, no ID is stored and
    			// setting 1000 is on; in every other case login starts at once.
    			if (Build.VERSION.SDK_INT >= C2DM_MIN_SDK && c2dm_reg_id.equals("")) {
    			
    				Tracer.d("SDK version of the framework = " + Build.VERSION.SDK_INT);

    				if(ServiceSettingManager.getSetting(1000, false)) {
    				        C2DMessaging.register(this, "c2dm-sender@mail.example");
    				        // The service itself listens for the registration result; login is not
    				        // started here.
    				        C2DMessaging.set_listener(this);         		        
    				}
    				else {
    				    invoke(900001, 101010, 0, 0, null, null, null);       		        
    				}
    			}
    			else {
    			    invoke(900001, 101010, 0, 0, null, null, null);
    			}
            }
        }
    }

    public int invoke(int target, int command, int requestId, int param1, Object param2, Object param3, Object param4) {
        Tracer.d("PushClientSvc5.invoke(): msg="+target+" ,n1="+command+" ,n2="+requestId+" ,n3="+param1+" ,o1="+param2+" ,o2="+param3+" ,o3="+param4);

        // target picks the handler group and command picks the action; unknown pairs fall through
        // and still return 0.
        switch (target) {
            case 900001:
                switch(command) {
                    case START_LOGIN:
                    {
                        PushClientService serv = (PushClientService)ApplicationContext.getAttribute("app.serv");
                        if(serv != null) {
                            // The listener is set before start and removed again in case 10003
                            // once the uplink completes.
                            serv.set_listener(this);

                            serv.start(true);
                            
                            // start timeout timer.
     		                 startLogoutTimer();
     		                 
                        }
                    }
                    break;
                }
                break;
                
            case 900002:
                switch(command) {
                    // Forwards to the login case of target 900001.
                    case 101010:
                        invoke(900001, START_LOGIN, 0, 0, null, null, null);
                        break;

                    // Uplink finished: the timeout is cancelled so the 90 second timer cannot
                    // report a failure afterwards.
                    case 10003:
                    {
                         // stop timeout timer.
                         logoutTimer.cancel();
                         
                         PushClientService serv = (PushClientService)ApplicationContext.getAttribute("app.serv");
                         if(serv != null) {
                             serv.notify_uplink_complete();
                             serv.remove_listener(this);
                             
                             // With a stored C2DM ID on API 8 or later, the stream is set to
                             // hibernate and its socket is dropped; without one, the connection is
                             // left as it is.
                             if (Build.VERSION.SDK_INT >= C2DM_MIN_SDK && !SharedPreferencesManager.getString("registration_id", "").equals("")) {
                            	 Tracer.d("Change service to hibernate mode.");
                            	 serv.stream.set_hibernate(true);
                            	 Tracer.d("Kill currect socket.");
                            	 serv.stream.kill_current_socket();
                             }
                         }
                    }
                    break;
                    // The timer task sends this case with the failure text as param2. The cancel
                    // below then runs on the timer thread itself, which stops further runs after
                    // the current one.
                    case 10002:
                    {
                        // end timeout timer.
        				logoutTimer.cancel();
        				
                        String s1 = String.valueOf(param2);
                        s1.substring(s1.indexOf(" ")+1);
        				
           				PushClientService serv = (PushClientService)ApplicationContext.getAttribute("app.serv");
           				// Ends the push client found under "app.serv".
           				serv.end();
                    }
                    break;
                }
                break;

        }

        return 0;
    }

    @Override
    public void onDestroy() {
       super.onDestroy();

       Tracer.d("PushClientSvc15.onDestory()");
    }

    /**
     * Bind to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Tracer.d("Returning binder : "+binder);
        // Every client gets the same binder created in onCreate.
        return binder;
    }
    
    /**
     * Created with the service, so the cancel calls in invoke have a timer even before the first
     * startLogoutTimer; each start swaps in a new Timer.
     */
    private Timer logoutTimer = new Timer();
    
    /**
     * Start timeout timer.
     */
    
    int count=0;
    
    private void startLogoutTimer() 
    {
    	// The task runs every 100 ms, so count is measured in tenths of a second.
    	TimerTask timeoutTask = new TimerTask() 
		{
			@Override
			public void run() 
			{
                
				// count is reset each time the timer starts, so every login attempt gets the
				// full timeout.
				count++;

                
                // Report a connection failure once the timeout has elapsed.
                if(count == TIMEOUT_SECONDS*10)
                	invoke(900002, 10002, 0,0, getString(R.string.RID_UPLINK_UI_CONNECTION_FAILED), null, null);


			}
		};
		
		// A cancelled Timer cannot be scheduled again, so any old timer is cancelled and a new one
		// is created for each attempt.
		if (logoutTimer != null)
		{
			logoutTimer.cancel();
			logoutTimer = null;
		}
		count = 0;
		logoutTimer = new Timer();
		// The first tick comes after 100 ms and then one every 100 ms. With TIMEOUT_SECONDS at 90,
		// the failure fires on tick 900, about 90 seconds in, and only once, because count then
		// moves past 900.
		logoutTimer.scheduleAtFixedRate(timeoutTask, 100, 100);
		
	}

    /*
     * Initializes preferences.
     */
    static final int TIMEOUT_SECONDS = 90;
	/**
	 * Writes defaults only while the "initialized" flag is false; the flag is written last, so an
	 * interrupted run starts over next time.
	 */
	public static void initPreferences() {
		// Built before the static getSetting and putSetting calls below.
		new ServiceSettingManager();
		
		if(SharedPreferencesManager.getBoolean("initialized", false)) return;
		
		Tracer.d("initPreferences() - BEGIN");
		
		DataMap svr_opt = (DataMap)ApplicationContext.getAttribute("service.configuration.main");
		
		// Preference keys are the numeric setting IDs as strings, so setting 200 is stored under
		// "200".
		SharedPreferencesManager.putString(String.valueOf(101), "1");
		SharedPreferencesManager.putString(String.valueOf(200), ServiceSettingManager.getSetting(200,""));
		SharedPreferencesManager.putBoolean(String.valueOf(300), ServiceSettingManager.getSetting(300,false));
		
		// Use submitSetting to work this.
		ServiceSettingManager.putSetting(1001, "50");
		ServiceSettingManager.putSetting(400, "100");
		ServiceSettingManager.putSetting(403, "100");
		ServiceSettingManager.putSetting(404, "100");
		// The four values are put and submitted before the copies below read them back.
		ServiceSettingManager.submitSetting();
		
		SharedPreferencesManager.putBoolean(String.valueOf(1000), ServiceSettingManager.getSetting(1000,false));
		SharedPreferencesManager.putString(String.valueOf(1001), ServiceSettingManager.getSetting(1001,""));
		SharedPreferencesManager.putString(String.valueOf(400), ServiceSettingManager.getSetting(400,""));
		// Settings 1100, 3100 and 2100 are not read from ServiceSettingManager; each is fixed to
		// the system notification sound URI.
		SharedPreferencesManager.putString(String.valueOf(1100), "content://settings/system/notification_sound");
		SharedPreferencesManager.putString(String.valueOf(403), ServiceSettingManager.getSetting(403,""));
		SharedPreferencesManager.putString(String.valueOf(404), ServiceSettingManager.getSetting(404,""));
		SharedPreferencesManager.putBoolean(String.valueOf(3000), ServiceSettingManager.getSetting(3000,false));
		SharedPreferencesManager.putString(String.valueOf(3001), ServiceSettingManager.getSetting(3001,""));
		SharedPreferencesManager.putString(String.valueOf(402), ServiceSettingManager.getSetting(402,""));
		SharedPreferencesManager.putString(String.valueOf(3100), "content://settings/system/notification_sound");
		SharedPreferencesManager.putBoolean(String.valueOf(2000), ServiceSettingManager.getSetting(2000,false));
		SharedPreferencesManager.putString(String.valueOf(2001), ServiceSettingManager.getSetting(2001,""));
		SharedPreferencesManager.putString(String.valueOf(401), ServiceSettingManager.getSetting(401,""));
		SharedPreferencesManager.putString(String.valueOf(2100), "content://settings/system/notification_sound");
		SharedPreferencesManager.putBoolean(String.valueOf(5000), ServiceSettingManager.getSetting(5000,true));
		SharedPreferencesManager.putString(String.valueOf(6000), ServiceSettingManager.getSetting(6000,""));
		
		// Keys 9900 to 9907 start as false, and 9908 and 9909 start as "0".
		SharedPreferencesManager.putBoolean(String.valueOf(9900), false);
		SharedPreferencesManager.putBoolean(String.valueOf(9901), false);
		SharedPreferencesManager.putBoolean(String.valueOf(9902), false);
		SharedPreferencesManager.putBoolean(String.valueOf(9903), false);
		SharedPreferencesManager.putBoolean(String.valueOf(9904), false);
		SharedPreferencesManager.putBoolean(String.valueOf(9905), false);
		SharedPreferencesManager.putBoolean(String.valueOf(9906), false);
		SharedPreferencesManager.putBoolean(String.valueOf(9907), false);
		SharedPreferencesManager.putString(String.valueOf(9908), "0");
		SharedPreferencesManager.putString(String.valueOf(9909), "0");
		
		SharedPreferencesManager.putBoolean("initialized", true);
}


}
