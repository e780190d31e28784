/*
 * Parses the splash ad XML feed into splash_ad items. update builds the request URL from the ad
 * key, a timestamp and the device parameters, then calls the inherited updateByURL. The
 * constructor registers adItems as the list for splash_ad items. getNewItem creates a splash_ad
 * for each element whose name equals the class name, and setValue handles only the redirect mode,
 * converting its text to the Mode enum.
 */
package com.raltavik.pixelad;

import android.content.Context;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.xml.sax.Attributes;

class SplashAdSourceXMLHandler extends GenericXMLHandler {
	
	private static final long serialVersionUID = 1006518034395898030L;
	
	public ArrayList<splash_ad> adItems = new ArrayList<SplashAdSourceXMLHandler.splash_ad>();
	public final String adKey;
	private Context context;
	protected SplashAdSourceXMLHandler(String adKey, Context context) {
		super("");
		currentStage = ParserStage.Document;
		registerItem(splash_ad.class, adItems);
		this.adKey = adKey;
		this.context = context;
	}

	@Override
	public GenericXMLHandlerItem getNewItem(String localName, Attributes attributes) {
		if (splash_ad.class.getSimpleName().equals(localName)) return new splash_ad();
		return null;
	}

	public static class splash_ad implements GenericXMLHandlerItem {
		private static final long serialVersionUID = 5448230779305307829L;
		public String banner_display_url;
		public String banner_display_2x_url;
		public String banner_height;
		public String banner_width;
		public Mode banner_redirect_mode = Mode.unknown;
		public String final_destination_url;
		public String view_tracker_url;
		public String click_tracker_url;
		
		public enum Mode
		{
			unknown,
			internal,
			external,
			phonelink,
			weblink
		}
		
		@Override
		public boolean haveSubParser() {
			return false;
		}
	
		@Override
		public GenericXMLHandler getSubParser() {
			return null;
		}

		@Override
		public void setValue(Field fieldName, Object object, String value,
				Hashtable<String, String> attributes) {

			// Only banner_redirect_mode is set here. Mode.valueOf is case-sensitive, so a value
			// such as Internal throws and leaves the mode at unknown, which onClick handles only
			// by dismissing.
			if(fieldName.getName().equals("banner_redirect_mode"))
			{
				splash_ad thisAd = (splash_ad)object;
				if(value != null) {

					try {
						thisAd.banner_redirect_mode = splash_ad.Mode.valueOf(value);
					}catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	public void update() throws Exception {

		// A local timestamp with one-second resolution in yyyyMMddHHmmss form, sent as the ts
		// parameter.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String timestamp = sdf.format(new Date());

		String url = String.format("http://splash-ads.example/adjsplashxml.php?sid=%s&ts=%s",	adKey, timestamp);

		// The extra parameters start with &, so they extend the existing query string.
		url += SystemServicesHelper.getExtraParams(context);

		Config.LogDebug("SplashSrc", url);
		
		super.updateByURL(url);
	}

}
