/*
 * Lets the user pick contacts by email address, phone number or group from the list that the data
 * service loads. Button clicks, list taps and the back key all become invoke(900000, id, ...)
 * calls, so one dispatcher handles every action. Loader replies that arrive as 5000132 or 900001
 * are re-sent to the UI thread as 90005. There, replies 102 and 103 rebuild the full list for the
 * lookup type, and 1002 fills a separate search list. The isSearching flag chooses which of the
 * two lists the adapter shows. Picked contacts are left in the "temp-contact" application
 * attribute before the activity finishes.
 */
package com.fentabex.ringemail.ui.contact;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.data.DataList;
import com.fentabex.pushclient.data.DataService;
import com.fentabex.pushclient.locator.RecipientLocator;
import com.fentabex.pushclient.pim.PIMContact;
import com.fentabex.pushclient.pim.PIMLocator;
import com.fentabex.ringemail.ui.email.ContactHolder;
import com.fentabex.ringemail.ui.email.ContactHolderItem;
import com.fentabex.ringemail.ui.laac.BitmapTools;
import com.fentabex.ringemail.ui.laac.ReListActivity;
import com.fentabex.ringemail.ui.laac.StringResource;
import com.fentabex.ringemail.ui.laac.Tracer;
import com.fentabex.wl.R;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.TextFormat;

import java.util.Vector;

public class ContactLookupActivity extends ReListActivity {
	/**
	 * Intent extra holding one of the LOOKUP_TYPE_ values; when the extra is missing from a
	 * non-null bundle, getInt yields 0.
	 */
	public static final String EXTRA_TYPE = "type";
	
	public static final String SELECTION_TYPE = "Selection type";
	public static final int SELECTION_TYPE_SINGLE = 1;
	public static final int SELECTION_TYPE_MULTIPLE = 2;
	
	/**
	 * The loading code matches type against EMAIL, PHONE and GROUP one value at a time, so any
	 * other value, 0 included, adds no rows.
	 */
	public static final int LOOKUP_TYPE_EMAIL = 1;
	public static final int LOOKUP_TYPE_PHONE = 2;
	public static final int LOOKUP_TYPE_GROUP = 4;
	public static final int LOOKUP_TYPE_SINGLE = 8;
		
	public static final String DATA_NAME = "name";
	public static final String DATA_DETAIL = "detail";
	// phone number keys, in the order of the comma separated contact extra field
	public static final int[] NUMBER_KEYS = new int[]
       	{
			0,
			10005,
			10006,
			10007,
			10008,
			10009
       	};
		
	private static final int USER_RECIPIENT_LIST_LOADED= 101;
	
	/**
	 * These IDs travel as n1 with msg 900000 through invoke.
	 */
	private static final int ID_SEARCH = 1001;
	private static final int ID_CLEAR = 1002;
	private static final int ID_USE_CONTACTS = 1003;
	private static final int ID_LIST_ITEM_CLICKED = 1004;
	
