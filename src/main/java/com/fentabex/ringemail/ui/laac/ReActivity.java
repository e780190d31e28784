/*
 * Base activity that links each screen's lifecycle to the push client's stream and manages an ads
 * banner. Overrides of startActivity, startActivityForResult, onBackPressed and onActivityResult
 * set flags, and onPause reads them to tell a move to the background from a move to another
 * screen. On a move to the background it starts the alarm and, when a C2DM registration ID is
 * stored, hibernates the stream; onResume cancels the alarm and wakes or reconnects the stream.
 * sendToUIThread and handleMessage pass calls from other threads to the main thread through
 * mHandler, and handleAdsBanner runs AdsDisplayTask to add or remove a banner.
 */
package com.fentabex.ringemail.ui.laac;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.wl.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.raltavik.pixelad.AdControl;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.util.DataMap;

/**
 *
 * Rewritten Activity class.
 *
 */
public abstract class ReActivity extends Activity implements IDispatchable, Handler.Callback {

    protected String action;
    /**
     * Set by startActivity and cleared at the end of every onPause, so it only covers the pause
     * caused by that launch.
     */
    private boolean isStartActivity = false;
    /**
     * Set by startActivityForResult; cleared in onResume, or in onPause once onActivityResult has
     * run.
     */
    private boolean isStartActivityForResult = false;
    /**
     * Set by onActivityResult, which arrives before onResume; the next onPause clears it together
     * with isStartActivityForResult.
     */
    private boolean isOnActivityResult = false;
    /**
     * Stops onPause from treating a back press as a move to the background; onResume resets it.
     */
    public boolean backPressed = false;
    /**
     * When true, onPause clears backPressed before the background check.
     */
    public boolean invokedFromPhone = false;
    
