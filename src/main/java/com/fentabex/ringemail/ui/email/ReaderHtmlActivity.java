package com.fentabex.ringemail.ui.email;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.push.PushItem;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.pushclient.struct.AddressException;
import com.fentabex.pushclient.struct.RecipientInfo;
import com.fentabex.ringemail.ui.laac.ReActivity;
import com.fentabex.ringemail.ui.laac.Tracer;
import com.fentabex.wl.R;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.util.DateFormat;
import com.syvino.mobile.util.FastMap;

public class ReaderHtmlActivity extends ReActivity {
	private WebView wv_header;
	private WebView wv_body;
	private PushItem pi;
	private ProgressDialog dialog;
	private Bundle extra;
	private String url;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity stays open with no layout when the service is down. Only a missing item
        // below calls finish.
        if ( ! isServiceUp() )
        	return;
        
        /* use client layout */
        setContentView(R.layout.mail_reader_html);
        
        handleAdsBanner(R.id.RootView);
        
        wv_header = (WebView) findViewById(R.id.webview1);
        wv_body = (WebView) findViewById(R.id.webview2);
        
        pi = (PushItem) ApplicationContext.getAttribute("htmlItem");
 	   if ( pi == null ) {
     		finish();
     		return;
     	}
        
        url = pi.get(1016, "");
        
        PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");        
        
        if ( !url.startsWith("http")) 
        	url = "http://" + url;
        Tracer.d("opening html mail : " + url);
        // The session id is joined with '&', and the value of url here is what the WebView
        // requests.
        url += "&asid=" + service.stream.session_info.id;
        
         wv_header.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wv_header.getSettings().setBuiltInZoomControls(true);
        