	private TextView contactHeader;
	private EditText searchBox;
	private ImageButton btnSearch;
	private ImageButton btnClear;
	private FastList recentContact;
	private RecipientLocator locator;
	private Bundle extra;
	private int type;
	private int selectedIndex;
	private Button btnAdd;
	private LinearLayout layoutBtnAdd;
	private int selectionType;
	private BitmapTools originIcon;
	private ProgressDialog progressDialog;
	private OrderAdapter contactAdapter;
	/**
	 * Holds the DataList from the last 102/103 reply. It is reused as the source for PIM searches
	 * and unregistered in onDestroy.
	 */
	private DataList list;
	/**
	 * Chooses whether getCount and getItem read filteredList or contacts, so a clicked position
	 * indexes whichever list is on screen.
	 */
	private boolean isSearching = false;
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        // When the service is down, no layout or data is set up and the view fields stay null.
        if (isServiceUp ()) {
	        setContentView (R.layout.contactlookup_view);
	        handleAdsBanner (R.id.RootView);
	        this.extra = this.getIntent().getExtras();
	        if (this.extra != null) {
	        	this.type = this.extra.getInt(EXTRA_TYPE);
	        	this.selectionType = this.extra.getInt(SELECTION_TYPE, SELECTION_TYPE_MULTIPLE);
	        } else {
	        	this.type = LOOKUP_TYPE_EMAIL;  // just put here as default
	        	this.selectionType = SELECTION_TYPE_MULTIPLE;
	        }
	        
	        contactAdapter = new OrderAdapter();
	        originIcon = new BitmapTools(this, R.drawable.pim_tag);

	        registerForContextMenu (getListView ());

	        setListAdapter (contactAdapter);

	        contactHeader = (TextView) findViewById(R.id.contact_header);
			searchBox = (EditText) findViewById(R.id.contact_search_box);
			btnSearch = (ImageButton) findViewById(R.id.contact_btn_search);
			btnClear = (ImageButton) findViewById(R.id.contact_btn_clear);
			btnSearch.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View arg0) {
							invoke(900000, ID_SEARCH, 0, 0, null , null, null);
						}
					}
				);
			btnClear.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View arg0) {
							invoke(900000, ID_CLEAR, 0, 0, null , null, null);
						}
					}
				);
			
			layoutBtnAdd = (LinearLayout) findViewById(R.id.layout_btn_add);
			btnAdd = (Button) findViewById(R.id.btn_add);
			// The Add button appears only in multiple mode. In single mode, a tap on a row returns
			// that contact at once.
			if (selectionType == SELECTION_TYPE_MULTIPLE) {
				layoutBtnAdd.setVisibility(View.VISIBLE);
				btnAdd.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View arg0) {
								invoke(900000, ID_USE_CONTACTS, 0, 0, null , null, null);
							}
						}
					);
			}

			DataService data_service = (DataService) ApplicationContext.getAttribute ("service.data");

			// The activity itself is passed to load. The progress dialog shown next is dismissed
			// when the next 90005 message is handled.
			data_service.add_ref (0);
			data_service.load (0, this);
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.UI_LOAD_PROGRESS_MSG));
			progressDialog.show();
        }
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
				
		// The clicked position is handed on as n2, and ID_LIST_ITEM_CLICKED uses it to index the
		// active list.
		invoke(900000, ID_LIST_ITEM_CLICKED, position, 0, null , null, null);		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		// Back never reaches super. Handler 506 either leaves search mode or finishes, and false
		// is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			invoke(900000, 506, 0, 0, null , null, null);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	/**
	 * contacts is replaced as a whole on each 102/103 reply, while filteredList is cleared and
	 * refilled on each non-empty search result.
	 */
	private class OrderAdapter extends BaseAdapter {
		
		Vector<ContactLookupItem> contacts = new Vector<ContactLookupItem>();
		Vector<ContactLookupItem> filteredList = new Vector<ContactLookupItem>();
		
		public OrderAdapter() {
			
		}

		public int getCount() {
			return (isSearching)? filteredList.size() : contacts.size();
		}

		public ContactLookupItem getItem(int position) {
			return (isSearching)? filteredList.get(position) : contacts.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
	
		/**
		 * A recycled row keeps its old state, so the checkbox is hidden first and shown again only
		 * where it applies. The row's key is mapped to a phone-label index: 10005 gives 0, and
		 * both 10007 and 10008 give 2. Email rows (10003) use 4, and group rows (-1) show their
		 * raw token with no checkbox.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.contactlookup_row, null);
	        }
	        ContactLookupItem i = getItem(position);
	        if (i != null) {
	        	int string_key;
	        	switch (i.key) {
	        		case 10003:
	        			string_key = 4;
	        			break;
	        		case 10005:
	        			string_key = 0;
	        			break;
	        		case 10006:
	        			string_key = 1;
	        			break;
	        		case 10007:
	        		case 10008:
	        			string_key = 2;
	        			break;
	        		case 10009:
	        			string_key = 3;
	        			break;
	        		default:
	        			string_key = -1;	// pure group		
	        	}
	        	
	            TextView name = (TextView) v.findViewById(R.id.contact_name);
	            ImageView img = (ImageView) v.findViewById(R.id.contact_origin);
	            TextView detail = (TextView) v.findViewById(R.id.contact_detail) ;
	            CheckBox selected = (CheckBox) v.findViewById(R.id.contact_checked);
	            
	            selected.setVisibility(View.GONE);
	            if ( (selectionType == SELECTION_TYPE_MULTIPLE) &&
	            		(string_key != -1) ) {
	            	selected.setVisibility(View.VISIBLE);
	            	selected.setChecked(i.flag_selected);
	            }
	            
	            name.setText(i.name);
	            // Icon images are indexed from zero, so an origin of 1 uses image 0.
	            img.setImageBitmap(originIcon.getImage(i.origin - 1));
	            if (string_key != -1) {
	            	detail.setText(TextFormat.format(StringResource.RID_PIM_CONTACT_LIST_PHONE[string_key], i.token));
	            } else {
	            	detail.setText(i.token);
	            }
	        }
	        return v;
		}
	}	
	
	/**
	 * Only the list on screen is scanned, which while searching is filteredList.
	 */
	public boolean hasSelection() {
		int size = contactAdapter.getCount();
		boolean result;
		
		for (int i = 0; i < size; i++) {
			ContactLookupItem item = contactAdapter.getItem(i);
			if (item.flag_selected) {
				result = true;
				return result;
			}
		}
		result = false;
		return result;
	}
	
	public static final int RETURN_POSITIVE = 1;
	
	@Override
	public int invoke (int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		Tracer.d("ContactLookupActivity.invoke(): " + "msg=" + msg + " ,n1=" + n1
				+ " ,n2=" + n2 + " ,n3=" + n3 + " ,o1=" + o1
				+ " ,o2=" + o2 + " ,o3=" + o3);
		switch (msg) {
			// Only these reply codes are passed on to the UI thread, with all arguments unchanged;
			// other n1 values are dropped.
			case 5000132:
				switch (n1) {
					case 102:
					case 103:
					case 10200:
					case 10201:
					case 10202:
						sendToUIThread(
								90005, 
								n1, 
								n2, 
								n3, 
								o1,
								o2,
								o3
								);					
						break;
				}
				break;
			case 900001:
				// Every n1 under 900001 is forwarded, with no filtering.
				sendToUIThread(
						90005, 
						n1, 
						n2, 
						n3, 
						o1,
						o2,
						o3
						);					
				break;
			case 90005:
				// The loading dialog is closed first, whatever reply arrived.
				dismissDialog(progressDialog);
				switch (n1) {
					case 101:
						FastList recent = (FastList) o1;
						recentContact = recent;
						break;
					
					case 102:
					case 103 :{
						list = (DataList) o1;
						if (103 == n1) {
							// A 103 reply also registers this activity on the list; onDestroy
							// removes it again.
							list.dispatchables.add_dispatchable(this);
						}
						PIMContact contact;
						FastList contacts = new FastList();
						// Email contacts give one row keyed 10003. A phone contact gives one row
						// for each non-empty token[j], j from 1 to 5; for example, a non-empty
						// token[3] becomes a row keyed NUMBER_KEYS[3] = 10007.
						for (int i = 0, length = list.items.size(); i < length; i++) {
							contact = (PIMContact) list.items.elementAt(i);							
							try {
								switch (type) {
									case LOOKUP_TYPE_EMAIL:
										if (contact.contact_email == true) {
											contacts.addElement(
													new ContactLookupItem(
															contact.origin, 
															contact.getSummary(), 
															10003, 
															contact.email));
										}
										break;
	
									case LOOKUP_TYPE_PHONE:
										if (contact.contact_phone == true) {
											String token[] = TextFormat.explode(contact.extra, ',', NUMBER_KEYS.length);
			
											for (int j = 1; j < NUMBER_KEYS.length; j++) {
					   							if (!"".equals(token[j])) {
					   								contacts.addElement(
					   										new ContactLookupItem(
					   												contact.origin, 
					   												contact.getSummary(), 
					   												NUMBER_KEYS[j], 
					   												token[j]));
					   							}
											}
										}
										break;
									
									case LOOKUP_TYPE_GROUP:
										// Group rows carry key -1, an empty token and the contact
										// subtype as the group.
										if (contact.subtype != 0) {
											contacts.addElement(
													new ContactLookupItem(
															contact.origin, 
															contact.getSummary(), 
															-1, 
															"",
															contact.subtype));
										}
										break;
								}
							} catch (Exception e) {
								
							}
						}
						contactAdapter.contacts = contacts;
						// getCount reflects filteredList while a search is active, so the header
						// then shows the search count.
						contactHeader.setText("Contacts (" + contactAdapter.getCount() + ")");
						contactAdapter.notifyDataSetChanged();
						break;
					}					
					case 1002 :	// search results
					{
						dismissDialog(progressDialog);						
											
						FastList result = (FastList) o1;
						
						// An empty result only shows a toast; the previous list and search mode
						// stay unchanged.
						if(result.size() > 0) {
							contactAdapter.filteredList.clear();
							
							String token[]; 
							
							for (int i = 0; i < result.size(); i++) {
								PIMContact contact = (PIMContact) result.elementAt(i);
								
								// Only the email and phone types are handled here. For a group
								// lookup, a non-empty result still switches to search mode, with
								// an empty list.
								switch (type) {									
									case LOOKUP_TYPE_EMAIL:				
										
										if (contact.contact_email == true) {
											// Search rows are new objects, so check marks set
											// while searching stay on these rows and do not reach
											// the full list.
											contactAdapter.filteredList.addElement(
													new ContactLookupItem(
															contact.origin, 
															contact.getSummary(), 
															10003, 
															contact.email));
										}
										break;
	
									case LOOKUP_TYPE_PHONE:
										
										if (contact.contact_phone == true) {
											try {
												token = TextFormat.explode(contact.extra, ',', NUMBER_KEYS.length);
			
												for (int j = 1; j < NUMBER_KEYS.length; j++) {
						   							if (!"".equals(token[j])) {
				   										contactAdapter.filteredList.addElement(
				   												new ContactLookupItem(
				   														contact.origin, 
				   														contact.getSummary(), 
				   														NUMBER_KEYS[j], 
				   														token[j]));
						   							}
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										break;
								}
							}
							
							contactHeader.setText("Contact '" + searchBox.getText().toString() + "' " + 
									"(" + contactAdapter.filteredList.size() + ")");
							isSearching = true;
							contactAdapter.notifyDataSetChanged();
						} else {
							Toast.makeText(this, "Contact '" + searchBox.getText().toString() + "' not found.", Toast.LENGTH_SHORT).show();
						}
						break;
					}
				}

				break;
			case 900000:
				switch (n1) {
					case 506:	// back key
						// The first back press leaves search mode, and a second one closes the
						// activity.
						if (isSearching) {
							isSearching = false;
							searchBox.setText("");
							contactHeader.setText("Contact (" + contactAdapter.getCount() + ")");
							contactAdapter.notifyDataSetChanged();
						} else 	{
							finish ();
						}
						break;
					case ID_SEARCH :
						String data = searchBox.getText().toString();							
						// An empty query starts no search and shows no dialog.
						if (data != null && !data.equals("")) {
							PIMLocator locator = (PIMLocator) 
									ApplicationContext.getAttribute("locator.pim");
							// The search runs over the list from the last 102/103 reply.
							locator.search(this, 0, list, data);
							progressDialog = new ProgressDialog(this);
							progressDialog.setMessage(getString(R.string.RID_PIM_LIST_CONTACT_SEARCHING));
							progressDialog.show();
						}
						break;
					case ID_CLEAR :
						isSearching = false;
						searchBox.setText("");
						contactHeader.setText("Contact (" + contactAdapter.getCount() + ")");
						contactAdapter.notifyDataSetChanged();
						break;
					case ID_USE_CONTACTS :
						ContactHolder contactHolder = new ContactHolder();
						
						// Only the rows of the list on screen are collected.
						for (int i = 0; i < contactAdapter.getCount(); i++) {
							ContactLookupItem item = contactAdapter.getItem(i);
							if (item.flag_selected) {
								contactHolder.addContact(new ContactHolderItem(item.name, item.token));
							}
						}
						
						// The attribute is set only when at least one row is selected, but the
						// activity finishes either way.
						if (contactHolder.data.size() > 0) {
							ApplicationContext.setAttribute("temp-contact", contactHolder);
						}
						finish();
						break;
					case ID_LIST_ITEM_CLICKED :
						ContactLookupItem item;
						if (selectionType == SELECTION_TYPE_MULTIPLE) {
							item = this.contactAdapter.getItem(n2);
							item.flag_selected = !item.flag_selected;
							
							// Invalidating the data set redraws the rows, so the checkbox shows
							// the new flag.
							this.contactAdapter.notifyDataSetInvalidated();
							
							// A row that was just checked means a selection exists. Unchecking it
							// needs a scan for any other checked row before Add stays enabled.
							boolean result = (item.flag_selected)? true : hasSelection();
							btnAdd.setEnabled(result);
						} else {
							// In single mode, the tapped row is returned by itself and the
							// activity closes.
							ContactHolder holder = new ContactHolder();
							item = contactAdapter.getItem(n2);
							holder.addContact(new ContactHolderItem(item.name, item.token));
							
							ApplicationContext.setAttribute("temp-contact", holder);
							finish();
						}						
						break;						
				}
				break;
			default:
				break;
		}

		// Every message returns 0.
		return 0;
	}

	@Override
	public void onDestroy() {
		// A 103 reply registered this activity on the list; it hears no more once it is gone.
		if (list != null) list.dispatchables.remove_dispatchable(this);
		super.onDestroy();
	}
}
