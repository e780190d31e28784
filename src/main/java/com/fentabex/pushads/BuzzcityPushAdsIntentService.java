/*
 * Turns an ACTION_PUSH_ADS intent into a custom-layout notification on IntentService's worker
 * thread. The service fetches the banner over HTTP, falling back to a bundled drawable, and scales
 * it to 68dp tall. It places the banner into the caller's RemoteViews layout and posts the result
 * under the caller's tag and ID. Missing IDs end the work silently, and later failures are only
 * logged.
 */
package com.fentabex.pushads;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.widget.RemoteViews;

import com.fentabex.ringemail.ui.laac.Tracer;
import com.fentabex.wl.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BuzzcityPushAdsIntentService extends IntentService {

	public BuzzcityPushAdsIntentService() {
		// The string names the IntentService worker thread.
		super("push-ads intent-service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Tracer.d("BuzzcityPushAdsIntentService.onHandleIntent()");
		if(intent == null) {
			return;
		}
		String action = intent.getAction();
		if(BuzzcityPushAds.ACTION_PUSH_ADS.equals(action) == false) {
			return;
		}
		String banner_url = intent.getStringExtra(BuzzcityPushAds.EXTRA_NOTIFICATION_BANNER_URL);
		String advertiser_url = intent.getStringExtra(BuzzcityPushAds.EXTRA_NOTIFICATION_ADVERTISER_URL);
		String package_name = intent.getStringExtra(BuzzcityPushAds.EXTRA_NOTIFICATION_PACKAGE_NAME);
		int layout_id = intent.getIntExtra(BuzzcityPushAds.EXTRA_NOTIFICATION_LAYOUT_ID, -1);
		int layout_bitmap_id = intent.getIntExtra(BuzzcityPushAds.EXTRA_NOTIFICATION_LAYOUT_BITMAP_ID, -1);
		String tag = intent.getStringExtra(BuzzcityPushAds.EXTRA_NOTIFICATION_TAG);
		int id = intent.getIntExtra(BuzzcityPushAds.EXTRA_NOTIFICATION_ID, -1);
		// getIntExtra yields the -1 default when an extra is absent, so any missing ID aborts; the
		// tag and URLs may still be null.
		if(id == -1 || layout_id == -1 || layout_bitmap_id == -1) {
			return;
		}
		
		Bitmap banner = null;
		try {
			Tracer.d("BuzzcityPushAdsIntentService.onHandleIntent():  bannerUrl = " + banner_url);
			Tracer.d("BuzzcityPushAdsIntentService.onHandleIntent():  advertiserUrl = " + advertiser_url);

			// Any failure here, including a null or malformed URL or a stream that does not
			// decode, is caught and leaves banner null, which triggers the bundled fallback.
			DefaultHttpClient client = new DefaultHttpClient();
	        HttpGet get = new HttpGet(banner_url);
	        HttpResponse response = client.execute(get);
	        HttpEntity e = response.getEntity();
	        banner = BitmapFactory.decodeStream(e.getContent());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (banner == null) {
			banner = BitmapFactory.decodeResource(getResources(), R.drawable.banner);
		}
		float den = getResources().getDisplayMetrics().density;
        int hi = (int) (68 * den);
        int max = banner.getHeight();
        Matrix matrix = new Matrix();
		matrix.postScale(banner.getWidth(), banner.getHeight());
        
        int destWidth, destHeight;
        // scale to a height of 68dp, keeping the aspect ratio
        destWidth = banner.getWidth() * hi / max;
		destHeight = banner.getHeight() * hi / max ;
		//Create a new bitmap with destination width
		Bitmap resizedBitmap = null;
        resizedBitmap = Bitmap.createScaledBitmap(banner, destWidth, destHeight, false);
        
        
        
        try {
        	// The layout and image view IDs belong to the package named in the intent, not
        	// necessarily this app.
        	RemoteViews rv = new RemoteViews(package_name, layout_id);
        	rv.setBitmap(layout_bitmap_id, "setImageBitmap", resizedBitmap);
        	Notification notification = new Notification(R.drawable.icon_buzzcity, "", 1);
        	notification.contentView = rv;
        	notification.defaults |= Notification.DEFAULT_LIGHTS;
        	notification.defaults |= Notification.DEFAULT_VIBRATE;
        	notification.defaults |= Notification.DEFAULT_SOUND;
        	PendingIntent pi = intent.getParcelableExtra(BuzzcityPushAds.EXTRA_NOTIFICATION_PENDING_INTENT);
        	if (pi == null) {
        		Intent click = new Intent(Intent.ACTION_VIEW);
				click.setData(Uri.parse(advertiser_url));
				click.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				pi = PendingIntent.getActivity(this, 0, click, PendingIntent.FLAG_UPDATE_CURRENT);
        	}
        	notification.contentIntent = pi;
        	// Plain assignment replaces any other flags; auto-cancel dismisses the notification
        	// once tapped.
        	notification.flags = Notification.FLAG_AUTO_CANCEL;
        	NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        	// A later intent with the same tag and ID replaces this notification rather than
        	// adding another.
        	mgr.notify(tag, id, notification);
        	Tracer.d("BuzzcityPushAdsIntentService.onHandleIntent(): Notified!");
        } catch (Exception e) {
        	e.printStackTrace();
        	Tracer.e("BuzzcityPushAdsIntentService.onHandleIntent(): Exception = " + e.toString());
        }
        
	}

}
