/*
 * Shows a single banner ad inside a RelativeLayout. The feed for an SID is fetched on a background
 * thread, and its first item is handed back to the constructing thread through a Handler. The
 * item's image URL is rendered in a WebView, with a transparent layer on top that catches taps. A
 * tap is dispatched on the item's redirect mode to an in-app browser dialog, an external view
 * intent, or a confirmation dialog before dialing or opening a link. Feed fetching and the view
 * and click tracker requests share one single-thread executor, so they run one at a time in
 * submission order.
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
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Handling ads control
 */
public class AdControl extends RelativeLayout
{
	/**
	 * HTML page wrapping one image scaled to full width; the %% becomes a literal percent sign
	 * after String.format, and the single %s receives the HTML-escaped banner URL.
	 */
	private static final String CONTENT_FORMAT = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><body style='text-align: center;margin: 0px;padding: 0px'><img style=\"width:100%%\" src=\"%s\"/></body></html>";
	private String SID = "";
	private Context context;
	private WebView webview;
	private View clickLayer;
		
	/**
	 * Created in init on the constructing thread's looper, usually the UI thread, so handleMessage
	 * and the posted failure callbacks run there while setSID's worker only posts to it.
	 */
	private volatile Handler configureHandler;
	/**
	 * One worker thread, so a feed load and the tracker hits queued around it never overlap.
	 */
	private Executor singleTp;
	/**
	 * Replaced on the worker thread by each setSID call; volatile so the newest instance is
	 * visible across threads.
	 */
	private volatile AdSourceXMLHandler adSourceXMLHandler = null;
	
	private OnBrowserCloseListener onBrowserCloseListener = null;
	private OnFailedToLoadListener onFailedToLoadListener = null;
	private OnAdCompletedListener onAdCompletedListener = null;
	/**
	 * Set once in init: an XML language attribute wins, then the constructor argument, then
	 * English.
	 */
	private Commons.Language language;
	
