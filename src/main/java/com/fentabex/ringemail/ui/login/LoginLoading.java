/*
 * Drives the sign-in screen: it animates a progress logo, optionally registers for C2DM push,
 * fetches the Live Connect profile, asks a lookup service whether the account exists and which
 * server holds it, registers the account when it is new, and then starts the push client service
 * against that server. Progress is kept in loginState, which the animation timer reads at the end
 * of each frame cycle to either open DesktopActivity or shut down and finish. Asynchronous results
 * all pass through invoke: code 900002 re-posts its arguments to mHandler as 90005, and
 * handleMessage replays them on the main thread. Network calls run in AsyncTasks whose
 * onPostExecute feeds invoke with 900001 step codes.
 */
package com.fentabex.ringemail.ui.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentabex.microsoft.live.identity.User;
import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.UserSpace;
import com.fentabex.pushclient.android.entry.PushClientSvc15;
import com.fentabex.pushclient.cli.structs.LoginInfo;
import com.fentabex.pushclient.data.DataService;
import com.fentabex.pushclient.locator.RecipientLocator;
import com.fentabex.pushclient.pim.PIMLocator;
import com.fentabex.pushclient.push.PushItemService;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.ringemail.WindowsLivePushMail;
import com.fentabex.ringemail.billing.PurchaseHelper;
import com.fentabex.ringemail.ui.desktop.DesktopActivity;
import com.fentabex.ringemail.ui.laac.BitmapTools;
import com.fentabex.ringemail.ui.laac.DialogBuilder;
import com.fentabex.ringemail.ui.laac.Message2;
import com.fentabex.ringemail.ui.laac.Patterns;
import com.fentabex.ringemail.ui.laac.ServiceSettingManager;
import com.fentabex.ringemail.ui.laac.SharedPreferencesManager;
import com.fentabex.ringemail.ui.laac.Tracer;
import com.fentabex.wl.R;
import com.google.android.c2dm.C2DMessaging;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.syvino.mobile.codec.Base64;
import com.syvino.mobile.http.HttpLocator;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.TextFormat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * invoke is the single entry point for the push service, C2DM, the HTTP tasks and this screen's
 * own steps; handleMessage is the main-thread side of the re-posting done through mHandler.
 */
public class LoginLoading extends Activity implements ServiceConnection, IDispatchable, Handler.Callback{

	/**
	 * Server host taken from the user lookup response, meaning everything after its first four
	 * characters; used both as the registration host and as the push service host.
	 */
	String user_server_ip;
	
	private Handler monitorHander;
	
	static final int TIMEOUT_SECONDS = 90;
	private boolean isRecovering, routing;
	private TimerTask animateLogin;
	private BitmapTools icon;
	private int currentFrame;
	/**
	 * 0 while login is pending, 1 once the terms are accepted or were already accepted, -1 on any
	 * failure. Only the animation task acts on it, and only when a frame cycle completes, so a
	 * change takes effect up to one full cycle later.
	 */
	private int loginState;
	private ImageView progressImage;
	private TextView progressText;
	private Timer loginAnimation = new Timer();
	private Handler dialogHandler;
	private Handler handler;

	private Timer logoutTimer = new Timer();
	/**
	 * Ticks of the logout timer, compared against 900 in startLogoutTimer; nothing here resets it.
	 */
	int count = 0;
	public static final int USER_REGISTRATION_COMPLETE = 2000;
	public static final int USER_REGISTRATION_FAILED = 2001;
	public static final int USER_WINLIVE_AUTHENTICATED = 2002;
	
	int EKEY_REFERENCE_ID = 10;
	int EKEY_REGISTRATION_CODE = 1;
	
	/**
	 * Created on the main thread in onCreate with this activity as its callback, so everything
	 * sent to it reaches handleMessage on the UI thread.
	 */
	protected Handler mHandler;
	
