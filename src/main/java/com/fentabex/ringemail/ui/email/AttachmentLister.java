/*
 * Lists the attachments of a push item that another screen stores under the application attribute
 * "temp.pushitem", and lets the user preview or download each one. The adapter draws every row
 * with an icon picked by select_image from the MIME type, the name and size, and a marker that
 * shows when the file saved for that attachment exists. A row tap or long press opens a context
 * menu; onCreateContextMenu records the chosen row in selectedAttachment, which the menu handler
 * and the download task then read. DownloadAttachment saves the file under the external storage
 * "download" folder, then writes the path back into the push item and persists it.
 */
package com.fentabex.ringemail.ui.email;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.push.Attachment;
import com.fentabex.pushclient.push.PushItem;
import com.fentabex.pushclient.push.PushItemService;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.ringemail.ui.laac.ReListActivity;
import com.fentabex.ringemail.ui.laac.Tracer;
import com.fentabex.wl.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * ListActivity for list all email attachments.
 */

public class AttachmentLister extends ReListActivity{
    /**
     * Icon categories returned by select_image and switched on in getView; REGION_UNKNOWN is the
     * fallback for any unmatched type.
     */
    public static final int REGION_PDF = 0;
    public static final int REGION_HTML = 1;
    public static final int REGION_IMAGE = 2;
    public static final int REGION_XLS = 3;
    public static final int REGION_DOC = 4;
    public static final int REGION_PPT = 5;
    public static final int REGION_RTF = 6;
    public static final int REGION_TXT = 7;
    public static final int REGION_UNKNOWN = 8;
    public static final int REGION_VCF = 9;
    public static final int REGION_ICS = 10;
    public static final int REGION_APP = 11;
    public static final int REGION_ZIP = 12;
    public static final int REGION_EML = 13;

    /**
     * Backing list for the adapter, filled once by prepareAttachment and read by row position.
     */
    private ArrayList<Attachment> atts;
    private OrderAdapter m_adapter;
    private PushItem pi;
    /**
     * Set in onCreateContextMenu, because onContextItemSelected only receives the MenuItem and
     * needs to know which row it belongs to.
     */
    private Attachment selectedAttachment;

    private static final int ID_PREVIEW = 101;
    private static final int ID_DOWNLOAD = 102;

    private class OrderAdapter extends BaseAdapter{
		public OrderAdapter(){
		}
    	int dt;
		public int getCount(){
			return atts.size();
		}
		public Attachment getItem(int pos)
		{
			return atts.get(pos);
		}

		public long getItemId(int position) 
		{
			return 0;
		}

