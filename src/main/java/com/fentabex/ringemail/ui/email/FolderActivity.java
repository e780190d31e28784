/*
 * Shows one mail folder as a scrolling list with the newest item first, and lets the user open,
 * reply to, forward, delete, tag and filter its items. All data comes from the push service stored
 * in ApplicationContext under "service.push": onCreate picks a folder from the launch action and
 * asks the service to load it. The activity is a service listener between onCreate/onResume and
 * onPause, and the service reports back through invoke. Code 900002 messages are re-sent as 90005
 * through sendToUIThread, and the 90005 branch swaps in new summary lists, applies filter results
 * and refreshes the header. Menu, list-click and context-menu actions are also routed through
 * invoke with code 900000.
 */
package com.fentabex.ringemail.ui.email;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.notify.NotifyService;
import com.fentabex.pushclient.push.PushItem;
import com.fentabex.pushclient.push.PushItemService;
import com.fentabex.pushclient.push.PushSummary;
import com.fentabex.pushclient.push.SummaryList;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.pushclient.struct.AddressException;
import com.fentabex.pushclient.struct.RecipientInfo;
import com.fentabex.ringemail.ui.account.AccountListActivity;
import com.fentabex.ringemail.ui.desktop.DesktopActivity;
import com.fentabex.ringemail.ui.laac.CustomExceptionHandler;
import com.fentabex.ringemail.ui.laac.DialogBuilder;
import com.fentabex.ringemail.ui.laac.MenuHandler;
import com.fentabex.ringemail.ui.laac.NotificationHandler;
import com.fentabex.ringemail.ui.laac.ReListActivity;
import com.fentabex.ringemail.ui.laac.StringResource;
import com.fentabex.ringemail.ui.laac.Tracer;
import com.fentabex.wl.R;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.util.DateFormat;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.TextFormat;

import java.util.ArrayList;

public class FolderActivity extends ReListActivity{
	private static final int ITEM_OPEN =1;
	private static final int ITEM_DELETE =2;
	private static final int ITEM_FORWARD =3;
	private static final int ITEM_REPLY_ALL =4;
	private static final int ITEM_REPLY =5;
	private static final int ITEM_MARK =6;
	
	/**
	 * ID_OPEN and ID_COMPOSE are n1 values for 900000 messages in invoke. ID_OPEN carries the list
	 * position in n2.
	 */
	private static final int ID_OPEN=1001;
	private static final int ID_COMPOSE =1002;
	
	private static final int OPTION_REFRESH = 1;
	private static final int OPTION_COMPOSE = 2;
	private static final int OPTION_FOLDERS = 3;
	private static final int OPTION_ACCOUNT = 4;
	private static final int OPTION_SETTING = 5;

	/**
	 * Request code for the reader or draft editor started on ID_OPEN. It has the same value as
	 * ID_OPEN, but the two are never compared with each other.
	 */
	private static final int ID_READER = 1001;
	
	private OrderAdapter m_adapter;
	private int current_folder;
	private ProgressDialog 	progressDialog;
	
	/**
	 * Last SummaryList delivered for current_folder. It is null until the first load result
	 * arrives, and the adapter shows a placeholder row while it is null.
	 */
	private SummaryList summary;

	/**
	 * is_filtering is set by filter() so the 90005 n1 5/6 branch accepts a result. is_filtered
	 * switches the adapter from summary to filtered_item.
	 */
	private boolean is_filtering = false;
	private boolean is_filtered = false;
	private FastList filtered_item;
	private int current_filter;
	
	private ArrayList<PushSummary> mails ;
	
	/**
	 * List position captured when the context menu opens. The context actions in invoke (reply,
	 * forward, delete, tag, update) all act on this position.
	 */
	private int selectedID;
	
	public static final String REQUEST_SUBJECT_FILTER= "request_subject_filter";
	
	
	/**
	 * Adapter over either filtered_item or summary. The count is cached in mCount and recomputed
	 * only in notifyDataSetChanged, so it changes only when the activity announces a data change.
	 */
	private class OrderAdapter extends BaseAdapter {
		public OrderAdapter() {}
		
