/*
 * Shows one banner ad as an image inside a RelativeLayout and handles taps on it. setSID, called
 * by the caller or by the constructor when the layout has a "sid" attribute, queues a fetch on a
 * single-worker executor. The first fetched ad item goes to configureHandler, and onFeedCompleted
 * then runs on the thread that built the view. It makes the view clickable and queues the image
 * download and the view-tracker hit. The downloaded image is set back on the handler's thread. A
 * tap routes by redirect mode, and each path fires the click tracker in the background.
 */
package com.raltavik.pixelad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class AdControl_ImageView extends RelativeLayout {
	public interface OnFeedCompletedListener {
		public void onFeedCompleted();
	}
	
	public interface OnAdCompletedListener
	{
		public void OnAdCompleted();
	}
	
	private final static String CONTENT_FORMAT = 
			"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\">"+
			"<body bgcolor=\"black\" TOPMARGIN=\"0\" LEFTMARGIN=\"0\" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\" hspace=\"0\" vspace=\"0\" padding='0'>"+
			"<div style=\"width:100%%;text-align:center\">"+
			"<img style=\"width:100%%\" src=\"%s\"/>"+
			"</div></body></html>";

	/**
	 * Ad key passed to AdSourceXMLHandler; it stays empty until setSID runs.
	 */
	private String SID = "";
    private Context context;
    private ImageView imageView;
    
    /**
     * Read from worker threads, so it is volatile.
     */
    private volatile android.os.Handler configureHandler;

    private OnFeedCompletedListener onFeedCompletedListener;
    private OnAdCompletedListener onAdCompletedListener;
    private volatile AdSourceXMLHandler adSourceXMLHandler=null;
    final private Executor singleTp;
    
	public AdControl_ImageView(Context context) {
		this(context,null);
	}

	/**
	 * Scales the image by display width over the drawing-cache bitmap width. For example, a
	 * 320-pixel bitmap on a 720-pixel display gets a uniform scale of 2.25. This matters because
	 * the scale type is MATRIX.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
	    //scale the image to the display width
	    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	    
	    Matrix matrix = imageView.getImageMatrix();
        Bitmap cache = imageView.getDrawingCache();
        // Before any image is drawn there is no cache, so no scale is set.
        if (cache!=null) {
        	float imageWidth = cache.getWidth();
        	float displayWidth = wm.getDefaultDisplay().getWidth();
        	
        	float scale = displayWidth/imageWidth;
	        matrix.setScale(scale, scale);
        }
        // The matrix is set before the layout pass so the children are laid out with the current
        // scale.
        super.onLayout(changed, l, t, r, b);
	}
	
	public AdControl_ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// one worker at a time, which ends once idle, so no thread outlives the view's work
		singleTp = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		
		setPadding(0,0,0,0);
		// create the ImageView
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        // MATRIX lets onLayout control scaling through the image matrix.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        // onLayout reads the drawing cache to find the bitmap width.
        imageView.setDrawingCacheEnabled(true);
        // create the layout params that will be used to define ImageView
        // params
        LayoutParams parms = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        setId(hashCode());
        // add view with relative params
        addView(imageView, parms);
        setClickable(false);
		try {
			// A no-argument Handler binds to the Looper of the thread running this constructor, so
			// ad results and image updates come back to that thread.
			configureHandler = new android.os.Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					try {
					    AdSourceXMLHandler.ad adItem = (AdSourceXMLHandler.ad) msg.obj;
						onFeedCompleted(adItem);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			// Only an attribute named exactly "sid" starts a fetch, and each match calls setSID
			// again.
			if (attrs != null) {
				int count = attrs.getAttributeCount();
				for (int n = 0; n < count; n++) {
					String attName = attrs.getAttributeName(n);
					if (attName.equals("sid")) {
					    setSID(attrs.getAttributeValue(n));
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	//hit the click tracker url in the background
	private void logClicked(final AdSourceXMLHandler.ad adItem) {
		// The tracker call runs on the shared single worker, so it queues behind any pending
		// download or fetch.
		singleTp.execute(new Runnable() {

			public void run() {

				try {
					// Parse URL
					Config.LogDebug("AdControl", "Fire on click_tracker_url" + adItem.click_tracker_url);
					URL url = new URL(adItem.click_tracker_url);
					// setup link url connection
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.addRequestProperty("HTTP_USER_AGENT","Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/534.7 (KHTML, like Gecko) Chrome/7.0.517.41 Safari/534.7");
					// connect link url
					connection.connect();
					// hit link url
					connection.getResponseCode();
					Config.LogDebug("AdControl", "click_tracker_url" + " was hit");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	private void onClick(final AdSourceXMLHandler.ad adItem)
	{
		// Built up front because the external and weblink cases both launch it.
		final Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(adItem.final_destination_url));
		switch (adItem.banner_redirect_mode) {
		case internal:
			try {
				// Internal and external modes log the click at once, so a click counts even if
				// opening the page fails afterwards.
				logClicked(adItem);
				InternalBrowser.showDialog(context, adItem.final_destination_url, new Commons.Language(Config.Language.ENGLISH));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case external:
			try {
				logClicked(adItem);
				context.startActivity(intentWeb);

			} catch (Exception ex) {
				Toast.makeText(context, "無法打開鏈接", Toast.LENGTH_LONG).show();
				ex.printStackTrace();
			}
			break;

		// Phone and web modes ask for confirmation first and log the click only when the user
		// agrees.
		case phonelink:
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				final Uri telUri = Uri.parse(adItem.final_destination_url);
				// For a destination such as "tel:12345" the scheme-specific part is "12345", so
				// only the number is shown.
				builder.setMessage("確定撥打電話到:" + telUri.getSchemeSpecificPart() + "?");
				builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						try {
							logClicked(adItem);
							Intent intentCall = new Intent(Intent.ACTION_CALL, telUri);
							context.startActivity(intentCall);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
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

				builder.setMessage("按「確定」繼續打開網址:" + adItem.final_destination_url);
				builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						try {
							logClicked(adItem);
							context.startActivity(intentWeb);
						} catch (Exception ex) {
							Toast.makeText(context, "無法打開鏈接", Toast.LENGTH_LONG).show();
							ex.printStackTrace();
						}
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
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
	}
	
    public void setOnFeedCompletedListener(
    		OnFeedCompletedListener onFeedCompletedListener) {
    	this.onFeedCompletedListener = onFeedCompletedListener;
    }
    
    public void setOnAdCompletedListener(
    		OnAdCompletedListener onAdCompletedListener) {
    	this.onAdCompletedListener = onAdCompletedListener;
    }    

	
	/**
	 * Runs on the handler's thread with the first ad item; the tap handler keeps that item for
	 * later clicks.
	 */
	private void onFeedCompleted(final AdSourceXMLHandler.ad adItem) {
	    // An item with a null or empty image URL is ignored, so no listener fires and the view
	    // stays unclickable.
	    if ((adItem.banner_display_url!=null)&&(!adItem.banner_display_url.equals("")))
	    {
			OnClickListener sharedOnClickListener= new OnClickListener() {
	
	
				public void onClick(View v) {
					Config.LogDebug("AdControl", "OnClick()");
					AdControl_ImageView.this.onClick(adItem);
				}
			}; 
			
			if (onFeedCompletedListener!=null)
			{
				onFeedCompletedListener.onFeedCompleted();
			}
			
			setClickable(true);
			setOnClickListener(sharedOnClickListener);
			
			Config.LogDebug("AdControl content", adItem.banner_display_url);
			
			// The download and the view-tracker hit are queued in this order on one worker, so the
			// image is fetched before the view is reported.
			singleTp.execute
			(	
				new Runnable() {
	
					public void run() {
						try {
							//download the ad image from url
							URL url = new URL(adItem.banner_display_url);
							byte[] bBuffer = new byte[1024 * 10];
							int reading = -1;
							InputStream in = url.openStream();
			                // A fixed file name means each download overwrites the previous cached
			                // image.
			                final File tempImage = new File(context.getCacheDir(), "pixelad_cache");
			
							 
				            FileOutputStream out = new FileOutputStream(tempImage);
				            
							// read returns -1 at the end of the stream, which ends the copy.
							while ((reading = in.read(bBuffer)) > 0) {
								out.write(bBuffer, 0, reading);
							}
							out.flush();
				            out.close();
							in.close();
							
							//load the cached image to be set on UI thread
	                        configureHandler.post(new Runnable() {
	                            public void run() {
	                                imageView.setImageURI(Uri.parse(tempImage.getAbsolutePath()));
	                                // Requesting layout runs onLayout again, which rescales the
	                                // image to the display width.
	                                imageView.requestLayout();
	                          }
	                        });
	
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			);
	
			
	
			singleTp.execute(new Runnable() {
	
				public void run() {
	
					try {
						// Parse URL
						URL url = new URL(adItem.view_tracker_url);
						// connect URL
						url.openStream().close();					
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			});
	    }
		
	}

	/**
	 * Each call makes a new AdSourceXMLHandler and fetches again, and the work runs in call order
	 * on the single worker.
	 */
	public void setSID(String adKey) {
		SID = adKey;
		singleTp.execute
		(
			new Runnable() {
				public void run() {
					// The handler is built on the worker thread, so construction and update stay
					// off the UI thread.
					AdControl_ImageView.this.adSourceXMLHandler = new AdSourceXMLHandler(AdControl_ImageView.this.SID,context);
					try {
						AdControl_ImageView.this.adSourceXMLHandler.update();
						// Only the first item is shown; an empty list sends nothing and leaves the
						// view blank and unclickable.
						if (AdControl_ImageView.this.adSourceXMLHandler.adItems.size() > 0) {
						    Message msg = configureHandler.obtainMessage(0, AdControl_ImageView.this.adSourceXMLHandler.adItems.get(0));
						    configureHandler.sendMessage(msg);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		);
	}
	
}