		/**
		 * Reuses convertView when the list passes one, so a layout is inflated only for new rows.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			if (v == null) {
				LayoutInflater vi =
					(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.mail_attachment_item, null);
			}
			
			Attachment att = atts.get(position);
			if(att != null)
			{
				ImageView img = (ImageView)v.findViewById(R.id.attachment_img);
				ImageView downloaded = (ImageView)v.findViewById(R.id.attachment_downloaded);
				
				TextView filename = (TextView)v.findViewById(R.id.attachment_filename);
				TextView filesize = (TextView)v.findViewById(R.id.attachment_filesize);
				switch(select_image(att))
				{
				case REGION_PDF:
					img.setImageResource(R.drawable.atts_01);
					break;
				case REGION_HTML:
					img.setImageResource(R.drawable.atts_02);
					break;
				case REGION_IMAGE:
					img.setImageResource(R.drawable.atts_03);
					break;
				case REGION_XLS:
					img.setImageResource(R.drawable.atts_04);
					break;
				case REGION_DOC:
					img.setImageResource(R.drawable.atts_05);
					break;
				case REGION_PPT:
					img.setImageResource(R.drawable.atts_06);
					break;
				case REGION_RTF:
					img.setImageResource(R.drawable.atts_07);
					break;
				case REGION_TXT:
					img.setImageResource(R.drawable.atts_08);
					break;
				case REGION_VCF:
					img.setImageResource(R.drawable.atts_10);
					break;
				case REGION_ICS:
					img.setImageResource(R.drawable.atts_11);
					break;
				case REGION_APP:
					img.setImageResource(R.drawable.atts_12);
					break;
				case REGION_ZIP:
					img.setImageResource(R.drawable.atts_13);
					break;
				case REGION_EML:
					img.setImageResource(R.drawable.atts_14);
					break;
				case REGION_UNKNOWN:
				default:
					img.setImageResource(R.drawable.atts_09);
					break;
				}
				
				filename.setText(att.name);
				filesize.setText(att.size_str);
				
				// local path of a downloaded attachment is stored under 1000000 + attachment id
				PushItem pi = att.item;
				String str = pi.get(1000000 + att.id, "");
				
				// The marker is recomputed on every bind, so it shows only while the stored path
				// names an existing regular file.
				File f = new File(str);
				if(f.isFile())
					downloaded.setVisibility(View.VISIBLE);
				else
					downloaded.setVisibility(View.GONE);
			}
			return v;
		}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Layout, adapter and attachment list are set up only when isServiceUp() returns true.
        if (isServiceUp()){
	        setContentView(R.layout.mail_attachment_list);
	        
	        this.handleAdsBanner(R.id.RootView);
	        
	        // Registering the list lets both a long press and the openContextMenu call in
	        // onListItemClick show the preview/download menu.
	        registerForContextMenu(getListView());
	        
	        atts = new ArrayList<Attachment>();
	        this.m_adapter = new OrderAdapter();
	        setListAdapter(this.m_adapter);
	
	        // May be null, in which case prepareAttachment leaves the list empty.
	        this.pi = (PushItem)ApplicationContext.getAttribute("temp.pushitem");
	        
	        this.prepareAttachment();
        }
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		switch(item.getItemId()){
		case ID_PREVIEW:{
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				if(selectedAttachment != null){
					Intent intent = new Intent(AttachmentLister.this, AttachmentPreview.class);
					// Preview receives its input through application attributes rather than intent
					// extras, so both the attachment and its item are stored before the activity
					// starts.
					ApplicationContext.setAttribute("temp.attachment", selectedAttachment);
					ApplicationContext.setAttribute("temp.pushitem", this.pi);
					startActivity(intent);
				} else {
					Tracer.d("Selected attachment NULL");
				}
			} else {
				Toast.makeText(this, this.getString(R.string.RID_ATTACHMENT_PREVIEW_NO_SDCARD), Toast.LENGTH_SHORT).show();
			}
		}break;
		case ID_DOWNLOAD:{
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				if(selectedAttachment != null){
					// A fresh task is created for each download because an AsyncTask instance can
					// only be executed once.
					DownloadAttachment down = new DownloadAttachment();
					down.execute();
				}
			} else {
				Toast.makeText(this, this.getString(R.string.RID_ATTACHMENT_PREVIEW_NO_SDCARD), Toast.LENGTH_SHORT).show();
			}
		}break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		selectedAttachment = (Attachment)atts.get(adapterMenuInfo.position);

		// Bit 0 of attachment_flag enables preview; for example, a flag of 3 offers preview and
		// download, while 2 offers download only.
		if((selectedAttachment.attachment_flag&1) == 1){
			menu.add(0, ID_PREVIEW, 0, this.getString(R.string.RID_ATTACHMENT_SELECT_PREVIEW));
		}
		menu.add(0, ID_DOWNLOAD, 0, this.getString(R.string.RID_ATTACHMENT_SELECT_DOWNLOAD));
			
	}

	@Override
	public int invoke(int cmd, int p, int q, int r, Object obj, Object obj2, Object obj3) {
		return 0;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A plain tap opens the same menu as a long press.
		this.openContextMenu(v);
	}
	
	@Override 
	protected void onResume()
	{
		super.onResume();
		// Rebinding rows re-checks whether each saved file exists, so files saved or removed while
		// this screen was hidden update their marker.
		this.m_adapter.notifyDataSetChanged();
	}
	
	private void prepareAttachment(){
		if(pi != null) {
			Attachment[] arrayAtts = Attachment.parse(pi);
			for(int i = 0; i < arrayAtts.length; i++)
				atts.add(arrayAtts[i]);
			
			m_adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Exact MIME matches come first, then any "image/" prefix. For example, "image/png" gives
	 * REGION_IMAGE, while "application/zip" matches nothing and stays REGION_UNKNOWN, since only
	 * "application/x-zip-compressed" maps to REGION_ZIP.
	 */
	private int select_image(Attachment at){
		int ret = AttachmentLister.REGION_UNKNOWN ;
		String t = at.type;
		
		if("application/msword".equals(t) || 
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(t))
			ret =  AttachmentLister.REGION_DOC;
		else if("application/vnd.ms-excel".equals(t) || 
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(t))
			ret = AttachmentLister.REGION_XLS;
		else if("application/vnd.ms-powerpoint".equals(t) ||
				"application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(t))
			ret = AttachmentLister.REGION_PPT;
		else if("application/pdf".equals(t))
			ret = AttachmentLister.REGION_PDF;
		else if("text/html".equals(t))
			ret = AttachmentLister.REGION_HTML;
		else if("text/rtf".equals(t))
			ret = AttachmentLister.REGION_RTF;
		else if("text/plain".equals(t))
			ret = AttachmentLister.REGION_TXT;
		else if(t.startsWith("image/"))
			ret = AttachmentLister.REGION_IMAGE;
		else if("text/x-vcard".equals(t))
			ret = AttachmentLister.REGION_VCF;
		else if("text/calendar".equals(t))
			ret = AttachmentLister.REGION_ICS;
		else if("application/octet-stream".equals(t))
			ret = AttachmentLister.REGION_APP;
		else if("application/x-zip-compressed".equals(t))
			ret = AttachmentLister.REGION_ZIP;
		else if("message/rfc822".equals(t))
			ret = AttachmentLister.REGION_EML;
		
		return ret;
	}

	/**
	 * Runs the HTTP download off the UI thread and shows a progress dialog. Any exception message
	 * is kept in error for onPostExecute to report.
	 */
	private class DownloadAttachment extends AsyncTask<String, Void, Void>{
		
		private File outFile;
		private FileOutputStream out;
		private int totalByte;
		private int downloaded;
		private InputStream in;
		private HttpURLConnection conn;
		private boolean isDownload;

		private ProgressDialog dialog = new ProgressDialog(AttachmentLister.this);
		private String error = null;
		
		@Override
		protected void onPreExecute(){
			dialog.setMessage("Downloading attachment..");
			// Cancelling the dialog calls cancel(true), which stops the copy loop and deletes any
			// partial file. AsyncTask then calls onCancelled instead of onPostExecute, so no path
			// is stored.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					Tracer.d("Canceled");
					cancel(true);
					if(outFile != null){
						outFile.delete();
					}
				}
			});
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			try{
				
				
				URL u = null;
				outFile = null;
				
				downloaded = 0;
				String urlString = selectedAttachment.url_download;
				
				if(!urlString.startsWith("http")){
					urlString = "http://" + urlString;
				}
				
				Tracer.d("URL : " + urlString);
				
				PushClientService serv = (PushClientService)ApplicationContext.getAttribute("app.serv");
				// The current session id is appended as an extra query parameter, so the URL is
				// expected to already contain a query string.
				urlString += "&asid=" + serv.stream.session_info.id;
				
				u = new URL(urlString);
				conn = (HttpURLConnection)u.openConnection();
				conn.setRequestMethod("GET");
				conn.setDoOutput(true);
				
				conn.connect();
				
				File sdcard = Environment.getExternalStorageDirectory();
				File outDir = new File(sdcard, "download");
				outDir.mkdirs();
				
				// getName drops any directory part of the attachment name, e.g. "a/b/report.pdf"
				// becomes "report.pdf".
				String attName = new File(selectedAttachment.name).getName();
				// Splits at the last dot, so "report.v2.pdf" gives "report.v2" and ".pdf"; a name
				// with no dot keeps an empty extension.
				int dot = attName.lastIndexOf('.');
				String fileName = "";
				String fileExt = "";
				
				int count = 1;
				if(dot != -1){
					fileName = attName.substring(0, dot);
					fileExt = attName.substring(dot);
				} else {
					fileName = attName;
				}
				
				// append " (n)" until the file name is free
				String temp = fileName;
				while(new File(outDir, fileName + fileExt).exists()){
					// temp keeps the base name so suffixes do not stack. If "report.pdf" and
					// "report (1).pdf" exist, the result is "report (2).pdf".
					fileName = temp + " (" + count++ + ")";
				}
				
				File target = new File(outDir, fileName + fileExt);
				String outDirPath = outDir.getCanonicalPath() + File.separator;
				// Rejects a name whose canonical path resolves outside the download folder. The
				// trailing separator stops a sibling such as "downloads" from matching the prefix.
				// The thrown message reaches the user as a toast.
				if(!target.getCanonicalPath().startsWith(outDirPath)){
					throw new IOException("Invalid attachment name");
				}
				outFile = target;
				
				out = new FileOutputStream(outFile);
				in = (InputStream)conn.getInputStream();
				totalByte = conn.getContentLength();

				byte buffer[] = new byte[1024];
				
				int size = -1;
				
				// read returns -1 at end of stream, which ends the loop; isCancelled lets a dialog
				// cancel stop it between chunks.
				while(!isCancelled() && (size = in.read(buffer)) > 0){
					out.write(buffer, 0, size);
				}
				
				conn.disconnect();
				out.close();
			} catch(Exception e){
				// onPostExecute reports it and closes the progress dialog
				error = e.getMessage();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Dismissing can throw if the activity window is already gone; the exception is
			// ignored so the result is still reported.
			try{
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
					dialog = null;
				}
			} catch(Exception e){

			}
			
			if(error != null){
				Toast.makeText(AttachmentLister.this,  error, Toast.LENGTH_LONG).show();
			} else {
				// Records the saved path in the attachment's item, persists the item, and rebinds
				// the list so the downloaded marker appears.
				selectedAttachment.item.set(PushItem.EKEY_ATTACHMENT_FILE_START + selectedAttachment.id, outFile.getPath());
				((PushItemService)ApplicationContext.getAttribute("service.push")).update(selectedAttachment.item);
				m_adapter.notifyDataSetChanged();
				Toast.makeText(AttachmentLister.this, getString(R.string.RID_ATTACHMENT_DOWNLOAD_DONE), Toast.LENGTH_LONG).show();
			}
		}
	}
	
}