        wv_header.setWebViewClient(new WebViewClient(){
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		super.onPageFinished(view, url);
        		
		        	// The dialog is set to null after dismissal, so later page-finished events,
		        	// for example from redirects, do nothing. Any error while dismissing is
		        	// ignored.
		        	try{
		        	    if ( dialog != null && dialog.isShowing() ){
		        	        dialog.dismiss();
		        	        dialog = null;
		        	    }
	        		}catch(Exception ex){
	        			
	        		}	
        	
        		
        	}
        });
        wv_header.loadUrl(url);
        
        
        // The dialog is shown after loadUrl starts, and the callback only dismisses it while it is
        // showing.
        dialog = new ProgressDialog(this);        
        dialog.setMessage("Downloading HTML content");
        dialog.show();
        
    }
	
	 
	private void loadPage(String page){
		new DownloadHtmlContent().execute();
	}
	 

	  private String createHeader() {
		  
		  StringBuffer header = new StringBuffer();
		  
		  //and creat the header next
		  String txt = pi.get(2009, "");

           
    	if ( System2.not_empty(txt) ){
    		header.append("<b>Account: </b>");
         	ReaderHelper.add(header, txt).append("<BR>\n");
    	}
                    	     
    	// tol maps the hash of each recipient address to its RecipientInfo, so a later recipient
    	// with the same address hash replaces an earlier one.
    	FastMap tol = new FastMap();
	 	// Per makeFrom's parameters, 1009 is the address and 1008 the display name. The combined
	 	// string is parsed back into recipients below.
	 	txt = ReaderHelper.makeFrom( pi.get(1009, ""), pi.get(1008, "")   );
	 	if ( System2.not_empty(txt) ){
	 		header.append("<b>From: </b>");
	 		
	 		try {
				// Each recipient becomes a mailto link labelled with its display text, separated
				// by ", ". If parsing throws AddressException, the raw text serves as both link
				// target and label.
				RecipientInfo []ris = RecipientInfo.parse(txt, true, false);
				int hashCode;
				
				for ( int i=0; i<ris.length; i++  ) {
					hashCode = ris[i].email.hashCode();
						
					tol.set(hashCode, ris[i]);
					
					header.append("<a href=\"mailto:");
					ReaderHelper.add(header, ris[i].email).append("\">");
					ReaderHelper.add(header, ris[i].get_display());
					header.append("</a>");
					
					if ( i+1<ris.length ) header.append(", ");
				}
				
				header.append("<BR>\n");
	 		} catch (AddressException e) {
				header.append("<a href=\"mailto:");
				ReaderHelper.add(header, txt).append("\">");
				ReaderHelper.add(header, txt);
				header.append("</a><BR>\n");
	 		}
	 	}
	 	
    	txt = pi.get(2003, "");
	 	if ( System2.not_empty(txt) ){
	 		header.append("<b>To: </b>");
	 		
	 		try {
				RecipientInfo []ris = RecipientInfo.parse(txt, true, false);
				int hashCode;
				
				for ( int i=0; i<ris.length; i++  ) {
					hashCode = ris[i].email.hashCode();
					tol.set(hashCode, ris[i]);
					
					header.append("<a href=\"mailto:");
					ReaderHelper.add(header, ris[i].email).append("\">");
					ReaderHelper.add(header, ris[i].get_display());
					header.append("</a>");
					
					if ( i+1<ris.length ) header.append(", ");
				}
				
				header.append("<BR>\n");
	 		} catch (AddressException e) {
				header.append("<a href=\"mailto:");
				ReaderHelper.add(header, txt).append("\">");
				ReaderHelper.add(header, txt); 
				header.append("</a><BR>\n");
	 		}
        }
	 	    	
    	txt = pi.get(2004, "");
	 	if ( System2.not_empty(txt) ){
	 		header.append("<b>Cc: </b>");
	 		try {
				RecipientInfo []ris = RecipientInfo.parse(txt, true, false);
				int hashCode;
				
				for ( int i=0; i<ris.length; i++  ) {
					hashCode = ris[i].email.hashCode();
					tol.set(hashCode, ris[i]);
					
					header.append("<a href=\"mailto:");
					ReaderHelper.add(header, ris[i].email).append("\">");
					ReaderHelper.add(header, ris[i].get_display());
					header.append("</a>");
					
					if ( i+1<ris.length ) header.append(", ");
				}
				
				header.append("<BR>\n");
	 		} catch (AddressException e) {
				header.append("<a href=\"mailto:");
				ReaderHelper.add(header, txt).append("\">");
				ReaderHelper.add(header, txt); 
				header.append("</a><BR>\n");
	 		}
	 	}
	 	
		// A missing timestamp defaults to 0 before formatting with DateFormat style 2.
		header.append("<b>Sent: </b>").append(  DateFormat.format(2, 
				pi.get(1010, 0L)) ).append("<BR>\n");
					
		header.append("<b>Received: </b>").append( DateFormat.format(2, pi.get(1011, 0l)) ).append("<BR>\n");
		
		
		header.append("<b>Subject: </b>");
		ReaderHelper.add(header, pi.get(1012, "")).append("<BR>\n"); 
	 	
	 	//build the frame here
	 	StringBuilder frame = new StringBuilder();
	 	frame.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n");
	 	frame.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
	 	frame.append("<body style=\"margin:0\">\n");
	 	frame.append("<table width=\"100%25\" border=\"0\" cellspacing=\"0\" cellpadding=\"6\">\n");
	 	frame.append("\t<tr>\n");
	 	frame.append("\t\t<td bgcolor=\"#eaeaea\">");
	 	// header already holds escaped values and markup, so it is inserted unescaped into the
	 	// single grey cell.
	 	frame.append(header);
	 	frame.append("\t\t</td>\n");
	 	frame.append("  </tr>\n");
	 	frame.append("</table>\n");
	 	frame.append("</body>\n");
	 	frame.append("</html>");
	 	
	 	return frame.toString();
	  }
	  
	  private class DownloadHtmlContent extends AsyncTask<String,Void,Void>{
		  
		  /**
		   * This dialog is separate from the activity's dialog field, which is shadowed inside
		   * this class.
		   */
		  private ProgressDialog dialog = new ProgressDialog(ReaderHtmlActivity.this);
		  private boolean isDownload;
			@Override
			protected void onPreExecute() {
					
		        	isDownload = true;
		        	dialog.setMessage("Downloading HTML content");
		        	dialog.show();
		        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							Tracer.d("Canceling");
							// Cancelling only clears isDownload. The background work and the page
							// load still run.
							isDownload = false;
						}
					});		        	
			}
			
			@Override
			protected Void doInBackground(String... urls) {
				
				try {
					 
					// This changes the activity's shared url field, so each run appends one more
					// asid parameter to it.
					if ( !url.startsWith("http")) 
			        	url = "http://" + url;
			        
			        PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");        
			        Tracer.d("loading html url : " + url);
			        url += "&asid=" + service.stream.session_info.id;
			        
				} catch (Exception e) {
					e.printStackTrace();
				}				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void unused) {
				
				try{
				    if ( dialog != null && dialog.isShowing() ){
				        dialog.dismiss();
				        dialog = null;
				    }
					// onPostExecute runs on the UI thread, so the WebView can be used here.
					wv_header.loadUrl(url);
				}catch(Exception ex){
					
				}
			}
	  }
	  
	@Override
	public int invoke(int ev, int x, int y, int state, Object item, Object msg,
			Object item2) {
		// Every event is ignored and reported as 0.
		return 0;
	}
	 
	 
}
