/*
 * Parses an ad feed into ad objects on top of GenericXMLHandler. The constructor registers the ad
 * class with the adItems list. getNewItem creates an ad for each element whose local name is "ad".
 * update builds the request URL and hands it to updateByURL. adItems is empty on a new instance
 * until update has run.
 */
package com.raltavik.pixelad;

import android.content.Context;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.xml.sax.Attributes;

class AdSourceXMLHandler extends GenericXMLHandler 
{
	  private static final long serialVersionUID = 1006518034395898030L;
	  
	  public ArrayList<ad> adItems=new ArrayList<ad>();
	  public final String adKey;
	  private final Context context;
	  
	/**
	 * getNewItem matches elements against this class's simple name, so renaming the class changes
	 * which elements are parsed.
	 */
	public static class ad implements GenericXMLHandler.GenericXMLHandlerItem
	{	
	  public enum Mode  { unknown,internal, external, phonelink, weblink }
	  private static final long serialVersionUID = 5448230779305307829L;
	  /**
	   * Defaults to unknown, which the click handling ignores.
	   */
	  public Mode banner_redirect_mode = Mode.unknown;
	  
	  //ad Image
	  public String banner_display_url;
	  public String banner_display_2x_url;
	  public String banner_width;
	  public String banner_height;
	  
	  public String final_destination_url;
	  
	  //ad tracker
	  public String click_tracker_url;
	  public String view_tracker_url;
	  
	  public GenericXMLHandler getSubParser() {
			return null;
		}
	
		public boolean haveSubParser() {
			return false;
		}

		/**
		 * Only banner_redirect_mode is handled; for any other field this method does nothing.
		 */
		public void setValue(java.lang.reflect.Field fieldName, Object object,
				String value, Hashtable<String, String> attributies) {
			
			if (fieldName.getName().equals("banner_redirect_mode")) {
				ad thisAd = (ad)object;
				// Enum.valueOf matches constant names exactly and by case, so "weblink" selects
				// Mode.weblink but "WebLink" does not.
				if (value!=null&&Mode.valueOf(value)!=null)
	 				try
	 			    {
	 					thisAd.banner_redirect_mode = Mode.valueOf(value);
	 				}	
				    catch(Exception ex)
				    {
			 			ex.printStackTrace();
			 		}
			}
		}					
	}
	
	protected AdSourceXMLHandler(String adKey,Context context) {
		super("");
		this.currentStage = ParserStage.Document;
		this.registerItem(AdSourceXMLHandler.ad.class, adItems);
		this.adKey=adKey;
		this.context=context;
	}

	public GenericXMLHandlerItem getNewItem(String localName,
			Attributes attributes) {
		if (AdSourceXMLHandler.ad.class.getSimpleName().equals(localName)) {
			return new AdSourceXMLHandler.ad();
	    }
		return null;
	}
	
	public void update() throws Exception {
		// Produces a 14-digit local-time stamp with a 24-hour HH, so the ts value changes every
		// second.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
		String timestamp=sdf.format(new Date());

		// adKey is inserted as-is, and getExtraParams' result is appended directly after ts.
		String url = String.format("http://pixel-hk.pixelinteractivemedia.com/adjxml.php?sid=%s&ts=%s",adKey,timestamp);
		url+=SystemServicesHelper.getExtraParams(this.context);
		Config.LogDebug("AdSrc", url);
        super.updateByURL(url);
	}
}