	/**
	 * Same value as the C2DM response code handled under 90005; the two are told apart only by the
	 * outer msg code passed to invoke.
	 */
	private static final int START_LOGIN	= 101010;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login_loading);

		// Must exist before any 90005 registration result, any 900002 message or any
		// sendToUIThread call, since those send to it without a null check.
		mHandler = new Handler(this);
		
		// progress animation stuff
		currentFrame = 0;
		loginState = 0;
		icon = new BitmapTools(this, R.drawable.login_animation);
		// Runs on the main thread and is the only place the ImageView is updated; the timer task
		// cannot set the bitmap itself because it runs on the Timer's own thread.
		handler  = new Handler(){
			public void handleMessage(Message msg) {
				int total = msg.getData().getInt("frame");
				progressImage.setImageBitmap(icon.getImage(total));
			}
		};
		// animate logo progress, one frame every 120 ms
		animateLogin = new TimerTask() {
			@Override
			public void run() {
				Message msg = dialogHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("frame", currentFrame ++);
				msg.setData(b);
				dialogHandler.sendMessage(msg);
				// When the last frame has been sent, loginState decides the outcome: 1 leads to
				// the success path, -1 to failure, anything else restarts the cycle at frame 0.
				// For example, with 10 frames at 120 ms, a state change is noticed at most about
				// 1.2 s later. initPurchaseRecord and loggingIn therefore run on the Timer thread,
				// which keeps the purchase lookups off the UI thread.
				if (currentFrame == icon.getTotalFrame()) {
					if (loginState == 1) {
						initPurchaseRecord();
						// Cancelling both the Timer and this task stops further ticks, so the
						// success or failure path runs only once.
						loginAnimation.cancel();
						loggingIn();
						this.cancel();
					} else if (loginState == -1) {
						loginAnimation.cancel();
						failedLogin();
						this.cancel();
					} else
						currentFrame = 0;
				}					
			}
		};	
		// reference to load image
		progressImage = (ImageView) findViewById(R.id.loading_image);
		progressImage.setImageBitmap(icon.getImage(0));
		// reference to dynamic text
		progressText = (TextView) findViewById(R.id.loading_text);
		progressText.setText("Loading");	
		
		// Assigned before the schedule below, because the task dereferences dialogHandler on its
		// first run at 0 ms delay.
		dialogHandler = handler;
		

		loginAnimation.schedule(animateLogin, 0, 120);
		
		// Register with C2DM when no registration id is stored yet
		String c2dm_reg_id = SharedPreferencesManager.getString("registration_id", "");
		
		// Publishes the stored id, which is empty when no registration has happened, for the rest
		// of the app.
		ApplicationContext.setProperty("registration_id", c2dm_reg_id);
		Tracer.d("C2DM_REGISTRATION_ID = " + c2dm_reg_id);
		
		// Check if android version supports Push Notification Service/C2DM Registration
		
		if (Build.VERSION.SDK_INT >= 8 && c2dm_reg_id.equals("")) {
			Tracer.d("SDK version of the framework = " + Build.VERSION.SDK_INT);
			boolean ringemail_noti = (ServiceSettingManager.getSetting(1000, false));
			
			if (ringemail_noti) {
				C2DMessaging.register(this, "c2dm-sender@mail.example");
				C2DMessaging.set_listener(this);
			} else {
				startLogin();
			}
						
		} else {
			startLogin();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();			
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		dialogHandler = null;
		// Both timers are cancelled so no frame or timeout callbacks fire after the activity is
		// gone; the view's bitmap is then cleared.
		loginAnimation.cancel();
		logoutTimer.cancel();
		if (progressImage != null)
			progressImage.setImageBitmap(null);
	}
	
	@Override
	public void onBackPressed(){
		loginAnimation.cancel();
		logoutTimer.cancel();
		failedLogin();
	}
	
	/**
	 * Set by startLogin on success and later read by CheckUserTask, RegisterTask and registration
	 * completion, all of which assume it is non-null.
	 */
	User user;
	
	/**
	 * Requests the signed-in profile ("me") from Live Connect. An exception or an error payload
	 * only sets loginState to -1, which leaves the animation task to call failedLogin. On success
	 * the User is stored and invoke passes it straight on to CheckUserTask.
	 */
	private void startLogin() {
		Tracer.d("LoginLoading.startLogin()");
		
		WindowsLivePushMail app = (WindowsLivePushMail) this.getApplication();
	    LiveConnectClient connectClient = app.getConnectClient();
	    
		if (connectClient != null) {
			connectClient.getAsync("me", new LiveOperationListener() {
	            public void onError(LiveOperationException exception, LiveOperation operation) {
	            	showToast(exception.getMessage());
	            	loginState = -1;
	            }
	                        
	            public void onComplete(LiveOperation operation) {                      
	                JSONObject result = operation.getResult();                    

	                if (result.has("error")) {
	                    JSONObject error = result.optJSONObject("error");
	                    String code = error.optString("code");
	                    String message = error.optString("message");
	                    showToast(code + ": " + message);
	                    loginState = -1;
	                }
	                else {
	                	user =  new User(result);
	                	
	                	Tracer.d("calling USER_WINLIVE_AUTHENTICATED");
	                	invoke(900001, USER_WINLIVE_AUTHENTICATED, 0, 0, null, null, null);
	                }                    
	            }
	        });
		} else {
			Tracer.d("LoginLoading.startLogin(): Can't get LiveConnectClient object!");
			failedLogin();
		}	
	}
	
	/**
	 * Clears the C2DM listener, blanks the push service's server info, detaches this activity from
	 * the service and ends it, then finishes. When no service attribute exists, only the finish
	 * happens.
	 */
	private void failedLogin() {
		Tracer.d("LoginLoading.failedLogin()");
		
		C2DMessaging.set_listener(null);
		PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
		
		if (service != null) {
			service.stream.set_server_info(null, -1, null, -1, null, 0);
			service.remove_listener(this);
			service.end();
		}
		
		finish();
	}
	
	/**
	 * Called from the animation task once loginState is 1. It records the launching intent's
	 * "username" extra as the last logged user, which the account-change checks compare against.
	 * Any "scheme" property is passed on to DesktopActivity, plus recipient and emailID when the
	 * scheme is mailto.
	 */
	private void loggingIn(){
		Tracer.d("LoginLoading.loggingIn()");
		
		SharedPreferencesManager.putString("logged user", getIntent().getExtras().getString("username"));		
		PushClientService psc_service = (PushClientService) ApplicationContext.getAttribute("app.serv");
		psc_service.notify_uplink_complete();
		PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
		service.remove_listener(this);
		
		Intent intent = new Intent(this, DesktopActivity.class);
		
		String scheme = ApplicationContext.getProperty("scheme", "");
		if( !scheme.equals("") ) {
			intent.putExtra("scheme", scheme);
			if( scheme.equals("mailto") ) {
				intent.putExtra("recipient", ApplicationContext.getProperty("recipient", ""));
				intent.putExtra("emailID", ApplicationContext.getProperty("emailID", ""));
			}
		}
		startActivity(intent);
		
		finish();
	}
	
	/**
	 * Wipes the local profile when a different account signs in. It deletes profile.jpg, blanks
	 * the server info and empties the push item, PIM, recipient and data stores, skipping any
	 * whose attribute is absent. It also resets toc.ok to 0 so the terms dialog appears again on
	 * the next 10003. ResetTask runs it on a background thread.
	 */
	public void erase_profile() {
		Tracer.d("erase_profile(): BEGIN");
		
		deleteFile("profile.jpg");
		
		PushClientService client_service = (PushClientService) ApplicationContext.getAttribute("app.serv");

		if (null != client_service) {
			client_service.stream.set_server_info(null, -1, null, -1, null, 0);
		}
		
		PushItemService service = (PushItemService) ApplicationContext.getAttribute("service.push");
		
		if (null != service) {
			service.delete_all();
		}
		
		PIMLocator locator_pim = (PIMLocator) ApplicationContext.getAttribute("locator.pim");
		
		if (null != locator_pim) {
			locator_pim.delete_all();
		}
		
		RecipientLocator locator = (RecipientLocator) ApplicationContext.getAttribute("locator.recipient");
		
		if (null != locator) {
			locator.delete_all();
		}
		
		DataService ds = (DataService) ApplicationContext.getAttribute("service.data");
		
		if (null != ds) {
			ds.delete_all();
		}

		SharedPreferencesManager.putInt("toc.ok", 0);
		PushClientSvc15.initPreferences();
		
		Tracer.d("erase_profile(): DONE");
	}
	
	@Override
	public int invoke(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		int return_value = 0;
		
		switch (msg) {
		case 90005:
			Tracer.d("LoginLoading.invoke(): msg=" + msg + " ,n1=" + n1 + " ,n2=" + n2 + " ,n3=" + n3 + " ,o1=" + o1 + " ,o2=" + o2 + " ,o3=" + o3);
			
			switch (n1) {
			// Registration results arriving as 90005 are bounced through mHandler as 900001, so
			// the file and dialog work under 900001 runs on the main thread.
			case USER_REGISTRATION_COMPLETE:
			{
				Message aMsg = new Message();
				aMsg.obj = new Message2(this, 900001, n1, n2, n3, o1, o2, o3);
				aMsg.what = 1;
				mHandler.sendMessage(aMsg);
				
				break;
			}
			case USER_REGISTRATION_FAILED:
			{
				Message aMsg = new Message();
				aMsg.obj = new Message2(this, 900001, n1, n2, n3, o1, o2, o3);
				aMsg.what = 1;
				mHandler.sendMessage(aMsg);
				
				break;
			}
				
			// Cancels the timeout, shows the text from o1 and marks failure; the animation task
			// then calls failedLogin. The timeout itself also arrives here, by way of 900002.
			case 10002: // login failed
				Tracer.d("LoginLoading.invoke(): login failed");
					
				logoutTimer.cancel();

				final String s1 = (String) o1;

				Toast.makeText(this, s1, Toast.LENGTH_SHORT).show();

				loginState = -1;
				break;
				
			// o2 holds the terms text. The service listener is removed first. If toc.ok is 0, the
			// text is shown with web, email, phone and map links made clickable; if the terms were
			// accepted earlier, login succeeds immediately.
			case 10003: // terms and conditions
			{
				logoutTimer.cancel();
				PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
				service.remove_listener(this);
				
				if (SharedPreferencesManager.getInt("toc.ok", 0) == 0) {
					Tracer.d("Display Terms & condition");
					
					TextView message = new TextView(this);
					final String s2 = (String)o2; 
					final SpannableString s = new SpannableString(s2);
					Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
					message.setText(s);
					message.setTextColor(Color.WHITE);
					message.setPadding(10, 10, 10, 10);
					message.setMovementMethod(LinkMovementMethod.getInstance());
					
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int which) {
							// Dialog.BUTTON1 is the positive slot, i.e. the Accept button set
							// below; Reject and any other dismissal via a button set loginState to
							// -1.
							if (which == Dialog.BUTTON1) {
								SharedPreferencesManager.putInt("toc.ok", 1);
							}
							
							loginState = (which == Dialog.BUTTON1) ? 1 : -1;
						}
					};
					
					// The dialog is skipped once the activity is finishing, and any exception
					// while showing it is ignored.
					if (!this.isFinishing()) {
						try {
							new AlertDialog.Builder(this).
							setView(message).
							setPositiveButton(getString(R.string.DIALOG_ACCEPT), listener).
							setNegativeButton(getString(R.string.DIALOG_REJECT), listener).
							create().show();
						} catch (Exception e) {
						}
					}
				} else {
					loginState = 1;
				}
				
				break;
			}
			// For connection status, an n2 other than 25 just resets the label. n2 of 25 with n3
			// at or below 0 means a failed connection, and n2 of 25 with a positive n3 does
			// nothing. For example, n2=25 and n3=0 shows the toast and sets loginState to -1.
			case 10005: { // connection status
				
				if (n2 != 25) {
					progressText.setText("Loading");
				} else if (n3 <= 0){
					Toast.makeText(this, getString(R.string.RID_UPLINK_UI_CONNECTION_FAILED), Toast.LENGTH_SHORT).show();
					loginState = -1;
					break;
				}
				
				break;
			}

			// The C2DM answer: when registration was requested in onCreate, login begins only at
			// this point.
			case 101010: // C2DM registration response
				Tracer.d("REGISTRATION_RESPONSE RECEIVED");
				startLogin();
				
			break;
			default: {
				break;
			}
			}
			break;
			
		case 900001:
			Tracer.d("LoginLoading.invoke(): msg=" + msg + " ,n1=" + n1 + " ,n2=" + n2 + " ,n3=" + n3 + " ,o1=" + o1 + " ,o2=" + o2 + " ,o3=" + o3);
			
			switch (n1) {	
			// o3 holds the RegisterTask response. A null or blank response closes the screen.
			// Otherwise the text is split on newlines and line index 1 read, and the account name
			// and a fixed password are saved to user space slot 1, to preferences and to the app
			// context.
			case USER_REGISTRATION_COMPLETE:
				
				if (null != o3) {
					String response = (String)o3;
					Tracer.d("USER_REGISTRATION_COMPLETE: Response : " + response);
					
					if(!response.trim().equals("")) {
						FastList fl = TextFormat.explode(response, '\n');
						String regId = (String)fl.elementAt(1);
						
						DataMap user_map = new DataMap();
						user_map.set(12201, user.getAccount()); // user name
						user_map.set(12202, "xxx"); // password
						
						UserSpace.save(1, user_map);
						SharedPreferencesManager.putString("userName", user.getAccount());
						SharedPreferencesManager.putString("userPass", "xxx");
						ApplicationContext.setAttribute("REGISTERED", user_map);

						LoginInfo login = new LoginInfo();
						login.username = user.getAccount();
						login.password = "xxx";
						ApplicationContext.setAttribute("service.login", login);
						
						// Check if previously user logged in is the current user
						String loginUser = user.getAccount();
						String loggedUser = SharedPreferencesManager.getString("logged user", "");
						Tracer.d("USER_REGISTRATION_COMPLETE: prev user : " + loggedUser + ", current : " + loginUser);
						
						// A stored previous user that differs from the current one triggers
						// ResetTask, which wipes the profile and then issues START_LOGIN. An empty
						// previous user (first run) or the same user goes straight to START_LOGIN;
						// for example, previous A and current B leads to a reset.
						if (!loggedUser.equals("") && !loginUser.equals(loggedUser)) {							
							Tracer.d("USER_REGISTRATION_COMPLETE: User changed. reinit the system.");
							
							SharedPreferencesManager.putBoolean("initialized", false);
							new ResetTask().execute();
						} else
						{
							invoke(900001, START_LOGIN, 0, 0, null, null, null);
						}
					} else {
						finish();
					}					
				}
				else
				{
					Tracer.d("USER_REGISTRATION_COMPLETE: Response NULL.. so closing app...");
					finish();
				}
				
				break;
				
			case USER_REGISTRATION_FAILED:
				
				Tracer.d("registration failed");
				if (!this.isFinishing()) {
					try {
						DialogBuilder.createInformationDialog(this,
							R.drawable.ic_dialog_alert,
							getString(R.string.DIALOG_TITLE_ERROR),
							getString(R.string.REG_FAIL_MSG),
							getString(R.string.DIALOG_OK)).show();
					} catch (Exception e) {
					}
				}
				break;
				
			// The profile fetch has succeeded; the lookup service is now asked about this account
			// name.
			case USER_WINLIVE_AUTHENTICATED:
				Tracer.d(user.toString());
				System.out.println(user.toString());
				
				new CheckUserTask().execute(user.getAccount());
				
				break;
				
			// Points the push service at user_server_ip on port 2948, persists that, listens to
			// the service and starts it, then arms the timeout. Without a service it starts the
			// cancel-login action and finishes.
			case START_LOGIN:
			{
				PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
				
				if (service != null) {
					DataMap service_info = service.get_service_info();
					service_info.set(1700, user_server_ip); // host
					service_info.set(1701, 2948); // port
					service.save_service_info();
					
					service.set_listener(this);
					service.start(true);
					startLogoutTimer();
				} else {
					Intent intent = new Intent("com.fentabex.wl.WL_CANCEL_LOGIN");
	 				startActivity(intent);
	 				finish();
				}
				
				break;
			}
			}
			
			break;
			
		// Used by the timeout task and by CheckUserTask's error path so that the 90005 branch,
		// which shows toasts and dialogs, runs on the main thread.
		case 900002:
		{
			Message aMsg = new Message();
			aMsg.obj = new Message2(this, 90005, n1, n2, n3, o1, o2, o3);
			aMsg.what = 1;
			mHandler.sendMessage(aMsg);
			break;
		}
		}
		
		return return_value;
	}
	
	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
		case 1:
			Message2 msg2 = (Message2) message.obj;
			
			msg2.dispatchable.invoke(msg2.msg, msg2.n1, msg2.n2, msg2.n3, msg2.o1, msg2.o2, msg2.o3);
			
			break;
		}
		
		return false;
	}
	
	/**
	 * A cancelled Timer cannot be rescheduled, so each call cancels the old one and creates a
	 * fresh one ticking every 100 ms. At tick 900 a 10002 failure is queued via 900002. The count
	 * is not reset here, so a second arming continues from where the first stopped.
	 */
	private void startLogoutTimer() {
		TimerTask timerTask = new TimerTask() {				
			public void run() {
				count++;
				
				// 900 ticks of 100 ms: give up after TIMEOUT_SECONDS
				if (count == 900) {
					invoke(900002, 10002, 0, 0, getString(R.string.RID_UPLINK_UI_CONNECTION_FAILED), null, null);
				}
			}			
		};
		
		if (logoutTimer != null) {
			logoutTimer.cancel();
			logoutTimer = null;
		}
		
		logoutTimer = new Timer();
		logoutTimer.scheduleAtFixedRate(timerTask, 100, 100);
	}
	
	/**
	 * Public hop to the main thread: the same wrapping as 900002, but for any msg code.
	 */
	public void sendToUIThread(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		Message aMsg = new Message();
		aMsg.obj = new Message2(this, msg, n1, n2, n3, o1, o2, o3);
		aMsg.what = 1;
		mHandler.sendMessage(aMsg);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		
	}
	
	/**
	 * Returns the first Google account name that matches the email pattern, or null when no
	 * account matches or none exist.
	 */
	public String getGoogleID() {
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		
		String possibleEmail = null;
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		
		for (Account account : accounts) {		  
			if (emailPattern.matcher(account.name).matches()) {
		    	possibleEmail = account.name;
		    	break;
		  	}
		}
	
		Tracer.d("getGoogleID() : " + possibleEmail);
		
		return possibleEmail;
	}
	
	/**
	 * Reads the LoginInfo stored by CheckUserTask or by registration completion; the result is
	 * null before either has run.
	 */
	public static String getUsername() {
		String username = null;
		
		LoginInfo login_info = (LoginInfo) ApplicationContext.getAttribute("service.login");
		
		if (null != login_info)
			username = login_info.username; 
		
		Tracer.d("getUsername() : " + username);
		
		return username;
	}
	
	/**
	 * The server's purchase time wins over the stored one. With a username, the server value for
	 * it replaces the stored value, and a result of 0 falls back to the Google ID. For example,
	 * stored 500 with a username lookup of 0 stores the Google ID lookup result. Without a
	 * username, a stored nonzero value is kept.
	 */
	private void initPurchaseRecord()
	{
        String googleID = getGoogleID();
        SharedPreferencesManager.putString("google id", googleID);
        long adFreePurchasedTime = SharedPreferencesManager.getLong("adfree.purchased", 0);
        Tracer.d("Stored AdFree purchase time : " + adFreePurchasedTime);
        String username = getUsername();
        
        if (null != username)
        {
        	adFreePurchasedTime = PurchaseHelper.getPurchasedTimeFromServer(username);
        }        
        if (adFreePurchasedTime == 0)
        	adFreePurchasedTime = PurchaseHelper.getPurchasedTimeFromServer(googleID);
        
        Tracer.d("Getting AdFree purchase time from server : " + adFreePurchasedTime);
        
        SharedPreferencesManager.putLong("adfree.purchased", adFreePurchasedTime);
	}
	
	private void showToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Builds the same registration query as RegisterTask and sends it through the HttpLocator,
	 * with USER_REGISTRATION_COMPLETE and USER_REGISTRATION_FAILED as the result codes handed back
	 * to this activity. Unlike RegisterTask, expiresIn is appended as plain text. Exceptions are
	 * printed and dropped.
	 */
	public void register(User user) {
		Tracer.e("LoginLoading.register()");
		
		try {			
			WindowsLivePushMail app = (WindowsLivePushMail) this.getApplication();
            LiveConnectSession liveConnectSession = app.getSession();
		    
		    String access_token = liveConnectSession.getAccessToken();
			String refresh_token = liveConnectSession.getRefreshToken();
			String authentication_token = liveConnectSession.getAuthenticationToken();
			Date expiresIn  = liveConnectSession.getExpiresIn();
			
			
			String reference = "ref=NO-REFRENCE&";
			String email = user.getAccount();				
			
			// email address
			byte[] bins = System2.getBytes(email, "UTF-8");
			
			// Each text field is its UTF-8 bytes Base64 encoded, so characters such as & or = in
			// names cannot split the query.
			String req = reference + "ea=" + Base64.encode2(bins, 0, bins.length) + "&";

			// country code
			req += "cc=" + user.getLocale() + "&";
			
			// first name
			email = user.getFirstName();
			bins = System2.getBytes(email, "UTF-8");
			
			req += "nm=" + Base64.encode2(bins, 0, bins.length) + "&";
			
			// last name
			email = user.getLastName();
			bins = System2.getBytes(email, "UTF-8");			
			req += "lnm=" + Base64.encode2(bins, 0, bins.length) + "&";
			
			// gender
			req += "gd=" + user.getGender() + "&";
			
			
			// date of birth
			req += "bod=" + user.getBirthDay() + user.getBirthMonth() + user.getBirthYear() + "&";
			
			// access token
			bins = System2.getBytes(access_token, "UTF-8");			
			req += "at=" + Base64.encode2(bins, 0, bins.length) + "&";
			
			//refresh token
			bins = System2.getBytes(refresh_token, "UTF-8");
			req += "rt=" + Base64.encode2(bins, 0, bins.length) + "&";
			
			//expires in
			req += "expiresIn=" + expiresIn;
			
			HttpLocator locator = (HttpLocator) ApplicationContext.getAttribute("context.http");
			String host = "http://" + user_server_ip + "/cos/o.x?c=/pushMail/regpartner&func=creg_winlive";
			
			host += "&b64=1&" + req;
			
			Tracer.d("Registration URL built for server " + user_server_ip);
			
			locator.execute(this, USER_REGISTRATION_COMPLETE, USER_REGISTRATION_FAILED, 0, 0, host, 0, null, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Performs the registration GET on a background thread and hands the raw response, or null on
	 * any failure, to USER_REGISTRATION_COMPLETE; user must already be set.
	 */
	public class RegisterTask extends AsyncTask<String, Void, String> {
	     
	    protected void onPreExecute() {

	    }
	     
		@Override
		protected String doInBackground(String... param) {
			Tracer.d("RegisterTask.doInBackground()");
			
			HttpURLConnection urlConnection = null;
			String response = null;
			
			try {
				try {
					WindowsLivePushMail app = (WindowsLivePushMail) LoginLoading.this.getApplication();
					LiveConnectSession liveConnectSession = app.getSession();
					
					String access_token = liveConnectSession.getAccessToken();
					String refresh_token = liveConnectSession.getRefreshToken();
					String authentication_token = liveConnectSession.getAuthenticationToken();
					Date expiresIn  = liveConnectSession.getExpiresIn();
					
					
					String reference = "ref=NO-REFRENCE&";
					String email = user.getAccount();				
					
					// email address
					byte[] bins = System2.getBytes(email, "UTF-8");
					
					String req = reference + "ea=" + Base64.encode2(bins, 0, bins.length) + "&";

					// country code
					req += "cc=" + user.getLocale() + "&";
					
					// first name
					email = user.getFirstName();
					bins = System2.getBytes(email, "UTF-8");
					
					req += "nm=" + Base64.encode2(bins, 0, bins.length) + "&";
					
					// last name
					email = user.getLastName();
					bins = System2.getBytes(email, "UTF-8");			
					req += "lnm=" + Base64.encode2(bins, 0, bins.length) + "&";
					
					// gender
					req += "gd=" + user.getGender() + "&";
					
					// date of birth
					req += "bod=" + user.getBirthDay() + user.getBirthMonth() + user.getBirthYear() + "&";
					
					// access token
					bins = System2.getBytes(access_token, "UTF-8");			
					req += "at=" + Base64.encode2(bins, 0, bins.length) + "&";
					
					//refresh token
					bins = System2.getBytes(refresh_token, "UTF-8");
					req += "rt=" + Base64.encode2(bins, 0, bins.length) + "&";
					
					//expires in
					bins = System2.getBytes(expiresIn.toString(), "UTF-8");
					// Here expiresIn is Base64 encoded like the other text fields.
					req += "expiresIn=" + Base64.encode2(bins, 0, bins.length) +"&" ;
					
					String server = "http://" + user_server_ip + "/cos/o.x?c=/pushMail/regpartner&func=creg_winlive";
					
					server += "&b64=1&" + req;
					
					Tracer.d("RegisterTask.doInBackground(): server = " + user_server_ip);
					URL url =   new URL(server);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();
		
					InputStream in = urlConnection.getInputStream();
					int c;
					StringBuffer sb = new StringBuffer();
					// Reads to the end of the stream one byte at a time, appending each byte as
					// one char.
					do {
						c = in.read();
						
						if (c != -1) {
							sb.append((char) c);
						} else {
							break;
						}
					} while (true);
					
					response = sb.toString();
					Tracer.d("RegisterTask.doInBackground() Response = " + response);
									
				} catch (Exception e) {
					Tracer.e("RegisterTask.doInBackground() " + e.toString());
					
					e.printStackTrace();
				}
			} finally {
				// The connection is released whether the request succeeded or threw.
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			
			return response;
		}
		
		protected void onPostExecute(String response) {
			invoke(900001, USER_REGISTRATION_COMPLETE, 0, 0, null, null, response);
		}

		@Override
		protected void onProgressUpdate(Void... arg0) {
		}
	}
	
	/**
	 * param[0] is the account name, placed into the lookup URL unencoded. The response starts as
	 * an empty string, so a network failure yields "".
	 */
	public class CheckUserTask extends AsyncTask<String, Void, String> {
	     
	    protected void onPreExecute() {

	    }
	     
		@Override
		protected String doInBackground(String... param) {
			Tracer.d("CheckUserTask.doInBackground()");
			
			HttpURLConnection urlConnection = null;
			String response = "";
			String userName = param[0];
			
			try {
				//Make HTTP Call
				try {
					String server = "http://www.mailhub.example/cti_bin/check_user.cti?u=" + userName + "&v=Android_1.00.94";
					
					Tracer.d("CheckUserTask.doInBackground() URL = " + server);
					URL url =   new URL(server);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();
		
					InputStream in = urlConnection.getInputStream();
					int c;
					StringBuffer sb = new StringBuffer();
					do {
						c = in.read();
						
						if (c != -1) {
							sb.append((char) c);
						} else {
							break;
						}
					} while (true);
					
					response = sb.toString();
					Tracer.d("CheckUserTask.doInBackground() Response = " + response);
									
				} catch (Exception e) {
					Tracer.e("CheckUserTask.doInBackground() " + e.toString());
					
					e.printStackTrace();
				}
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			
			return response;
		}
		
		protected void onPostExecute(String response) {
			try {				
				// The first four characters are a status prefix and the rest is the server host;
				// for example, "NEW:" followed by a host stores that host and starts registration.
				// A response shorter than four characters, such as "" after a failure, throws here
				// and takes the catch path to a connection-failed login error.
				user_server_ip = response.substring(4);
				
				if (response.startsWith("NEW:")) {
					Tracer.d("User not exist. Registering...");
					new RegisterTask().execute("");
				} else {
					WindowsLivePushMail app = (WindowsLivePushMail) LoginLoading.this.getApplication();
				    LiveConnectSession liveConnectSession = app.getSession();
				    
				    // For an existing user, the session tokens are published to the app context
				    // before the push service starts.
				    ApplicationContext.setProperty("access_token", liveConnectSession.getAccessToken());
				    ApplicationContext.setProperty("refresh_token", liveConnectSession.getRefreshToken());
				    ApplicationContext.setProperty("expires_in", liveConnectSession.getExpiresIn().toString());
				    
				    LoginInfo login = new LoginInfo();
					login.username = user.getAccount();
					login.password = "xxx";
					ApplicationContext.setAttribute("service.login", login);
					
					// Check if previously user logged in is the current user
					String loginUser = user.getAccount();
					String loggedUser = SharedPreferencesManager.getString("logged user", "");
					Tracer.d("Prev user : " + loggedUser + ", current : " + loginUser);
					
					if (!loggedUser.equals("") && !loginUser.equals(loggedUser)) {							
						Tracer.d("User changed. reinit the system.");
						
						SharedPreferencesManager.putBoolean("initialized", false);
						new ResetTask().execute();
					} else
						invoke(900001, START_LOGIN, 0, 0, null, null, null);
				}
			} catch (Exception e) {
				Tracer.e("CheckUserTask.onPostExecute() " + e.toString());
				e.printStackTrace();
				
				invoke(900002, 10002, 0, 0, getString(R.string.RID_UPLINK_UI_CONNECTION_FAILED), null, null);
			}
		}

		@Override
		protected void onProgressUpdate(Void... arg0) {
		}
	}
	
	
	
	/**
	 * The erase runs off the main thread, and START_LOGIN follows in onPostExecute even when
	 * erase_profile threw.
	 */
	private class ResetTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... voids) {
			
			try {
				erase_profile();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return "DONE";
		}
		
		@Override
		protected void onPostExecute(String result) {
			Tracer.d("onPostExecute(): Result = " + result);
			
			invoke(900001, START_LOGIN, 0, 0, null, null, null);
		}
	}
}