	public AdControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);		
		init(context, attrs, null);
	}
	
	public AdControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);		
		init(context, attrs, null);
	}
	
	public AdControl(Context context, AttributeSet attrs, int defStyle, Config.Language language)
	{
		super(context, attrs, defStyle);
		init(context, attrs, language);
	}
	
	public void setOnBrowserCloseListener(OnBrowserCloseListener onBrowserCloseListener)
	{
		this.onBrowserCloseListener = onBrowserCloseListener;
	}
	
	public void setOnFailedToLoadListener(OnFailedToLoadListener onFailedToLoadListener)
	{
		this.onFailedToLoadListener = onFailedToLoadListener;
	}
	
	public AdControl(Context context)
	{
		this(context, null);
	}
	
	/**
	 * configureHandler is created before the attribute loop because a sid attribute calls setSID,
	 * whose worker posts back through that handler.
	 */
	private void init(Context context, AttributeSet attrs, Config.Language language)
	{
		this.context = context;		
		singleTp = Executors.newSingleThreadExecutor();		
		setPadding(0, 0, 0, 0);
		webview = new WebView(context);
		webview.setPadding(0, 0, 0, 0);
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// The hash code is used as the view id so that the alignment rules below can name the web
		// view.
		int webViewId = webview.hashCode();
		webview.setId(webViewId);
		addView(webview, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// Layer aligned over the web view that receives the clicks
		clickLayer = new FrameLayout(context);		
		// Aligning all four edges to the web view makes the overlay cover exactly the ad, so taps
		// reach clickLayer rather than the page content.
		LayoutParams parms = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		parms.addRule(ALIGN_LEFT, webViewId);
		parms.addRule(ALIGN_RIGHT, webViewId);
		parms.addRule(ALIGN_TOP, webViewId);
		parms.addRule(ALIGN_BOTTOM, webViewId);
				
		addView(clickLayer, parms);
		
		// Neither the control nor the overlay accepts taps until onFeedCompleted receives an item
		// with a banner URL.
		setClickable(false);
		clickLayer.setClickable(false);		
		try
		{ 
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webview.getSettings().setSupportZoom(false);
			configureHandler = new Handler() 
			{
	            @Override
	            public void handleMessage(Message msg)
	            {
	            	super.handleMessage(msg);
	            	try
	            	{
	            		// A message whose obj is not an ad throws ClassCastException, which the
	            		// catch below reports to the failure listener.
	            		final AdSourceXMLHandler.ad adItem = (AdSourceXMLHandler.ad)msg.obj;
	                	onFeedCompleted(adItem);
	            	}
	            	catch (Exception ex)
	            	{
	            		ex.printStackTrace();
	            		if( onFailedToLoadListener != null ) onFailedToLoadListener.onFailedToLoadListener(ex);
	            	}
	            }
			};
		
			if( attrs != null )
			{		
				int count = attrs.getAttributeCount();
				for( int n = 0 ; n < count ; n ++ )
				{
					String attrName = attrs.getAttributeName(n);
					if( attrName.equals("sid") )
					{		
						setSID(attrs.getAttributeValue(n));
					}
					else if( attrName.equals("language") )
					{
						// Matching is case-insensitive against the enum's toString; an
						// unrecognised value leaves language null so the fallback below applies.
						String language_name = attrs.getAttributeValue(n).toLowerCase();
						if( Config.Language.TRADITIONAL_CHINESE.toString().toLowerCase().equals(language_name) )
						{
							this.language = new Commons.Language(Config.Language.TRADITIONAL_CHINESE);
						}
						else if( Config.Language.SIMPIFIED_CHINESE.toString().toLowerCase().equals(language_name) )
						{
							this.language = new Commons.Language(Config.Language.SIMPIFIED_CHINESE);
						}		
					}
				}
			}
			
			// For example, an attribute matching TRADITIONAL_CHINESE overrides a SIMPIFIED_CHINESE
			// constructor argument; with neither, ENGLISH is used.
			if( this.language == null && language != null )
			{
				this.language = new Commons.Language(language);
			}
			else if( this.language == null )
			{
				this.language = new Commons.Language(Config.Language.ENGLISH);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Fires the click tracker on the shared worker; failures are only printed, and the click
	 * action does not wait for this request.
	 */
	private void logClicked(final AdSourceXMLHandler.ad adItem)
	{
		singleTp.execute(
			new Runnable()
			{
				@Override
		        public void run()
		        {
					try
					{
						Config.LogDebug("AdControl", "Fire on click_tracker_url" + adItem.click_tracker_url);	
						URL url = new URL(adItem.click_tracker_url);
						HttpURLConnection connection = (HttpURLConnection)url.openConnection();
						connection.addRequestProperty("HTTP_USER_AGENT", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/534.7 (KHTML, like Gecko) Chrome/7.0.517.41 Safari/534.7");
						connection.connect();
						// Reading the response code waits for the server's reply before the worker
						// moves on; the body is not read.
						connection.getResponseCode();
						Config.LogDebug("AdControl", "click_tracker_url was hit");
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		);
	}
	
	/**
	 * Dispatches a tap by redirect mode. In internal and external modes the click is tracked at
	 * once; in phonelink and weblink modes it is tracked only when the user confirms the dialog.
	 */
	private void onClick(final AdSourceXMLHandler.ad adItem)
	{
		// Built up front because both the external and weblink cases open it; the other cases do
		// not use it.
		final Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(adItem.final_destination_url));
		switch( adItem.banner_redirect_mode )
		{
			case internal:
				try
				{
					logClicked(adItem);
					Dialog dialog = InternalBrowser.showDialog(context, adItem.final_destination_url, this.language);
					// Cancel and dismiss both report browser close, so the listener hears about
					// the dialog closing by back press or by dismissal.
					dialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								if( onBrowserCloseListener != null ) onBrowserCloseListener.OnBrowserClose();
							}
						}
					);
					
					dialog.setOnDismissListener(
						new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialogInterface)
							{
								if( onBrowserCloseListener != null ) onBrowserCloseListener.OnBrowserClose();
							}
						}
					);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				break;
			case external:
				try
				{
					logClicked(adItem);
					// The click is already queued for tracking, so it is counted even if no
					// activity handles the intent and the toast is shown.
					context.startActivity(intentWeb);
				}
				catch (Exception ex)
				{
					Toast.makeText(context, this.language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
					ex.printStackTrace();
				}
				break;
			case phonelink:
				try
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					final Uri telUri = Uri.parse(adItem.final_destination_url); 
					// getSchemeSpecificPart strips the scheme, so a destination of tel:5551234
					// reads as 5551234 in the question.
					builder.setMessage(this.language.MESSAGE_CALL + telUri.getSchemeSpecificPart() + "?");
					builder.setPositiveButton(this.language.CONFIRM, new DialogInterface.OnClickListener()
					{
		               @Override
					   public void onClick(DialogInterface dialog, int which)
		               {
			               try
			               {
				               logClicked(adItem);
				               // ACTION_CALL dials directly and needs the CALL_PHONE permission;
				               // without it startActivity throws and the toast is shown.
				               Intent intentCall = new Intent(Intent.ACTION_CALL, telUri);
				               context.startActivity(intentCall);
			               }
			               catch (Exception ex)
			               {
				               Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
				               ex.printStackTrace();
			               }
		               }
		            });
					
					builder.setNegativeButton(this.language.CANCEL, new DialogInterface.OnClickListener()
					{
		                @Override
						public void onClick(DialogInterface dialog, int which)
		                {
		                	dialog.cancel();
		                }
		            });
					builder.show();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				break;
			case weblink:
				try
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					boolean isMarketLink = false;
					try
					{
						// A URI without a scheme makes getScheme return null and toLowerCase
						// throw, as does a malformed URI; either leaves isMarketLink false, so the
						// prompt treats it as a plain web link.
						isMarketLink = "market".equals(URI.create(adItem.final_destination_url).getScheme().toLowerCase());
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					
					// Market links get a fixed message without the URL; other links append the
					// destination URL to the prompt.
					builder.setMessage(
						isMarketLink ? 
							this.language.MESSAGE_MARKET : 
							(this.language.MESSAGE_WEBLINK + adItem.final_destination_url)
						);
					builder.setPositiveButton(this.language.CONFIRM, new DialogInterface.OnClickListener()
					{	
		                @Override
						public void onClick(DialogInterface dialog, int which)
		                {
		                	try
		                	{
		                		logClicked(adItem);
								context.startActivity(intentWeb);
		                	}
		                	catch (Exception ex)
		                	{
		                		Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
		                		ex.printStackTrace();
		                	}
		                }
		            });
					
					builder.setNegativeButton(this.language.CANCEL, new DialogInterface.OnClickListener()
					{
		                @Override
						public void onClick(DialogInterface dialog, int which)
		                {
		                	dialog.cancel();
		                }
		            });
	
					builder.show();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				break;
		}
	}
	
	/**
     * OnFeedCompletedListener interface
     */
    public interface OnFeedCompletedListener
    {
    	void onFeedCompleted();
    }	
    /**
     * Called from onFeedCompleted once an item with a banner URL arrives, before the page starts
     * loading.
     */
    private OnFeedCompletedListener onFeedCompletedListener;
    public void setOnFeedCompletedListener(OnFeedCompletedListener onFeedCompletedListener)
    {
    	this.onFeedCompletedListener = onFeedCompletedListener;
    }
    
    
	/**
     * OnAdCompletedListener interface
     */
    public interface OnAdCompletedListener
    {
    	/**
    	 * Called from the web view's onPageFinished once the banner page has loaded.
    	 */
    	void OnAdCompleted();
    }	
    public void setOnAdCompletedListener(OnAdCompletedListener onAdCompletedListener)
    {
    	this. onAdCompletedListener = onAdCompletedListener;
    }
	
	/**
	 * Runs on the handler's thread for one feed item. It makes the control clickable, renders the
	 * banner and fires the view tracker; an item without a banner URL goes to the failure listener
	 * instead.
	 */
	private void onFeedCompleted(final AdSourceXMLHandler.ad adItem)
	{
		if( adItem.banner_display_url != null && !"".equals(adItem.banner_display_url) )
		{
			final View.OnClickListener sharedOnClickListener = new View.OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						Config.LogDebug("AdControl","OnClick()");
						AdControl.this.onClick(adItem);
						
					}
				};
			
			if( onFeedCompletedListener != null ) onFeedCompletedListener.onFeedCompleted();
			
			// The same listener is set on the control and on the overlay, so a tap on either opens
			// the same item.
			setClickable(true);
			setOnClickListener(sharedOnClickListener);
			clickLayer.setClickable(true);
			clickLayer.setOnClickListener(sharedOnClickListener);
	
			Config.LogDebug("AdControl content", adItem.banner_display_url);
			// Escaping keeps quotes or ampersands in the URL from breaking the src attribute; for
			// example, a&b becomes a&amp;b, which the page decodes back to a&b when fetching the
			// image.
			webview.loadDataWithBaseURL(null, String.format(CONTENT_FORMAT, TextUtils.htmlEncode(adItem.banner_display_url)), "text/html", "utf8", null);
			// The client is attached after loadDataWithBaseURL is called; its onPageFinished is
			// what fires OnAdCompleted.
			webview.setWebViewClient
			(
				new WebViewClient()
				{
						@Override
						public void onPageFinished(WebView view, String url)
						{
							super.onPageFinished(view, url);
							Config.LogDebug("AdControl","onPageFinished");
							if( onAdCompletedListener != null ) onAdCompletedListener.OnAdCompleted();
						}
				}
			);
			
			// The view tracker is queued on the shared worker behind any pending work, once per
			// item passed to this method.
			singleTp.execute(
				new Runnable()
				{
					@Override
			        public void run()
			        {
						try
						{
							URL url = new URL(adItem.view_tracker_url);				
							// Opening and closing the stream issues the GET request and discards
							// the body.
							url.openStream().close();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			);
		}
		else
		{
			if( onFailedToLoadListener != null ) onFailedToLoadListener.onFailedToLoadListener(new Exception("Return item is emtpy"));
		}
	}
	
	/**
	 * Can be called again to load another feed; each call queues a fresh fetch, and fetches run in
	 * call order because the executor has one thread.
	 */
	public void setSID(final String adKey)
	{
		SID = adKey;
		singleTp.execute(
			new Runnable()
			{
				@Override
		        public void run()
		        {
					// A new feed handler is built for each queued fetch from the SID field and the
					// control's context.
					adSourceXMLHandler = new AdSourceXMLHandler(SID, context);
					try
					{
						adSourceXMLHandler.update();
				        
						// Only the first feed item is shown. An empty list goes to the failure
						// listener below.
						if( adSourceXMLHandler.adItems.size() > 0)
						{
							// The item travels as the message's obj with what set to 0, and
							// handleMessage casts it back to an ad.
							Message  msg = configureHandler.obtainMessage(0, adSourceXMLHandler.adItems.get(0));
							configureHandler.sendMessage(msg);
						}
						else
						{
							throw new Exception("Return item is emtpy");
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						// Posted so that the failure listener runs on the handler's thread rather
						// than on the worker.
						configureHandler.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									if( onFailedToLoadListener != null ) onFailedToLoadListener.onFailedToLoadListener(ex);
								}
							}
						);
					}
		        }
			}
		);
	}
	
	/**
	 * Receives the exception for an empty feed, a fetch error, or an error while handling the
	 * delivered item.
	 */
	public interface OnFailedToLoadListener
	{
		void onFailedToLoadListener(Exception ex);
	}
	
	/**
	 * Called when the internal browser dialog is cancelled or dismissed.
	 */
	public interface OnBrowserCloseListener
	{
		void OnBrowserClose();
	}
}