    /**
     * Built while the activity is constructed on the main thread, so it uses the main looper and
     * runs handleMessage there for each message queued by sendToUIThread.
     */
    protected Handler mHandler = new Handler(this);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }

	/**
	 * Acts only on what 1, the code sent by sendToUIThread: it unpacks the Message2 from obj and
	 * passes the seven values to its dispatchable's invoke in the order they were given. Other
	 * codes are ignored. Returning false lets the Handler's own handleMessage run as well.
	 */
	public boolean handleMessage(Message msg) {
        switch (msg.what) {
             case 1:
                 // Any message sent with what 1 must carry a Message2 in obj, or this cast throws.
                 Message2 msg2 = (Message2)msg.obj;
                 msg2.dispatchable.invoke(msg2.msg, msg2.n1, msg2.n2, msg2.n3, msg2.o1, msg2.o2, msg2.o3);
                 break;
            default:
        }

        return false;
	}

    /**
     * Can be called from any thread. It packs the code, three ints and three objects with this
     * activity, so invoke runs later on the main thread, after this method has returned.
     */
    public void sendToUIThread(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
    	// Dispatches the call on the UI thread through mHandler.
      	Message aMsg = new Message();
     	aMsg.obj = new Message2(this, msg, n1, n2, n3, o1, o2, o3);
     	// This is the code that handleMessage acts on.
     	aMsg.what = 1;
 		mHandler.sendMessage(aMsg);
    }

    
    /*
     * Use function isServiceUp() carefully
     * Can only be inserted at onPostExecute Method 
     * inside of AsyncTask or in UI Thread 
     */

    protected boolean isServiceUp() {
    	// Returns true only when the service exists and its session state is 1. In every other
    	// case this screen is replaced by the WL_INIT_APP activity and finished, and false is
    	// returned, so callers must stop their work.
    	boolean isUp = false;
    	
        PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");

    	if (service == null) {
    		Tracer.d("isServiceUp() : Service is NULL");
    		
    		Intent intent = new Intent("com.fentabex.wl.WL_INIT_APP");
    	    // Goes through this class's startActivity, which sets isStartActivity, so the pause
    	    // that follows skips the background handling.
    	    startActivity(intent);    
            finish();
    	} else if (service.stream.get_session_state() != 1) { // 1 = session running
    		Tracer.d("isServiceUp() : SESSION_STATE_RUNNING");
    		
    		Intent intent = new Intent("com.fentabex.wl.WL_INIT_APP");
    	    startActivity(intent);    
            finish();
    	} else {
    		isUp = true;
    	}
    	
    	return isUp;
    }
        
    
    /**
     * Dismisses the dialog only when it is non-null and showing. Any exception from isShowing or
     * dismiss is swallowed, so callers can call this without checks.
     */
    public void dismissDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        	
        }
    }

    @Override
    protected void onResume() {
    	super.onResume();

        // back in the foreground: the heartbeat alarm is off, and a hibernating stream reconnects
        AlarmMgr alarm = (AlarmMgr) ApplicationContext.getAttribute("ALARM_MGR");
        if (alarm != null) alarm.cancelAlarm();

        PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");

        // Only a running session (state 1) is taken out of hibernation; without a service, only
        // the flag reset below happens.
        if (service != null && service.stream.get_session_state() == 1) {

    		Tracer.d("Disable service from hibernate mode.");
    		
    		service.stream.set_hibernate(false);
    		
			// Uplink state below 4 means not online.
			if (service.stream.request_uplink_state() < 4) {
				// An online stream keeps its connection, and only its hibernation flag is cleared.
				service.stream.reconnect();
    			Tracer.d("Reconnecting as not online...");
			}
        }
        
        // Clearing here means a result launch only counts for the pause that left this screen;
        // isStartActivity is cleared in onPause instead.
        isStartActivityForResult = false;
        backPressed = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // On a screen invoked from the phone, a back press must not block the background check
        // below.
        if (invokedFromPhone) {
            Tracer.d("onPause(): Invoked from phone.");
            backPressed = false;
        }

        /*
         * To determine the application on background.
         */
        if (!backPressed && !isStartActivityForResult && !isStartActivity && !isFinishing()) {
        	
        	// Reached only when no flag is set and the activity is not finishing. For example,
        	// pressing Home sets no flag, so the alarm starts; a startActivity call sets
        	// isStartActivity first and skips all of this.
        	Tracer.d("Application goes to background! :)");

            // after the heartbeat minutes the alarm puts the stream into hibernation
            AlarmMgr alarm = (AlarmMgr) ApplicationContext.getAttribute("ALARM_MGR");
            if (alarm != null) alarm.startAlarm();
        	
            PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
            
            // Hibernation needs a running session (state 1) and SDK_INT of at least C2DM_MIN_SDK
            // (8); on API level 7 the stream keeps its socket even in the background.
            if (service != null && service.stream.get_session_state() == 1 
            		&& Build.VERSION.SDK_INT >= SharedID.C2DM_MIN_SDK) {

            	if (!SharedPreferencesManager.getString(SharedID.C2DM_REGISTRATION_ID, "").equals("")){ // Check whether C2DM Registration ID exist...

		            Tracer.d("Change service to hibernate mode.");		            
		            // The hibernation flag is set before the socket is killed; an empty stored ID
		            // leaves the stream connected.
		            service.stream.set_hibernate(true);
		            
		            Tracer.d("Kill currect socket.");
		            service.stream.kill_current_socket();
            	}
            }
        }

        // Reset after start, after resume (either for result or new)
        if (isOnActivityResult) {
            isOnActivityResult = false;
            isStartActivityForResult = false;
        }
        // Always cleared, so a later pause that no launch caused is judged on its own.
        isStartActivity = false;
    }

    @Override
    public void startActivity(Intent intent) {
        // Set before super, so the flag is already true when onPause runs for this launch,
        // including launches from isServiceUp.
        isStartActivity = true;
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Set before super for the same reason; onResume clears it again.
        isStartActivityForResult = true;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super returns; the next onPause reads it and onResume clears it.
        backPressed = true;
    }


    /*
     * To determine whether the old activity will still exist, since onActivityResult was called before onResume.
     * However, it will not occur for all situation, like other activity is quicker to start than onActivityResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        isOnActivityResult = true;
        super.onActivityResult(requestCode, resultCode, data);
    }




    //=== ADS...
    
    private static final int ID_ADWHIRL_LAYOUT = 9090;
    /**
     * Fixed view ids let a later run find an existing banner with findViewById instead of adding a
     * second one.
     */
    private static final int ID_PIXELAD_LAYOUT = 9091;
    private static final int ID_ADMOB_LAYOUT   = 9092;
    
    /**
     * The last AdMob banner that AdsDisplayTask found or created; onDestroy destroys it.
     */
    private AdView adView;

    /**
     * rootViewId must name a LinearLayout in this activity's content, because the cast in
     * doInBackground is outside any try. Each call starts a new task.
     */
    public void handleAdsBanner(int rootViewId) {
        new AdsDisplayTask().execute(rootViewId);
    }

    /**
     * Returns the user's region code when the banner plugin is on, or null when it is off.
     * doInBackground fills mainLayout and layoutParams, and onPostExecute reads them.
     */
    public class AdsDisplayTask extends AsyncTask<Integer, Void, String> {
        LinearLayout mainLayout;
        RelativeLayout.LayoutParams layoutParams;
        float density;
        String adwhirl_key, admob_publisher_id;
        
        protected String doInBackground(Integer... viewid) {
            this.mainLayout = (LinearLayout) findViewById( viewid[0] );

            DataMap plugin_tokens = (DataMap) ApplicationContext.getAttribute("service.info.plugins");
            boolean adsFreePurchased = false;
            String regionCode;

            
        	// Token 5 is the ads banner plugin token, 1 means enabled.
            if (plugin_tokens != null && (plugin_tokens.get(5, 0) == 1) && !adsFreePurchased) {
            	// "SG" is the default region. It stays when no service info map exists or when a
            	// later step throws.
            	regionCode = "SG";
            	try {
                    this.density = getResources().getDisplayMetrics().density;
                    // Converts 52dp to pixels: at density 2.0 this gives 104 px, and at 1.5 it
                    // gives 78 px.
                    this.layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (52 * this.density)); // 52dp
            	    
                    DataMap service_info = (DataMap) ApplicationContext.getAttribute("service.info");
                    if (service_info != null) {
                    	// A map without key 1800 yields "", which is neither null nor "HK", so the
                    	// AdMob banner is chosen.
                    	regionCode = service_info.get(1800, ""); // user region code
                        Tracer.d("CServiceInfo.EKEY_USER_RC = " + regionCode);
                    }
                    this.admob_publisher_id = "YOUR_ADMOB_PUBLISHER_ID";
                    
                    ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                    // The ad unit id comes from the manifest meta-data. If the lookup throws, the
                    // error is logged and the region code already set is still returned.
                    admob_publisher_id = ai.metaData.getString("ADMOB_PUBLISHER_ID");
                    
                } catch (Exception eee) {
                	Tracer.e("AdsDisplayTask.doInBackground() : " + eee.toString());
                	eee.printStackTrace();
                }
            } else {
            	Tracer.d("AdsDisplayTask.doInBackground() : ADS_BANNER disabled.");
            	// null tells onPostExecute to remove any banners that are shown.
            	regionCode = null;
            }
            
            return regionCode;
        }

        /**
         * Runs on the main thread. null removes both banners; "HK" in any case, such as "hk",
         * shows an AdControl; any other value, including "", shows an AdMob banner. A banner is
         * added only when no view with its id exists yet, so repeated calls keep one banner.
         * Exceptions are logged and swallowed.
         */
        protected void onPostExecute(String result) {
        	Tracer.d("onPostExecute(): Result = " + result);
            if (result != null) {
                try {
                    if (!result.equalsIgnoreCase("HK")) { // Admob

                        ReActivity.this.adView = (AdView) this.mainLayout.findViewById(ID_ADMOB_LAYOUT);
                        if (this.mainLayout != null && ReActivity.this.adView == null) {
                            
                            // Create an ad request.
                            AdRequest adRequest = new AdRequest.Builder().build();

                            // Create the adView
                            ReActivity.this.adView = new AdView(ReActivity.this);
                            
                            // Uses the ad unit id read from the manifest in doInBackground.
                            ReActivity.this.adView.setAdUnitId(this.admob_publisher_id);
                            ReActivity.this.adView.setAdSize(AdSize.BANNER); // BANNER is 320x50
                            // The id lets the next run's findViewById see this banner.
                            ReActivity.this.adView.setId(ID_ADMOB_LAYOUT);
                        	    
                            // Add the adView and display
                            this.mainLayout.addView(ReActivity.this.adView, this.layoutParams);
                            
                            // The ad is requested after the view has been added to the layout.
                            ReActivity.this.adView.loadAd(adRequest);

                            this.mainLayout.invalidate();
                            
                        }

                        
                    } else {

                        Tracer.d("HongKong user. Display Pixel Ads.");

                        AdControl adControl = (AdControl) this.mainLayout.findViewById(ID_PIXELAD_LAYOUT);
                        if (this.mainLayout != null && adControl == null) {

                        	adControl = new AdControl(ReActivity.this);
                        	adControl.setId(ID_PIXELAD_LAYOUT);
                        	// The SID comes from a string resource, not from the manifest.
                        	adControl.setSID(getString(R.string.PIXEL_MEDIA_BANNER_AD_SID));
                            this.mainLayout.addView(adControl, this.layoutParams);
                        	
                            this.mainLayout.invalidate();
                        }
                    }
                    
                } catch (Exception eee) {
                	Tracer.e("AdsDisplayTask.onPostExecute() : " + eee.toString());
                	eee.printStackTrace();
                }
                
            } else {

                // Remove any banner already shown.
                if (this.mainLayout != null) {
                	// The banner found is also stored in adView, so onDestroy still destroys it
                	// after it is removed.
                	ReActivity.this.adView = (AdView) this.mainLayout.findViewById(ID_ADMOB_LAYOUT);
                	if (ReActivity.this.adView != null) {
                            this.mainLayout.removeView(ReActivity.this.adView);
                            this.mainLayout.invalidate();
                	}
                	
                	AdControl adControl = (AdControl) this.mainLayout.findViewById(ID_PIXELAD_LAYOUT);
                	if (adControl != null) {
                        this.mainLayout.removeView(adControl);
                        this.mainLayout.invalidate();
                	}
                }
                
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // Destroy the AdView.
        if (this.adView != null) {
            // Releases the AdMob banner before the activity is destroyed; adView is null when no
            // AdMob banner was ever found or created.
            this.adView.destroy();
        }
        super.onDestroy();
    }
    
    
}