		int dateHash;
		int mCount;
		
		@Override
		public void notifyDataSetChanged () {
			mCount = getLength();
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mCount;
		}

		/**
		 * Returns 1 when no list is available yet. That single position has a null item, and
		 * getView draws it as a spinning placeholder. A loaded list with 0 items returns 0, which
		 * gives an empty list and the empty options menu.
		 */
		public int getLength () {
			int l = 1;
			// Hash of today's date in format 3. getView compares it with each mail's cached
			// sent-date hash to choose between a time-only and a date label.
			dateHash = DateFormat.format(3, System.currentTimeMillis()).hashCode();
			if (is_filtered) {
				if (filtered_item != null) {
					l = filtered_item.size();
				}
			}
			else {
			  if (summary != null) {
			    l = summary.items.size();
			  }
			}
			return l;
		}
		
		@Override
		public Object getItem(int position) {
			// Exceptions from out-of-range positions are caught and printed. The method then
			// returns null, which getView renders as the placeholder row.
			Object found = null;
			try {
				if (is_filtered) {
					if (filtered_item != null) {
						found = filtered_item.get(position);
					}
				}
				else {
					if (summary != null && summary.size() > 0){
						// newest item first
						int reversed = summary.items.size() - 1 - position;
						
						if (reversed >= 0) {
							found = summary.items.elementAt(reversed);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return found;
		}

		@Override
		public long getItemId(int position) {
			// In filtered mode the id is the position. With more than one summary item it is the
			// reversed index, so with 3 items position 0 gives id 2. With exactly one item it
			// stays 0.
			long id=0;
			
			if (is_filtered) {
				id = position;
			}
			
			else if(summary != null){
			  CustomExceptionHandler.putMessage("getItemId. Summary = " + summary.toString());
			  CustomExceptionHandler.putMessage("total item : " + summary.items.size());
			  if(summary.items.size()>1){
			    id =  summary.items.size() - 1 - position;
			  } 
			}
			else {
			  // With no summary yet, this asks the service to load the current folder.
			  // That load is a side effect of a list query.
			  PushItemService service = (PushItemService)ApplicationContext.getAttribute("service.push");
			  // The service is called here without a null check.
			  service.load(current_folder);
			}
			
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row and ignores convertView. A null item gets the
			// mail_null layout; any other item gets mail_row.
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			PushSummary mail = (PushSummary) getItem(position);

			View v;

			if (mail != null) {
				v = inflater.inflate(R.layout.mail_row, null);

				LinearLayout bg = (LinearLayout) v.findViewById(R.id.email_bg);
				TextView date = (TextView) v.findViewById(R.id.email_date);
				TextView sender = (TextView) v.findViewById(R.id.email_sender);
				TextView subject = (TextView) v.findViewById(R.id.email_subject);
				ImageView attachment = (ImageView) v.findViewById(R.id.email_attachment);
				ImageView unread = (ImageView) v.findViewById(R.id.email_unread);

				TextView dip16  = (TextView) v.findViewById(R.id.dip16);
				TextView dip20  = (TextView) v.findViewById(R.id.dip20);
				
				// dip16 and dip20 are reference views. Their getTextSize is in pixels, and
				// dividing by density turns it back into a dip number that setTextSize(float)
				// applies as sp. Example: 32px at density 2 gives 16, and an unread row gets 15.
				float scale = getResources().getDisplayMetrics().density;
				
				if (mail.state_read == 0) {
					unread.setVisibility(View.VISIBLE);
					bg.setBackgroundResource(R.drawable.mail_selector_unread);
					sender.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					sender.setTextSize((dip16.getTextSize()/scale) - 1);
					subject.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					subject.setTextSize((dip20.getTextSize()/scale) - 1);
				}
				else {
					unread.setVisibility(View.INVISIBLE);
					bg.setBackgroundResource(R.drawable.mail_selector_read);
					sender.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
					sender.setTextSize((dip16.getTextSize()/scale));
					subject.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
					subject.setTextSize((dip20.getTextSize()/scale));
				}

				if (date != null) {
					// Sent today: the cached time text is shown. Any other day: the cached date
					// text is shown.
					date.setText((mail.cache_sent_date_hash == dateHash)? mail.cache_sent_time_text: mail.cache_sent_date_text);
				}
				
				// folder 4 lists the recipients instead of the sender
				if (current_folder == 4){
				  // Each row fetches the full PushItem to read field 2003. A display name is used
				  // when present, otherwise the address, and entries are joined with ", ". If
				  // parsing throws AddressException, the raw field text is shown instead.
				  PushItemService service = (PushItemService)ApplicationContext.getAttribute("service.push");
				  PushItem item = new PushItem();
				  service.get(mail, item);
				  
				  StringBuffer recipients = new StringBuffer();
				  String token = item.get(2003,"");
				  if (System2.not_empty(token)) {
				    try {
				      RecipientInfo[] ris = RecipientInfo.parse(token, false, false);
				      for (int i = 0, size = ris.length; i < size; i++) {
				        recipients.append(
				            (System2.not_empty(ris[i].name))
				                ?ris[i].name
				                :ris[i].email
				        );
				        if ((i + 1) < ris.length) recipients.append(", ");
				      }
				    }
				    catch (AddressException exc) {
				      recipients.append(token);
				    }
				  }
				  sender.setText(recipients.toString());
				}
				
				else{
				    if (sender != null) { sender.setText(mail.from); }
				}
				
				
				if (subject != null) {
					// An empty subject is replaced with the literal "No subject".
					if (mail.subject.equals("")) {
						subject.setText("No subject");
					}
					else {
						subject.setText(mail.subject);
					}
				}

				if (mail.state_attachment == 0) {
					attachment.setVisibility(View.GONE);
				}
				else {
					attachment.setVisibility(View.VISIBLE);
				}
			}
			else {
				v = inflater.inflate(R.layout.mail_null, null);
				ImageView loading = (ImageView)v.findViewById(R.id.email_null_icon);
				// The placeholder row spins its icon with the rotate animation until a real item
				// replaces it.
				Animation imageIn = AnimationUtils.loadAnimation(FolderActivity.this, R.anim.rotate);
				loading.startAnimation(imageIn);
			}
			return v;
		}
	}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Tracer.d("FolderActivity.onCreate()");
    super.onCreate(savedInstanceState);
	    // Without a running service the activity finishes right away.
	    if(isServiceUp()){
	    CustomExceptionHandler.putMessage("---- Entering Folder Activity ----");
	    Bundle b = getIntent().getExtras();
	    if (b != null) {
	      // INVOKE_FROM_PHONE later decides whether leaving via Back returns to DesktopActivity.
	      invokedFromPhone = b.getBoolean("INVOKE_FROM_PHONE");
	    }
	    action = getIntent().getAction();
	    Tracer.d("FolderActivity.onCreate() : Launched from intent actoin : " + action);
	
	    getListView().setFastScrollEnabled(true);
	
	  if(isServiceUp()){
	    setContentView(R.layout.mail_view);
	    handleAdsBanner(R.id.RootView);
	    registerForContextMenu(getListView());
	
	    mails = new ArrayList<PushSummary>();
	
	    m_adapter = new OrderAdapter();
	    setListAdapter(m_adapter);
	
	    // The listener is registered before service.load so the load result can reach invoke.
	    PushItemService service = (PushItemService)ApplicationContext.getAttribute("service.push");
	    service.add_listener(this);
	
	
	    // Clearing summary makes the adapter show the placeholder until the new folder's list
	    // arrives.
	    summary = null;
	
	    // MAIL_VIEW selects folder 0, FEEDS selects folder 1 and ADMIN selects folder 2. Any other
	    // action leaves current_folder at its field default of 0.
	    if (action.equals("com.fentabex.wl.WL_MAIL_VIEW")) { //DEFAULT
	      current_folder = 0;
	    }
	
	    else if (action.equals("com.fentabex.wl.WL_ADMIN_VIEW")) { //ADMIN
	      current_folder = 2;
	    }
	
	    else if (action.equals("com.fentabex.wl.WL_FEEDS_VIEW")) { //FEEDS
	      current_folder = 1;
	    }
	
	    service.load(current_folder);
	  }
	    else this.finish();
	
	    // Pending notifications are cleared only for folders 0–2, and only when a NotifyService is
	    // registered.
	    switch(current_folder) {
	    case 0: case 1: case 2: {
	      NotifyService nfs = (NotifyService)ApplicationContext.getAttribute("service.notification");
	      if (nfs != null) {
	        nfs.clear(current_folder);
	      }
	    } break;
	    }
	
	    NotificationHandler.dismissNotification();
	  }
	  else this.finish();
  }
  
  /**
   * Filled each time the keyword dialog is built in onOptionsItemSelected, so FilterKeywordHandler
   * can read the typed text when OK is pressed.
   */
  private EditText tempEditText;
  
  /**
   * Starts a keyword filter (type 1) with the typed text. Empty input starts nothing.
   */
  private class FilterKeywordHandler implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
	    String kata = tempEditText.getText().toString();
	    if (!"".equals(kata)) {
	      filter(1, kata);
	    }
    }
	}

