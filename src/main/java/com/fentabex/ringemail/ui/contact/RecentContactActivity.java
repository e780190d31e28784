/*
 * Shows recently used recipients from a RecipientLocator and lets the user pick one, or check
 * several and confirm. The result is returned as a ContactHolder under the application attribute
 * "temp-contact". onCreate asks the locator, taken from the "locator.recipient" attribute, for
 * email and phone recents, passing 900001, which invoke re-posts to the UI thread as 90005; there
 * the progress dialog is dismissed and the email list is rebuilt. Two buttons instead open
 * PhoneContactLookupActivity or ContactLookupActivity with the same type and selection mode, and
 * close this screen. Row taps, the add button and those buttons all go through invoke.
 */
package com.fentabex.ringemail.ui.contact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.data.DataList;
import com.fentabex.pushclient.locator.RecipientLocator;
import com.fentabex.pushclient.struct.RecipientInfo;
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

public class RecentContactActivity extends ReListActivity
{
	public final static int SELECTION_TYPE_SINGLE = 1;
    public final static int SELECTION_TYPE_MULTIPLE = 2;
    final public static String SELECTION_TYPE = "Selection type";
    
    public static final int[] NUMBER_KEYS = new int[]{0, 10005, 10006, 10007, 10008, 10009};

	private Bundle extra;
    private int type;
    private int selectionType;
    private BitmapTools originIcon;
    
    /**
     * Recipients wrapped as RecipientItem; this list is replaced wholesale on each email-recents
     * reply.
     */
    private FastList contacts;
    private FastList filteredList;
    private DataList list;
    private RecipientLocator locator;
    
    private Button browsePhone;
    private Button browseRingEmail;
    
    private Button btnAdd;
    
    private OrderAdapter contactAdapter;
    
    private ProgressDialog progressDialog;
    private boolean isSearching;
    
    // for contact access purposes 
    final public static String EXTRA_TYPE = "type";
	public final static int LOOKUP_TYPE_EMAIL = 0x01;
	public final static int LOOKUP_TYPE_PHONE = 0x02;
    public static final int RETURN_POSITIVE = 1;

	public final static String DATA_NAME = "name";
	public final static String DATA_DETAIL = "detail";
    
