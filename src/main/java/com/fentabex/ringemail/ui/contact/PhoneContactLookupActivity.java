/*
 * Lets the user pick phone numbers or email addresses from the device's contacts provider. In
 * single mode one tap returns an entry and closes the screen; in multiple mode rows are checked
 * and then confirmed with an add button. getContactWithPhone matches display names, joins them to
 * phone or email rows by contact id, and returns items sorted by name. The adapter shows either
 * that full list or a search result, depending on isSearching. Row clicks, the search, clear and
 * add buttons and the back key are all routed through invoke, which changes the adapter's lists
 * and the header text. The chosen entries leave the screen as a ContactHolder stored under the
 * application attribute "temp-contact".
 */
package com.fentabex.ringemail.ui.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.ringemail.ui.email.ContactHolder;
import com.fentabex.ringemail.ui.email.ContactHolderItem;
import com.fentabex.ringemail.ui.laac.ReListActivity;
import com.fentabex.ringemail.ui.laac.Tracer;
import com.fentabex.wl.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class PhoneContactLookupActivity extends ReListActivity
{	
	/**
	 * Intent extra keys; RecentContactActivity passes the same literal strings when it opens this
	 * screen.
	 */
	final public static String SELECTION_TYPE = "Selection type";
	final public static String EXTRA_TYPE = "type";
	public final static int SELECTION_TYPE_SINGLE = 1;
    public final static int SELECTION_TYPE_MULTIPLE = 2;
    /**
     * The lookup types are distinct bits, but getContactWithPhone compares type with == against
     * LOOKUP_TYPE_PHONE. Only exactly 0x02 gives phone numbers; for example 0x03 or
     * LOOKUP_TYPE_GROUP falls through to the email query.
     */
    public final static int LOOKUP_TYPE_EMAIL = 0x01;
    public final static int LOOKUP_TYPE_PHONE = 0x02;
	public final static int LOOKUP_TYPE_GROUP = 0x04;
	public final static int LOOKUP_TYPE_SINGLE = 0x08;
    
    /**
     * These are hand-built paths into the platform contacts provider. Contacts rows give _id and
     * display_name; data/phones and data/emails rows name their owner in contact_id and hold the
     * number or address in data1.
     */
    public final static String AUTHORITY = "com.android.contacts";
	public final static Uri AUTHORITY_URI = Uri.parse("content://"
			+ AUTHORITY);
	public final static Uri DATA_CONTENT_URI = Uri.withAppendedPath(
			AUTHORITY_URI, "data");
    public final static Uri CONTACT_URI = Uri.withAppendedPath(AUTHORITY_URI,
			"contacts");
	public final static Uri PHONE_URI = Uri.withAppendedPath(DATA_CONTENT_URI,
			"phones");
	public final static Uri EMAIL_URI = Uri.withAppendedPath(DATA_CONTENT_URI,
			"emails");
	public final static String EMAIL_COLUMN_ID = "contact_id";
	public final static String EMAIL_COLUMN_DATA = "data1";
	public final static String PHONE_COLUMN_ID = "contact_id";
	public final static String PHONE_COLUMN_DATA = "data1";
	public final static String CONTACT_COLUMN_ID = "_id";
	public final static String CONTACT_COLUMN_NAME = "display_name";

	public final static String DATA_NAME = "name";
	public final static String DATA_DETAIL = "detail";
	
	private EditText searchBox;
    private TextView contactHeader;
    private ImageButton btnSearch;
    private ImageButton btnClear;
    private int type;
    private int selectionType;
    /**
     * When true, the adapter serves filteredList instead of the full list, and the back key leaves
     * search mode instead of closing the screen.
     */
    private boolean isSearching;
    
    private LinearLayout layoutBtnAdd;
    private Button btnAdd;
    
    private OrderAdapter contactAdapter;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// All setup happens only when isServiceUp() is true; otherwise the layout and fields stay
		// unset.
		if (isServiceUp())
		{
			setContentView(R.layout.phone_contactlookup_view);
			handleAdsBanner(R.id.RootView);
			// Missing extras, or a bundle without these keys, default to phone lookup with
			// multiple selection.
			Bundle extra = getIntent().getExtras();
			if(extra!=null)
			{
				type = extra.getInt(EXTRA_TYPE,LOOKUP_TYPE_PHONE);
				selectionType = extra.getInt(SELECTION_TYPE, SELECTION_TYPE_MULTIPLE);
			}
			else
			{
				type = LOOKUP_TYPE_PHONE;
				selectionType = SELECTION_TYPE_MULTIPLE;
			}
			contactAdapter = new OrderAdapter();
	        // The full list is loaded with an empty search, so the LIKE pattern is just two
	        // wildcards and any contact with a non-null name qualifies.
	        contactAdapter.contacts = getContactWithPhone(this,"");
			setListAdapter(contactAdapter);
			
			// the add button is only shown in batch selection mode
			layoutBtnAdd = (LinearLayout)findViewById(R.id.layout_btn_add);
			btnAdd = (Button)findViewById(R.id.btn_add);
			if (selectionType == SELECTION_TYPE_MULTIPLE)
			{
				layoutBtnAdd.setVisibility(View.VISIBLE);
				btnAdd.setOnClickListener(new View.OnClickListener()
				{					
					@Override
					public void onClick(View v)
					{
						// Collects the checked rows of whichever list is showing, then closes the
						// screen.
						invoke(900000, ID_USE_CONTACTS, 0, 0, null, null, null);						
					}
				});	
			}
			
			searchBox = (EditText)findViewById(R.id.contact_search_box);
		    contactHeader = (TextView)findViewById(R.id.contact_header);
		    btnSearch = (ImageButton)findViewById(R.id.contact_btn_search);
	    	btnClear = (ImageButton)findViewById(R.id.contact_btn_clear);
	    	
	    	btnSearch.setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v)
				{
					invoke(900000, ID_SEARCH, 0, 0, null, null, null);
				}
			});
	    	
	    	btnClear.setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v)
				{
					invoke(900000, ID_CLEAR, 0, 0, null, null, null);
				}
			});
			
			// The count comes from getCount, which here is the full list because isSearching
			// starts false.
			contactHeader.setText("Phone Contact (" + contactAdapter.getCount() + ")");
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        boolean result = false;
        // Back is handled as sub-id 506 in invoke, which either leaves search mode or finishes;
        // the key is then reported as not consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            invoke(900000, 506, 0, 0, null, null, null);
        }
        else
        {
            result = super.onKeyDown(keyCode, msg);
        }
        return result;
    }
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// Passes the row position as n2; it indexes whichever list the adapter currently serves.
		invoke(900000, ID_LIST_ITEM_CLICKED, position, 0, null, null, null);
	}
	
	/**
	 * Sub-ids carried in n1 with action 900000; the literal 506 is used for the back key.
	 */
	private final static int ID_SEARCH = 1001;
	private final static int ID_CLEAR = 1002;
	private final static int ID_USE_CONTACTS = 1003;
	private final static int ID_LIST_ITEM_CLICKED = 1004;
	
	@Override
	public int invoke(int action, int n1, int n2, int n3, Object o1, Object o2, Object o3)
	{
		Tracer.d("PhoneContactLookupActivity.invoke(): msg=" + action + " ,n1=" + n1 + " ,n2=" + n2 + " ,n3=" + n3 + " ,o1=" + o1 + " ,o2=" + o2 + " ,o3=" + o3);
		switch (action)
		{
			case 900000:
				switch(n1)
				{
					// In search mode, back empties the box and filteredList and shows the full
					// list again without closing.
					case 506:				
						if (isSearching) 
						{
							isSearching = false;
							searchBox.setText("");
							contactAdapter.filteredList.clear();
					        contactHeader.setText("Phone Contact (" + contactAdapter.getCount() + ")");
					        contactAdapter.notifyDataSetChanged();
						}
						else
						{
							finish();
						}
						break;
					case ID_SEARCH:				
						{
							String searchKey = searchBox.getText().toString();
							// An empty key changes nothing, so any previous search result and
							// isSearching stay as they were.
							if (searchKey != null && !searchKey.equals(""))
							{
								isSearching = true;
								// Each search queries the provider again and builds new items.
								// Checks made here do not carry over to the full list, and checks
								// made on the full list do not show here.
								contactAdapter.filteredList = getContactWithPhone(this,searchKey);
						        contactHeader.setText("Phone Contact '" + searchKey + "' (" + contactAdapter.getCount() + ")");
						        contactAdapter.notifyDataSetChanged();
							}
						}
						break;
					// Same reset as back in search mode, but it runs even when no search is
					// active.
					case ID_CLEAR:
						isSearching = false;
						searchBox.setText("");
						contactAdapter.filteredList.clear();
				        contactHeader.setText("Phone Contact (" + contactAdapter.getCount() + ")");
				        contactAdapter.notifyDataSetChanged();
						break;
					case ID_USE_CONTACTS: // add
						{
							ContactHolder contactHolder = new ContactHolder();
	
							// Only the list currently served is scanned, so while searching only
							// checked rows of the search result are collected.
							for (int i = 0; i < contactAdapter.getCount(); i++)
							{							
								PhoneContactLookupItem item = contactAdapter.getItem(i);
								if (item.flag_selected == true)
								{
									contactHolder.addContact(new ContactHolderItem(item.name, item.data));
								}
							}
							
							// Nothing is stored when no row is checked, yet the screen still
							// closes below.
							if (contactHolder.data.size() > 0)
								ApplicationContext.setAttribute("temp-contact", contactHolder);
						}
					
						finish();						
						break;
					case ID_LIST_ITEM_CLICKED:
						if (selectionType == SELECTION_TYPE_MULTIPLE)
						{	
							PhoneContactLookupItem item = contactAdapter.getItem(n2);
							// The flag lives on the item object, so it survives row recycling in
							// getView. notifyDataSetInvalidated makes the list rebind its rows to
							// show the new checkbox state.
							item.flag_selected = !item.flag_selected;
							contactAdapter.notifyDataSetInvalidated();
							
							// check if any checked to enable add button
							boolean enabled;
							// Checking a row always enables add. Unchecking one needs a full scan,
							// because other rows may still be checked.
							if (item.flag_selected == true)
							{
								enabled = true;
							}
							else
							{
								enabled = hasSelection();
							}
							btnAdd.setEnabled(enabled);
						}
						else
						{
							// In single mode the tapped entry is returned at once as a one-item
							// holder.
							ContactHolder contactHolder = new ContactHolder();
							PhoneContactLookupItem item = contactAdapter.getItem(n2);
							contactHolder.addContact(new ContactHolderItem(item.name, item.data));
							ApplicationContext.setAttribute("temp-contact", contactHolder);
							
							finish();
						}
						break;
				}
				break;
				
			case 900001:
				// Action 900001 is re-posted to the UI thread as 90005 with the same arguments.
				sendToUIThread(90005, n1, n2, n3, o1, o2, o3);
				break;			
		}
		return 0;
	}
	
	/**
	 * Reads the ids and names of contacts whose display_name contains search, then walks every
	 * phone or email row and keeps those whose contact_id was found. A contact with two numbers
	 * therefore yields two items, and one with none yields nothing. For example, search "an"
	 * matching contacts 7 and 9, with phone rows owned by 7, 7 and 12, gives two items, both for
	 * contact 7. The result is sorted by name ignoring case; Collections.sort is stable, so equal
	 * names keep provider order.
	 */
	public Vector<PhoneContactLookupItem> getContactWithPhone(Context ctx, String search)
	{
		Vector<PhoneContactLookupItem> items = new Vector<PhoneContactLookupItem>();
		
		// build comparator for sorting purposes
		Comparator<PhoneContactLookupItem> comparator = new Comparator<PhoneContactLookupItem>()
		{
			@Override
			public int compare(PhoneContactLookupItem object1, PhoneContactLookupItem object2)
			{
				int compareResult = 0;
				String name1 = object1.name;
				String name2 = object2.name;
				
				compareResult = name1.compareToIgnoreCase(name2);
				
				return compareResult;
			}				
		};
		
		ContentResolver cr = ctx.getContentResolver();
		// The search text is a bound argument wrapped in % wildcards, so it matches anywhere in
		// the name; a % or _ typed by the user also acts as a wildcard.
		Cursor cur = cr.query(CONTACT_URI, new String[] {CONTACT_COLUMN_ID, CONTACT_COLUMN_NAME }, CONTACT_COLUMN_NAME + " LIKE ?", new String[] { "%" + search + "%" }, null);
		Map<String, String> contacts = new HashMap<String, String>();
		Tracer.d("Contacts count : " + cur.getCount());
		// When no contact matches, no data rows are read and an empty list is returned.
		if (cur.getCount() > 0)
		{
			Vector<String> ids = new Vector<String>();
			while (cur.moveToNext())
			{
				String id = cur.getString(0);
				String name = cur.getString(1);
				ids.add(id);
				contacts.put(id, name);
			}
			cur.close();
			// Any type other than exactly LOOKUP_TYPE_PHONE takes the email branch.
			if (type == LOOKUP_TYPE_PHONE)
			{
				// Every phone row is read; the filtering by matched contact happens against the
				// map, not in the query.
				Cursor pCur = cr.query(PHONE_URI, new String[] { PHONE_COLUMN_ID, PHONE_COLUMN_DATA }, null, null, null);
				Tracer.d("Contacts with phone number: " + pCur.getCount());
				while (pCur.moveToNext())
				{
					String name = contacts.get(pCur.getString(0));
					// Rows whose owner did not match the name search are skipped.
					if (name != null)
					{						
						items.add(new PhoneContactLookupItem(name, pCur.getString(1)));
					}
				}
				pCur.close();				}
			else
			{
				Cursor emailCur = cr.query(EMAIL_URI, new String[] { EMAIL_COLUMN_ID, EMAIL_COLUMN_DATA }, null, null, null);
				while (emailCur.moveToNext())
				{	
					String name = contacts.get(emailCur.getString(0));
					if (name != null)
					{
						String data1 = emailCur.getString(1);
			            items.add(new PhoneContactLookupItem(name, data1));
					}
				}
				emailCur.close();
			}
		}
		
		
		// sort the contact based on name
		Collections.sort(items, comparator);		
		
		return items;
	}
	
	/**
	 * Serves contacts when isSearching is false and filteredList when it is true; positions passed
	 * to getItem refer to the list currently served.
	 */
	private class OrderAdapter extends BaseAdapter
	{
		Vector<PhoneContactLookupItem> contacts = new Vector<PhoneContactLookupItem>();
		Vector<PhoneContactLookupItem> filteredList = new Vector<PhoneContactLookupItem>();
		
		public OrderAdapter()
		{
		}
		
		public int getCount()
		{
			return (isSearching) ? filteredList.size() : contacts.size();
		}
	
		public PhoneContactLookupItem getItem(int position)
		{
			return (isSearching) ? filteredList.get(position) : contacts.get(position);
		}
	
		public long getItemId(int position)
		{
			// The id is the position within the list currently served.
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.phone_contactlookup_row, null);
			}
			PhoneContactLookupItem item = getItem(position);
			if (item != null)
			{
				// setup text views
				TextView name = (TextView) v.findViewById(R.id.contact_name);
				TextView detail = (TextView) v.findViewById(R.id.contact_detail);
				
				CheckBox selected = (CheckBox) v.findViewById(R.id.contact_checked);
				// Rows are recycled, so the checkbox is hidden first and reshown only when this
				// row qualifies; otherwise a reused row could keep the previous row's checkbox.
				selected.setVisibility(View.GONE);
				name.setText(item.name);
				detail.setText(item.data);
				
				// setup checkbox
				if ((selectionType == SELECTION_TYPE_MULTIPLE) && (( item.data != null) && (!item.data.equals(""))) )
				{											
					selected.setVisibility(View.VISIBLE);
					selected.setChecked(item.flag_selected);
				}
			}
			return v;
		}
	}
	
	// for checking if any listed contact is selected
	public boolean hasSelection()
	{		
		// Scans only the list currently served, matching what the add button collects.
		int size = contactAdapter.getCount();
		for (int i = 0; i < size; i++)
		{							
			PhoneContactLookupItem item = contactAdapter.getItem(i);
			if (item.flag_selected == true)
			{
				return true;
			}
		}
		return false;
	}
}
