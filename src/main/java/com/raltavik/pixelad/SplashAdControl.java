/*
 * Shows a full-screen splash ad inside a Dialog rather than in this View. setSID (or show) fetches
 * the ad feed on a single background thread and posts the first parsed splash_ad back to the UI
 * thread. onFeedCompleted then loads the banner image into a WebView and routes taps to the
 * redirect logic in onClick. The dialog appears only once the WebView reports the page finished,
 * and an optional fadeOutTime closes it through close(). Listener callbacks report when the feed
 * has loaded, the page is ready, loading failed, the ad was skipped, the dialog was dismissed and
 * the internal browser was closed.
 */
package com.raltavik.pixelad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.raltavik.pixelad.SplashAdSourceXMLHandler.splash_ad;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class SplashAdControl extends View {
	/**
	 * Created in init on the constructing thread, so the control must be constructed on a thread
	 * with a Looper, normally the UI thread. close() posts to this handler, and setSID hands its
	 * results to this handler's handleMessage.
	 */
	private volatile Handler configureHandler;

	private Commons.Language language;
	private OnBrowserCloseListener onBrowserCloseListener;
	private OnFeedCompletedListener onFeedCompletedListener;
	private OnSplashAdLeaveListener onSplashAdLeaveListener;
	private OnAdCompletedListener onAdCompletedListener;
	private OnFailedToLoadListener onFailedToLoadListener;
	private OnSplashAdSkippedListener onSplashAdSkippedListener;
	
	private WebView webview;
	private Dialog dialog;
	private LinearLayout baseView;

	/**
	 * Auto-close delay in milliseconds. A value of 0 or less means the dialog stays until it is
	 * skipped, tapped or closed. It is atomic because the timer thread reads it.
	 */
	private AtomicInteger fadeOutTime;
	private Context context;

	/**
	 * A single worker thread runs the feed download and both tracker requests in submission order,
	 * so these requests never overlap each other.
	 */
	private Executor singleTp;
	
	/**
	 * Replaced by a new handler on the worker thread every time setSID runs.
	 */
	private volatile SplashAdSourceXMLHandler splashAdSourceXMLHandler;

	/**
	 * HTML wrapper for the banner. The single %s receives the HTML-encoded image URL, and each %%
	 * becomes a literal percent sign so the image is scaled to fit the WebView.
	 */
	private static final String CONTENT_FORMAT = "<html xmlns=\"http://www.w3.org/1999/xhtml\">"+
			"<body style='text-align: center;margin: 0px;padding: 0px;vertical-align: middle'>"+
			"<img src='%s' style='max-width:100%%;max-height:100%%;top:50%%' alt='載入中請稍候'/></body>"+
			"</html>";



	public SplashAdControl(Context context) {
		super(context);
		splashAdSourceXMLHandler = null;
		onBrowserCloseListener = null;
		onFailedToLoadListener = null;
		init(context, null, null);
	}

	public SplashAdControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		splashAdSourceXMLHandler = null;
		onBrowserCloseListener = null;
		onFailedToLoadListener = null;
		init(context, attrs, null);
	}

	public SplashAdControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		splashAdSourceXMLHandler = null;
		onBrowserCloseListener = null;
		onFailedToLoadListener = null;
		init(context, attrs, null);
	}

	/**
	 * Lets the caller choose the language. A language attribute in the XML still takes precedence
	 * over this argument.
	 */
	public SplashAdControl(Context context, AttributeSet attrs, int defStyle, Config.Language language){
		super(context, attrs, defStyle);
		splashAdSourceXMLHandler = null;
		onBrowserCloseListener = null;
		onFailedToLoadListener = null;
		init(context, attrs, language);
	}

	/**
	 * Builds the dialog layout, with the WebView above a Skip button, then creates the handler and
	 * applies the XML attributes. A sid attribute starts the ad request directly from here.
	 */
	public void init(Context context, AttributeSet attrs, Config.Language language) {
		Config.LogDebug("SplashAdControl", "Init");
		
		// Starts at 0, so no auto-close happens unless a fadeOutTime attribute sets a positive
		// value.
		fadeOutTime = new AtomicInteger(0);
		
		this.context = context;
		singleTp = Executors.newSingleThreadExecutor();

		/* DIALOG AND WEBVIEW INITIALIZATION*/

		webview 	= new WebView(context);
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		baseView = new LinearLayout(context);
		baseView.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams parms = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		baseView.setLayoutParams(parms);
		
		LinearLayout.LayoutParams webviewParms = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			0);
		// A height of zero with weight 1 makes the WebView take all the vertical space left after
		// the Skip button, which is added later.
		webviewParms.weight = 1;
		
		baseView.addView(webview, webviewParms);
		

		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(baseView);

		// Both cancel and dismiss route to this handler, but only dismiss notifies the leave
		// listener. Because a cancelled Dialog also dismisses, the leave listener fires once per
		// close.
		OnDialogCloseHandler onDialogCloseHandler = new OnDialogCloseHandler();
		dialog.setOnCancelListener(onDialogCloseHandler);
		dialog.setOnDismissListener(onDialogCloseHandler);

		// Loads a page with an empty image so the WebView has content before any ad arrives.
		webview.loadDataWithBaseURL(null, String.format(CONTENT_FORMAT, ""), "text/html", "utf8", null);

		// This calls the overridden no-op below, so the View keeps its default visibility.
		setVisibility(View.GONE);
		
		
		try {

			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webview.getSettings().setSupportZoom(false);

			// Runs onFeedCompleted for the splash_ad in msg.obj. Any exception, including a
			// ClassCastException from a wrong obj type, goes to the failure listener instead of
			// propagating.
			configureHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					try {

						splash_ad adItem = (splash_ad) msg.obj;

						onFeedCompleted(adItem);
					} catch (Exception ex)
					{
						ex.printStackTrace();
						if(onFailedToLoadListener != null)
							onFailedToLoadListener.onFailedToLoadListener(ex);
					}
				}
			};

			if (attrs != null) {
				int count = attrs.getAttributeCount();

				String attrName = null;
				// Attribute names must match exactly. An unparsable fadeOutTime is printed and
				// ignored, and an unrecognised language value leaves language unset.
				for (int n = 0; n < count; n++) {
					attrName = attrs.getAttributeName(n);
					if (attrName.equals("sid")) {
						setSID(attrs.getAttributeValue(n));
					} else if (attrName.equals("fadeOutTime")) {
						try {
							setFadeOutTime(Integer.parseInt(attrs.getAttributeValue(n)));
						} catch (Exception ex)
						{ex.printStackTrace();}
					} else if (attrName.equals("language")){
						String language_name = attrs.getAttributeValue(n).toLowerCase();
						if(Config.Language.TRADITIONAL_CHINESE.toString().toLowerCase().equals(language_name))
							this.language = new Commons.Language(Config.Language.TRADITIONAL_CHINESE);
						else if(Config.Language.SIMPIFIED_CHINESE.toString().toLowerCase().equals(language_name))
							this.language = new Commons.Language(Config.Language.SIMPIFIED_CHINESE);
					}

				}

			}
			
			// Precedence is the XML language attribute, then the constructor argument, then
			// English.
			if(this.language == null && language != null) this.language = new Commons.Language(language);
			else if(this.language == null) this.language = new Commons.Language(Config.Language.ENGLISH);
			
			// Added after the WebView, so the button sits below it. A tap fires the skip listener
			// before dismissing, and the dismissal then fires the leave listener as well.
			Button btnSkip = new Button(context);
			btnSkip.setText(this.language.SKIP);
			btnSkip.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(onSplashAdSkippedListener != null)
						onSplashAdSkippedListener.onSplashAdSkipped();
					dialog.dismiss();
				}
			});
			
			baseView.addView(btnSkip);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	/**
	 * Sends the click tracker request on the worker thread. Calling getResponseCode completes the
	 * request, the body is never read, and failures are only printed.
	 */
	private void logClicked(final splash_ad adItem)
	{
		singleTp.execute(new Runnable() {
			@Override
			public void run() {


				//report click
				try
				{
					URL url = new URL(adItem.click_tracker_url);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.connect();
					connection.getResponseCode();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

			}
		});

	}

	/**
	 * Chooses the action from banner_redirect_mode: internal opens InternalBrowser, external
	 * launches a VIEW intent at once, and phonelink and weblink first ask for confirmation. The
	 * click is logged only when navigation actually starts, so a declined confirmation records
	 * nothing. The value unknown matches no case.
	 */
	private void onClick(final splash_ad adItem) {
		final Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(adItem.final_destination_url));
		switch (adItem.banner_redirect_mode)
		{
			case internal:
				try
				{
					logClicked(adItem);

					// This local variable shadows the splash dialog field. Since cancelling also
					// dismisses, a cancel reaches OnBrowserClose through both listeners.
					Dialog dialog = InternalBrowser.showDialog(context, adItem.final_destination_url, language);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if(onBrowserCloseListener != null)
								onBrowserCloseListener.OnBrowserClose();
						}
					});
					
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if(onBrowserCloseListener != null)
								onBrowserCloseListener.OnBrowserClose();
						}
					});
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case external:
				try {

					logClicked(adItem);

					context.startActivity(intentWeb);
				} catch (Exception ex) {
					// A missing activity or a bad URL is reported to the user as a toast instead
					// of being thrown.
					Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
					ex.printStackTrace();
				}
				break;
			case phonelink:
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);

					// getSchemeSpecificPart drops the scheme, so for tel:12345 the prompt shows
					// MESSAGE_CALL followed by 12345?.
					final Uri telUri = Uri.parse(adItem.final_destination_url);
					builder.setMessage(language.MESSAGE_CALL + telUri.getSchemeSpecificPart() + "?");


					builder.setPositiveButton(language.CONFIRM, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								logClicked(adItem);
								Intent intentCall = new Intent(Intent.ACTION_CALL, telUri);
								context.startActivity(intentCall);
							} catch (Exception ex) {
								Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
								ex.printStackTrace();
							}
						}
					});

					builder.setNegativeButton(language.CANCEL, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.cancel();
						}
					});

					builder.show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case weblink:
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);


					// Stays false when the URL has no scheme, because getScheme returns null and
					// toLowerCase throws, or when the URL cannot be parsed. Either way the link is
					// treated as a plain web link.
					boolean isMarketLink = false;
					try {
						URI uri = URI.create(adItem.final_destination_url);
						String scheme = uri.getScheme().toLowerCase();

						isMarketLink = "market".equals(scheme);
					}catch (Exception ex)
					{
						ex.printStackTrace();
					}

					// Market links show only MESSAGE_MARKET. Other links show MESSAGE_WEBLINK with
					// the destination URL appended.
					builder.setMessage((isMarketLink? language.MESSAGE_MARKET : language.MESSAGE_WEBLINK + adItem.final_destination_url));


					builder.setPositiveButton(language.CONFIRM, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {

								logClicked(adItem);
								context.startActivity(intentWeb);
							} catch (Exception ex) {
								Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
								ex.printStackTrace();
							}
						}
					});

					builder.setNegativeButton(language.CANCEL, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.cancel();
						}
					});

					builder.show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
		}

		// The splash dialog is dismissed for every mode, including unknown, which triggers the
		// leave listener. Any confirmation dialog stays on screen.
		dialog.dismiss();
	}

	private void setFadeOutTime(int millisecond)
	{
		fadeOutTime.set(millisecond);
	}
	
	/**
	 * Visibility changes are discarded, so callers cannot show this View. The ad appears only in
	 * the dialog.
	 */
	@Override
	public void setVisibility(int visibility) {
		// Do Nothing
	}

	public void setOnFeedCompletedListener(OnFeedCompletedListener onFeedCompletedListener)
	{
		this.onFeedCompletedListener = onFeedCompletedListener;
	}


	public void setOnAdCompletedListener(OnAdCompletedListener onAdCompletedListener)
	{
		this.onAdCompletedListener = onAdCompletedListener;
	}

	public void setOnSplashAdClosedListener(
			OnSplashAdLeaveListener onSplashAdLeaveListener) {
		this.onSplashAdLeaveListener = onSplashAdLeaveListener;
	}
	
	public void setOnBrowserCloseListener(
			OnBrowserCloseListener onBrowserCloseListener) {
		this.onBrowserCloseListener = onBrowserCloseListener;
	}

	public void setOnFailedToLoadListener(
			OnFailedToLoadListener onFailedToLoadListener) {
		this.onFailedToLoadListener = onFailedToLoadListener;
	}
	
	public void setOnSplashAdSkippedListener(
			OnSplashAdSkippedListener onSplashAdSkippedListener) {
		this.onSplashAdSkippedListener = onSplashAdSkippedListener;
	}

	/**
	 * Runs on the UI thread. With a non-empty banner URL, it hooks single taps, notifies that the
	 * feed completed, arranges for the page load to show the dialog, starts the optional timer,
	 * loads the banner and reports the view. Without a banner URL, it reports failure instead.
	 */
	private void onFeedCompleted(final splash_ad adItem) {

		if (adItem.banner_display_url != null && !"".equals(adItem.banner_display_url)) {
			GestureDetector.OnGestureListener gdListener = new GestureDetector.OnGestureListener() {

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					onClick(adItem);
					return true;
				}

				@Override
				public void onShowPress(MotionEvent e) {

				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					return false;
				}

				@Override
				public void onLongPress(MotionEvent e) {

				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					return false;

				}

				@Override
				public boolean onDown(MotionEvent e) {
					// Returning false leaves the down event to the WebView. The detector still
					// tracks the gesture and reports onSingleTapUp.
					return false;
				}
			};

			final GestureDetector gd = new GestureDetector(getContext(), gdListener);

			android.view.View.OnTouchListener onTouchListener = new OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					return gd.onTouchEvent(event);
				}
			};

			// Touches on the WebView pass through the detector, so a single tap anywhere on the
			// banner runs onClick.
			webview.setOnTouchListener(onTouchListener);
			
			
			Config.LogDebug("SplashAdControl", "onFeedComplete");

			if(onFeedCompletedListener != null)onFeedCompletedListener.onFeedCompleted();
			// This client is set before the banner loads, so the ad page's completion shows the
			// dialog. show is skipped if the dialog is already up, but the ad-completed listener
			// fires on every finished page.
			webview.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					Config.LogDebug("SplashAdControl", "onPageFinished");
					if(!dialog.isShowing()) dialog.show();
					if(onAdCompletedListener != null) onAdCompletedListener.onAdCompleted();
					
				}
			});

			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE); 
			Display display = wm.getDefaultDisplay();
			// The minimum size is the default display size minus 30 by 40 pixels. For example, a
			// 1080x1920 display gives at least 1050x1880.
			baseView.setMinimumWidth(display.getWidth() - 30);
			baseView.setMinimumHeight(display.getHeight() - 40);
			
			// The timer starts before the page loads, so the delay counts from here, not from when
			// the dialog appears. close() posts the dismissal back to the handler's thread.
			if(fadeOutTime.get() > 0)
			{
				new Thread(){

					@Override
					public void run() {
						super.run();
						try
						{
							Thread.sleep(fadeOutTime.get());
							close();
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
					
				}.start();
			}
			
			Config.LogDebug("SplashAdControl content", adItem.banner_display_url);
			// htmlEncode escapes quotes and ampersands so the URL stays inside the src attribute.
			// For example, a&b becomes a&amp;b.
			webview.loadDataWithBaseURL(null, String.format(CONTENT_FORMAT, TextUtils.htmlEncode(adItem.banner_display_url)), "text/html", "utf8", null);


			// The view tracker runs on the same worker as clicks. Opening and closing the stream
			// sends the request without reading the response.
			singleTp.execute(new Runnable() {
				@Override
				public void run() {



					//report view
					try
					{
						URL url = new URL(adItem.view_tracker_url);
						url.openStream().close();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
		else
		{
			if(onFailedToLoadListener != null)
				onFailedToLoadListener.onFailedToLoadListener(new Exception("Returnd item is empty"));
		}
	}
	
	/**
	 * Can be called from any thread, because the dismissal is posted to configureHandler, whose
	 * thread created the dialog.
	 */
	public void close() {
		try {
			configureHandler.post(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			});

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void show(String adKey) {
		setSID(adKey);
	}

    /**
     * The worker task reads SID when it runs, not when it was queued. If setSID is called twice
     * before the first task starts, both tasks use the latest key.
     */
    private String SID = "";
	public void setSID(String adKey) {
		this.SID = adKey;
		// Network work runs on the worker thread, and only the first item in adItems is used.
		// Success and failure are both posted back with View.post so that listeners run on the UI
		// thread.
		singleTp.execute(new Runnable() {
			@Override
			public void run() {
				splashAdSourceXMLHandler = new SplashAdSourceXMLHandler(SID, context);

				try
				{
					splashAdSourceXMLHandler.update();
					if(splashAdSourceXMLHandler.adItems.size() > 0)
					{

						final Message msg = configureHandler.obtainMessage(0, splashAdSourceXMLHandler.adItems.get(0));

						post(new Runnable() {
							@Override
							public void run() {
								// handleMessage is called directly inside the posted Runnable
								// rather than sent through the handler's queue.
								configureHandler.handleMessage(msg);
							}
						});
					}
					else
					{
						// An empty feed is turned into an exception so it takes the same failure
						// path as a network or parse error.
						throw new Exception("Returnd item is empty");
					}
				}
				catch (final Exception ex)
				{
					ex.printStackTrace();
					post(new Runnable() {
						@Override
						public void run() {
							if(onFailedToLoadListener != null)
								onFailedToLoadListener.onFailedToLoadListener(ex);
						}
					});
				}

			}
		});
	}

	public interface OnFeedCompletedListener
	{
		void onFeedCompleted();
	}

	public interface OnAdCompletedListener
	{
		void onAdCompleted();
	}

	public interface OnSplashAdLeaveListener
	{
		void onSplashAdLeave();
	}

	public interface OnBrowserCloseListener
	{
		void OnBrowserClose();
	}
	
	/**
	 * Receives the exception from a network or parse error, an empty feed, or an item without a
	 * banner URL.
	 */
	public interface OnFailedToLoadListener
	{
		void onFailedToLoadListener(Exception ex);
	}
	
	public interface OnSplashAdSkippedListener
	{
		void onSplashAdSkipped();
	}
	
	public class OnDialogCloseHandler implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener
	{

		@Override
		public void onCancel(DialogInterface dialog) {

		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			if(onSplashAdLeaveListener != null) onSplashAdLeaveListener.onSplashAdLeave();
		}

	}
}