    private int selectedIndex;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // All setup happens only when isServiceUp() is true.
        if (isServiceUp())
        {
            setContentView(R.layout.recentcontact_view);
            handleAdsBanner(R.id.RootView);
            contacts = new FastList();
            contactAdapter = new OrderAdapter();
            originIcon = new BitmapTools(this,R.drawable.pim_tag);
            registerForContextMenu(getListView());
            setListAdapter(contactAdapter);
            
            browsePhone = (Button)findViewById(R.id.contact_browse_phonecontact);
            browseRingEmail = (Button)findViewById(R.id.contact_browse_ringemailcontact);
            
        	browsePhone.setOnClickListener(new View.OnClickListener()
        	{					
				@Override
				public void onClick(View v)
				{
					invoke(900000, ID_OPEN_PHONE_CONTACTS, 0, 0, null, null, null);					
				}
			});
        	browseRingEmail.setOnClickListener(new View.OnClickListener()
        	{					
				@Override
				public void onClick(View v)
				{
					invoke(900000, ID_OPEN_RINGEMAIL_CONTACTS, 0, 0, null, null, null);					
				}
			});
        	
        	
        	btnAdd = (Button)findViewById(R.id.btn_add);
			btnAdd.setOnClickListener(new View.OnClickListener()
			{					
				@Override
				public void onClick(View v)
				{
					// 1004 is ID_USE_CONTACTS, which collects the checked rows.
					invoke(900000, 1004, 0, 0, null, null, null);						
				}
			});	
            
            // When extras exist but lack "type", getInt yields 0, which is neither lookup type.
            // Passed on to PhoneContactLookupActivity, 0 takes the email query there because it is
            // not LOOKUP_TYPE_PHONE. Without any extras, the type is email and selection is
            // multiple.
            extra = getIntent().getExtras();
            if(extra!=null)
            {
            	type = extra.getInt(EXTRA_TYPE);
            	selectionType = extra.getInt(SELECTION_TYPE, SELECTION_TYPE_MULTIPLE);
            }
            else
            {
            	type = LOOKUP_TYPE_EMAIL;
            	selectionType = SELECTION_TYPE_MULTIPLE;
            }
            
            // The locator must already be stored under this attribute. Both requests go out before
            // the dialog is shown.
            locator = (RecipientLocator) ApplicationContext.getAttribute("locator.recipient");
            // Email recents are tagged with USER_RECIPIENT_LIST_LOADED (101) and phone recents
            // with 102022. Under 90005, only 101 has a handler, so a 102022 reply only dismisses
            // the dialog.
            locator.get_recent(this, 900001, USER_RECIPIENT_LIST_LOADED, LOOKUP_TYPE_EMAIL);
            locator.get_recent(this, 900001, 102022, LOOKUP_TYPE_PHONE);
            
            // The dialog is dismissed by the first 90005 message, whichever request it answers.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.UI_LOAD_PROGRESS_MSG));
            progressDialog.show();
        }
    }
    
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		invoke(900000, ID_LIST_ITEM_CLICKED, position, 0, null, null, null);
	}
    
    private static final int ID_OPEN_PHONE_CONTACTS = 1002;
    private static final int ID_OPEN_RINGEMAIL_CONTACTS = 1003;
    private static final int ID_USE_CONTACTS = 1004;
    private static final int ID_LIST_ITEM_CLICKED = 1005;
    
    @Override
    public int invoke(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3)
    {
        Tracer.d("RecentContactActivity.invoke(): msg=" + msg + " ,n1=" + n1 + " ,n2=" + n2 + " ,n3=" + n3 + " ,o1=" + o1 + " ,o2=" + o2 + " ,o3=" + o3);
        switch (msg)
        {
            // Action 5000132 forwards only these n1 ids to the UI thread; any other id is dropped.
            case 5000132:
                switch (n1)
                {
                    case 102:
                    case 103:
                    case 10200:
                    case 10201:
                    case 10202:
                        sendToUIThread(90005, n1, n2, n3, o1, o2, o3);
                        break;
                }
                break;
            case 90005:
            	// Every UI-thread message dismisses the progress dialog before its n1 is checked.
            	dismissDialog(progressDialog);
                switch (n1)
                {
                    case USER_RECIPIENT_LIST_LOADED:
                    	Tracer.d("USER_RECIPIENT_LIST_LOADED");
                        // The list is replaced, not appended, and new RecipientItem objects are
                        // made, so earlier checks are lost; a null payload leaves the list empty.
                        contacts = new FastList();
                        FastList fl = (FastList)o1;
                        if (fl != null)
                        {
                            for (Object cont:fl)
                            {
                                contacts.add(new RecipientItem((RecipientInfo)cont));
                            }
                        }
                        contactAdapter.notifyDataSetChanged();
                        break;
                }
                break;
            case 900000:
                switch (n1)
                {
                    case ID_OPEN_PHONE_CONTACTS:
                    	// The extras use the literal keys that the lookup screens read as
                    	// EXTRA_TYPE and SELECTION_TYPE. Because of finish(), pressing back on the
                    	// next screen does not return here.
                    	Intent i = new Intent(this,PhoneContactLookupActivity.class);
                        i.putExtra("type", type);
                        i.putExtra("Selection type", selectionType);
                        startActivity(i);
                        finish();
                        break;
                    case ID_OPEN_RINGEMAIL_CONTACTS:
                    	Intent j = new Intent(this,ContactLookupActivity.class);
                        j.putExtra("type", type);
                        j.putExtra("Selection type", selectionType);
                        startActivity(j);
                        finish();
                        break;
                    case ID_USE_CONTACTS: // add
						{
							// Checked rows contribute their name and email. With none checked,
							// nothing is stored, but the screen still closes.
							ContactHolder contactHolder = new ContactHolder();
							for (int i1 = 0; i1 < contactAdapter.getCount(); i1++)
							{							
								RecipientItem item = contactAdapter.getItem(i1);
								if (item.flag_selected == true)
								{
									contactHolder.addContact(new ContactHolderItem(item.info.name, item.info.email));
								}
							}
							
							if (contactHolder.data.size() > 0)
								ApplicationContext.setAttribute("temp-contact", contactHolder);
						}
					
						finish();						
						break;
					case ID_LIST_ITEM_CLICKED:
						if (selectionType == SELECTION_TYPE_MULTIPLE)
						{	
							// Toggles the tapped row's flag; notifyDataSetInvalidated rebinds the
							// rows so the checkbox reflects it.
							RecipientItem item = contactAdapter.getItem(n2);
							item.flag_selected = !item.flag_selected;
							contactAdapter.notifyDataSetInvalidated();
							
							// check if any checked to enable add button
							boolean enabled;
							// Checking a row enables add at once; unchecking one rescans every
							// row.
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
							// In single mode the tapped recipient is returned at once as a
							// one-item holder.
							ContactHolder contactHolder = new ContactHolder();
							RecipientItem item = contactAdapter.getItem(n2);
							contactHolder.addContact(new ContactHolderItem(item.info.name, item.info.email));
							ApplicationContext.setAttribute("temp-contact", contactHolder);
							
							finish();
						}
						break;
                }
                break;
            case 900001:
                // Action 900001, used when requesting recents, is re-posted to the UI thread as
                // 90005.
                sendToUIThread(90005, n1, n2, n3, o1, o2, o3);
                break;
        }
        return 0;
    }	
    
    /**
     * n1 tag for email recents; PHONE_REQ is the request code that onActivityResult handles.
     */
    private final static int USER_RECIPIENT_LIST_LOADED = 101;
    private final static int PHONE_REQ = 1001;
    
    public boolean hasSelection()
	{		
		// Reports whether any row the adapter counts is checked.
		int size = contactAdapter.getCount();
		for (int i = 0; i < size; i++)
		{							
			RecipientItem item = contactAdapter.getItem(i);
			if (item.flag_selected == true)
			{
				return true;
			}
		}
		return false;
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Tracer.d(requestCode + " : " + resultCode);
		switch(requestCode)
		{
			case PHONE_REQ:
				// On RESULT_OK, the chosen contacts are read from the returned intent and stored
				// even when there are none, then the screen closes. An exception while reading
				// them is caught, which leaves the screen open with nothing stored.
				if(resultCode == Activity.RESULT_OK)
				{
					try
					{
						Vector<PhoneContactLookupItem> selectedContacts = AndroidContactHandler.getContactMailItem(this,data);
						ContactHolder conts = new ContactHolder();
						
						for (int i = 0; i < selectedContacts.size(); i++)
						{							
							PhoneContactLookupItem item = selectedContacts.get(i);
							conts.addContact(new ContactHolderItem(item.name, item.data));									
						}
						
						ApplicationContext.setAttribute("temp-contact", conts);
						finish();
					}
					catch(Exception e)
					{
						
					}
				}
				break;	
		}
	}
    
    /**
     * Serves RecipientItem rows; getItem always reads contacts.
     */
    private class OrderAdapter extends BaseAdapter
    {
    	public OrderAdapter()
        {
        }
        
        public int getCount()
        {
            return (isSearching) ? filteredList.size() : contacts.size();
        }
    
        public RecipientItem getItem(int position)
        {
            return (RecipientItem) contacts.get(position);
        }
    
        public long getItemId(int position)
        {
            // Every row reports id 0; taps are resolved by position instead.
            return 0;
        }
    
        public View getView(int position, View convertView, ViewGroup parent)
        {
			View v = convertView;
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.recentcontact_row, null);
			}
			RecipientItem item = getItem(position);
			if (item != null)
			{
				// setup text views
				TextView detail = (TextView) v.findViewById(R.id.contact_text);
				// The row's single text view shows a string-resource template formatted with the
				// recipient's email.
				detail.setText(TextFormat.format(StringResource.RID_PIM_CONTACT_LIST_PHONE[4], item.info.email));
				
				// setup checkbox
				CheckBox selected = (CheckBox) v.findViewById(R.id.contact_checked);
				// The checkbox is hidden first, because a recycled row may still show the previous
				// row's checkbox.
				selected.setVisibility(View.GONE);
				// Rows without an email show no checkbox, although a tap in multiple mode still
				// toggles their flag.
				if ((selectionType == SELECTION_TYPE_MULTIPLE) && (( item.info.email != null) && (!item.info.email.equals(""))) )
				{											
					selected.setVisibility(View.VISIBLE);
					selected.setChecked(item.flag_selected);
				}
			}

			return v;
        }
    }
}