  private class FilterAccountHandler implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
	    FastList accounts = (FastList)ApplicationContext.getAttribute("service.info.accounts");
	    // which is the index the user picked in the dialog. The dialog items were built from this
	    // same accounts list in the same order, so the index names the chosen account.
	    String kata = accounts.get(which).toString();
	    if (!"".equals(kata)) {
	      filter(2, kata);
	    }
	  }
  }
  
  @Override
  protected void onActivityResult (int reqCode, int resultCode, Intent data) {
    super.onActivityResult(reqCode, resultCode, data);
	    // Request codes 1 and 2 with result 1 carry a "text" extra for filter types 1 and 2. From
	    // the reader (ID_READER), results 5, 2 and 6 start the filter type of the same number.
	    switch (reqCode) {
	
	    case 1: {
        if (resultCode == 1) {
          String kata = data.getExtras().getString("text");
          if ((kata != null) && (!"".equals(kata))) {
            filter(1, kata);
          }
        }
	    } break;
	
	
	    case 2: {
        if (resultCode == 1) {
          String kata = data.getExtras().getString("text");
          if ((kata != null) && (!"".equals(kata))) {
            filter(2, kata);
          }
        }
	    } break;
	
	
	    case ID_READER: {
        Tracer.d("Folder - got result from reader : " + resultCode);
        if (resultCode == 5) {
          String kata = data.getExtras().getString("text");
          if (kata != null) {
            filter(5, kata);
          }
        }
        if (resultCode == 2) {
          String kata = data.getExtras().getString("text");
          if (kata != null) {
            filter(2, kata);
          }
        }
        if (resultCode == 6) {
          String kata = data.getExtras().getString("text");
          if (kata != null) {
            filter(6, kata);
          }
        }
	    } break;
	    }
	  }
  
  @Override
	public boolean onCreateOptionsMenu(Menu menu) {
			return super.onCreateOptionsMenu(menu);
	}
  
  @Override
	public boolean onPrepareOptionsMenu (Menu menu) {
	  Tracer.d("Folder - onPrepareOptionsMenu for : " + action);
	    menu.clear();
	
	    // The options menu is rebuilt on every preparation. It is the empty variant only when the
	    // adapter count is 0, meaning a loaded list or filter result with no items. The loading
	    // placeholder counts as 1.
	    if (m_adapter.getCount() ==0) {
	      MenuHandler.createMenu_Folder_Empty(menu, current_folder);
	    }
	
	    else {
	      MenuHandler.createMenu_Folder_Populated(menu, current_folder);
	    }
	
	
	    return super.onPrepareOptionsMenu(menu);
	
	}
  
  @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		String url;
		PushItemService service = (PushItemService)ApplicationContext.getAttribute("service.push");
		PushClientService pcs = (PushClientService)ApplicationContext.getAttribute("app.serv");
		
	    // Switching folders with ids 201–205 drops any active filter so the new folder's list is
	    // shown unfiltered.
	    if (item.getItemId() >= 201 && item.getItemId() <= 205) { is_filtered = false; filtered_item = null; }
	    switch (item.getItemId()) {
	    	case 101:
	    		invoke(900000, ID_COMPOSE, 0,0,null,null,null);
	    		break;
	    		
	    	case 1:
          tempEditText = new EditText(this);
        DialogBuilder.createInputDialog(this, getString(R.string.DIALOG_KEYWORD),tempEditText, getString(R.string.DIALOG_OK),  new FilterKeywordHandler()).show();
	    		break;
	    		
	    	case 2: {
	    		FastList accounts = (FastList)ApplicationContext.getAttribute("service.info.accounts");
	    		CharSequence[] items = new CharSequence[accounts.size()];
	    		for (int idx = 0; idx < accounts.size(); idx++) {
	    			items[idx] = accounts.get(idx).toString();
	    		}
	    		AlertDialog dialog = DialogBuilder.createListDialog(this, "Select Account", items, new FilterAccountHandler());
	    		dialog.show();
	    	} break;
             
        case 105:
        	// Opens the URL that PushClientService builds for id 1070, using an ACTION_VIEW
        	// intent.
        	url = pcs.get_url(1070);
        	url = pcs.make_url(url);
	        i = new Intent("android.intent.action.VIEW");
	        i.setData(Uri.parse(url));
	        startActivity(i);
            break;
          
        // 201→folder 0, 202→3, 203→4, 204→6, 205→7. Folder 3 items open in the draft editor and
        // folder 4 rows list recipients. The list updates when the load result comes back through
        // invoke.
        case 201:
	    		current_folder = 0;
	    		service.load(current_folder);
          break;
          
        case 202:
	    		current_folder = 3;
	    		service.load(current_folder);
          break;
          
        case 203:
	    		current_folder = 4;
	    		service.load(current_folder);
          break;
          
        case 204:
	    		current_folder = 6;
	    		service.load(current_folder);
	    		break;
          
        case 205:
	    		current_folder = 7;
	    		service.load(current_folder);
          break;
          
	    	case 702:
	    		i = new Intent(this, AccountListActivity.class);
	    		startActivity(i);
	    		break;
	    		
	    		
	    	// These menu ids start filter types 3 and 4. In invoke their headers read "E-mails
	    	// with attachment" and "Unread e-mails"; no key is needed.
	    	case OPTION_FOLDERS:
	    		filter(3,"");
	    		break;
	
	    	case OPTION_ACCOUNT:
	    		filter(4,"");
	    		break;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The context item id becomes n1 of a 900000 message. The item is taken from selectedID,
    // stored in onCreateContextMenu.
    invoke(900000, item.getItemId(), 0,0,null,null,null);
    return super.onContextItemSelected(item);
  }
   @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    Tracer.d("Folder - onCreateContextMenu for : " + action);
    AdapterView.AdapterContextMenuInfo info = ((AdapterView.AdapterContextMenuInfo)menuInfo);
    selectedID = info.position;
	
	    // Items are added only for the MAIL_VIEW action (current folder) and the ADMIN action
	    // (folder 2). Other actions get no folder items from here.
	    if ("com.fentabex.wl.WL_MAIL_VIEW".equals(action)) {
	      MenuHandler.createContext_Folder_Populated(menu, current_folder);
	    }
	
	    else if ("com.fentabex.wl.WL_ADMIN_VIEW".equals(action)) {
	      MenuHandler.createContext_Folder_Populated(menu, 2);
	    }
	
    super.onCreateContextMenu(menu, v, menuInfo);
  }
  
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    // The list position travels as n2 and is turned into a PushItem by get_current_item.
    invoke(900000,ID_OPEN, position,0,null,null,null);
  }
  
  @Override
  protected void onPause() {
    super.onPause();
	    PushItemService service = (PushItemService)ApplicationContext.getAttribute("service.push");
	    // Paired with add_listener in onResume, so service events are not delivered to invoke
	    // while the activity is paused.
	    service.remove_listener(this);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
	
	    PushItemService service = (PushItemService)ApplicationContext.getAttribute("service.push");
	    service.add_listener(this);
	    // The cached count is refreshed here, because the list may have changed while the activity
	    // was not listening.
	    m_adapter.notifyDataSetChanged();
	    if (summary != null) updateHeader(StringResource.RID_FOLDER_UI_TITLE[current_folder], String.valueOf(summary.unread), String.valueOf(summary.total));
  }
  
  private void updateHeader(String template, Object p1, Object p2) {
    // The template and its two values are passed to TextFormat.format, and the result replaces the
    // header text.
    String header_text = TextFormat.format(template, p1, p2);
    TextView header_txt = (TextView)findViewById(R.id.mail_main_header);
    header_txt.setText(header_text);
  }
  
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is handled here only for MAIL_VIEW, in three stages: an active filter is cleared first;
    // otherwise a non-inbox folder returns to folder 0; otherwise the activity finishes.
    if ((keyCode == KeyEvent.KEYCODE_BACK)
    && action.equals("com.fentabex.wl.WL_MAIL_VIEW")) {
	      backPressed = true;
	      if (is_filtered) {
	          is_filtered = false;
	          is_filtering = false;
	          filtered_item = null;
	          m_adapter.notifyDataSetChanged();
	          updateHeader(StringResource.RID_FOLDER_UI_TITLE[current_folder], String.valueOf(summary.unread), String.valueOf(summary.total));
	      }
	      else if (current_folder != 0) {
	        current_folder = 0;
	        PushItemService service = (PushItemService)ApplicationContext.getAttribute("service.push");
	        service.load(current_folder);
	      }
	      else {
          // Opened from the phone: Back goes to DesktopActivity with CLEAR_TOP before finishing.
          if (invokedFromPhone) {
            Intent intent = new Intent(FolderActivity.this, DesktopActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            FolderActivity.this.startActivity(intent);
          }
          FolderActivity.this.finish();
    	    return super.onKeyDown(keyCode, event);
	      }
    	// Returning false without calling super keeps the default Back handling from closing the
    	// activity.
    	return false;
  	}
  	return super.onKeyDown(keyCode, event);
	}
	
	public void filter(int type, String key) {
		// The progress dialog is kept in a field so the 90005 n1 5/6 branch can dismiss it when
		// results arrive. When summary is null, no filter request is sent.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.RID_FOLDER_UI_FILTER_LOADING_TEXT));
		progressDialog.show();
		is_filtering = true;
		Tracer.d("Filtering " + type + ", key : "+ key);
	    if (summary != null) summary.filter(type, key, this);
    }
	
	private PushItem get_current_item(int pos) {
		PushItem mitem=null;
		// Returns null when the adapter count is 0 or the position maps to no summary. Otherwise
		// the summary is expanded into a full PushItem by the service.
		if( !m_adapter.isEmpty() ) {
			PushSummary mitem_sum = (PushSummary) m_adapter.getItem(pos);
			if( mitem_sum != null ){
				PushItemService service = (PushItemService)ApplicationContext.getAttribute("service.push");
				
				mitem = new PushItem();
				service.get(mitem_sum, mitem);
				return mitem;
			}
		}
		return mitem;
	}

  
	@Override
	public int invoke(int what,int n1, int n2, int n3, Object o1, Object o2, Object o3) {
	  Tracer.d("FolderActivity.invoke(): msg=" + what + " ,n1=" + n1 + " ,n2=" + n2 + " ,n3=" + n3 + " ,o1=" + o1 + " ,o2=" + o2 + " ,o3=" + o3);
	    switch (what) {
	    case 90005:
	    {
	      switch (n1) {
	
	      case 2: // list appended
	      case 3:{ // list loaded
	        // List results are applied only when n2 matches current_folder. A load for a folder
	        // the user has already left does not replace the shown list.
	        if (n2 == current_folder) {
	          SummaryList list = (SummaryList) o1;
	          summary = list;
	          m_adapter.notifyDataSetChanged();
	          updateHeader(StringResource.RID_FOLDER_UI_TITLE[current_folder], String.valueOf(summary.unread), String.valueOf(summary.total));
	        }
	
	      } break;
	
	      case 4: { // list removed
	        Tracer.d("Folder - MSG_LIST_REMOVED");
	        // In filtered mode the removed summary is taken out of filtered_item directly.
	        // Otherwise only the header counts are refreshed.
	        if (is_filtered) {
	          PushSummary item = (PushSummary)o1;
	          filtered_item.removeElement(item);
	        }
	        else {
	            if (summary != null) {
	              updateHeader(StringResource.RID_FOLDER_UI_TITLE[current_folder], String.valueOf(summary.unread), String.valueOf(summary.total));
	            }
	        }
	        m_adapter.notifyDataSetChanged();
	      } break;
	
	      case 5: // list filtered
	      case 6: {
	        // Filter results are ignored unless a filter() call is pending. n2 is the filter type
	        // and picks the header, and o2 is the key shown in it. A null o1 still dismisses the
	        // dialog but leaves the view unfiltered.
	        if (is_filtering) {
	          dismissDialog(progressDialog);
	
	          if (o1 != null) {
	            FastList lst = (FastList)o1;
	            filtered_item = (FastList)lst;
	            is_filtered = true;
	            switch (n2) {
	            case 1: {
	              current_filter = 1;
	              updateHeader("({1}) matches '{0}'",  o2, String.valueOf(filtered_item.size()));
	            } break;
	            case 2: {
	              current_filter = 2;
	              updateHeader("{0} ({1})", o2, String.valueOf(filtered_item.size()));
	            } break;
	            case 3: {
	              current_filter = 3;
	              updateHeader("E-mails with attachment ({1})",  o2, String.valueOf(filtered_item.size()));
	            } break;
	            case 4: {
                current_filter = 4;
                updateHeader("Unread e-mails ({1})",  o2, String.valueOf(filtered_item.size()));
              } break;
              case 5: {
                current_filter = 5;
                updateHeader("({1}) e-mails from '{0}'",  o2, String.valueOf(filtered_item.size()));
              } break;
	            case 6: {
	            	current_filter = 6;
	            	updateHeader("({1}) matches '{0}'",  o2, String.valueOf(filtered_item.size()));
	            } break;
	            }
	          }
	
	          m_adapter.notifyDataSetChanged();
	        }
	      } break;

	      case 7: // folder item inserted
	      case 8: // folder item updated
	      case 9: { // folder item removed
	        // Item inserted, updated or removed in the shown folder: the adapter recounts, and the
	        // header is refreshed if a summary is present.
	        if (n2 == current_folder) {
	          Tracer.d("Folder - Folder list updated");
	          m_adapter.notifyDataSetChanged();
	          if (summary != null) {
	            updateHeader(StringResource.RID_FOLDER_UI_TITLE[current_folder], String.valueOf(summary.unread), String.valueOf(summary.total));
	          }
	        }
	      } break;
	      }
	    }break;
	
	    case 900002:{
	      switch(n1){
	      // Answers the service synchronously: 1 when the SummaryList belongs to the shown folder,
	      // otherwise 0. Every other n1 is re-sent with code 90005.
	      case 1:
	        SummaryList s = (SummaryList)o1;
	        return (s.folder == current_folder)? 1:0;
	      default:
	        sendToUIThread(90005, n1, n2, n3, o1, o2, o3);
	      }
	    }break;
	
	    case 900000:{
	      switch(n1){
	      case ID_COMPOSE: {
	        Intent i = new Intent("com.fentabex.wl.WL_COMPOSER_COMPOSE");
	        startActivity(i);
	      } break;
	
	      case ID_OPEN:{
	          PushItem mitem= get_current_item(n2);
	          if (mitem == null) return 0;
	          Intent i;
	        
	          // what if we're in draft folder ?
	          if (current_folder == 3) {
              i = new Intent("com.fentabex.wl.WL_COMPOSER_EDIT_DRAFT");
              ApplicationContext.setAttribute("push.item", mitem);
              startActivityForResult(i, ID_READER);
	          }
	          else {
	            i = new Intent("com.fentabex.wl.WL_MAIL_READER");
	            ApplicationContext.setAttribute("push.item", mitem);
	            startActivityForResult(i, ID_READER);
	          }
	        }break;
	
	      // 303, 304 and 305 start reply, reply-all and forward composers. Each puts the item at
	      // selectedID under "push.item" first.
	      case 303: {
	          Intent i=new Intent("com.fentabex.wl.WL_COMPOSER_REPLY");
	          ApplicationContext.setAttribute("push.item", get_current_item(selectedID));
	          startActivity(i);
	      } break;
	
	      case 304: {
	          Intent i=new Intent("com.fentabex.wl.WL_COMPOSER_REPLY_ALL");
	          ApplicationContext.setAttribute("push.item", get_current_item(selectedID));
	          startActivity(i);
	      } break;
	
	      case 305: {
	          Intent i=new Intent("com.fentabex.wl.WL_COMPOSER_FORWARD");
	          ApplicationContext.setAttribute("push.item", get_current_item(selectedID));
	          startActivity(i);
	      } break;
	
	      case 502: {
              AlertDialog confirm = DialogBuilder.createConfirmDialog(this,
                  R.drawable.ic_dialog_info,
                  this.getString(R.string.RID_COMMON_DELETE),
                  this.getString(R.string.RID_FOLDER_UI_CONFIRM_DELETE_ITEM),
                  this.getString(R.string.DIALOG_YES),
                  this.getString(R.string.DIALOG_NO),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                      switch(id) {
                      case DialogInterface.BUTTON_POSITIVE:
                      PushItemService service = (PushItemService)ApplicationContext.getAttribute("service.push");
                      PushSummary mail = (PushSummary)m_adapter.getItem(selectedID);
                      // Deleting from folder 0 or 6 moves the item to folder 7. In any other
                      // folder, including 7, the item is deleted.
                      if ((current_folder == 0) || (current_folder
                      == 6)) {
                        service.move(mail, 7);
                      }
                      else {
                        service.delete(mail);
                      }
                      break;
                      }
                      
                    }
                  }
              );
              confirm.show();
	      } break;
	
	      case 601:{
	          PushItemService service = (PushItemService)ApplicationContext.getAttribute("service.push");
	          // 601 tags the item with 4 and then deletes it. 602 tags it with 5 and then moves it
	          // to folder 6.
	          PushSummary mail = (PushSummary)m_adapter.getItem(selectedID);
	          service.tag(mail, 4);
	          service.delete(mail);
	          break;
	      }

	      case 602:{
	          PushItemService service = (PushItemService)ApplicationContext.getAttribute("service.push");
	          PushSummary mail = (PushSummary)m_adapter.getItem(selectedID);
	          service.tag(mail, 5);
	          service.move(mail, 6);
	          break;
	      }

	      case 603:{
	          PushItemService service = (PushItemService)ApplicationContext.getAttribute("service.push");
	          PushSummary mail = (PushSummary)m_adapter.getItem(selectedID);
	          // 603 and 604 call service.update with 1 and 0 on the selected item.
	          service.update(mail,1);
	          break;
	      }
	
	      case 604:{
	          PushItemService service = (PushItemService)ApplicationContext.getAttribute("service.push");
	          PushSummary mail = (PushSummary)m_adapter.getItem(selectedID);
	          service.update(mail, 0);
	          break;
	      }
	      }
	    }break;
	
	    }
	
	// Every other path returns 0. The only non-zero result is the 900002 folder check.
	return 0;
	}  
}
