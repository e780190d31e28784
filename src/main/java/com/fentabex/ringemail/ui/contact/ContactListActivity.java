/*
 * Lists the contacts held by the shared data service and lets the user search, view, edit, delete
 * or send one. onCreate and onResume ask DataService.load to report back through invoke.
 * Data-layer callbacks under header 5000132 are wrapped in a Message2 for mHandler, and 900001
 * events go through sendToUIThread, so both reach the 90005 branch, which fills the contacts or
 * filteredContacts vectors and refreshes the adapter. The isSearching flag decides which vector
 * the adapter shows and which row highlightedPosition refers to. A chosen row is handed to the
 * next activity through ApplicationContext temp attributes, and back either leaves search mode or
 * releases the service and finishes.
 */
package com.fentabex.ringemail.ui.contact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.data.DataItem;
import com.fentabex.pushclient.data.DataList;
import com.fentabex.pushclient.data.DataService;
import com.fentabex.pushclient.pim.PIMContact;
import com.fentabex.pushclient.pim.PIMLocator;
import com.fentabex.pushclient.sync.pim.PIMSyncHandler;
import com.fentabex.ringemail.ui.laac.BitmapTools;
import com.fentabex.ringemail.ui.laac.CustomExceptionHandler;
import com.fentabex.ringemail.ui.laac.DialogBuilder;
import com.fentabex.ringemail.ui.laac.Message2;
import com.fentabex.ringemail.ui.laac.ReListActivity;
import com.fentabex.ringemail.ui.laac.Tracer;
import com.fentabex.wl.R;
import com.syvino.mobile.util.FastList;

import java.util.Vector;

/**
 * Contact view activity class.
 *
 */
public class ContactListActivity extends ReListActivity implements View.OnClickListener {

	/**
	 * OrderAdapter class.
	 */
	private class OrderAdapter extends BaseAdapter 
	{
		int displayType;

		public OrderAdapter() {
		}

		/**
		 * Row count and row lookup both switch on isSearching, so notifyDataSetChanged must follow
		 * any change to that flag for the list to match.
		 */
		public int getCount() {
			if (isSearching)
				return filteredContacts.size();
			return contacts.size();
		}

		public PIMContact getItem( int position ) {
			if (isSearching)
				return filteredContacts.get(position);
			return contacts.get(position);
		}

		/**
		 * Every row reports id 0; callers work from the position instead, as onListItemClick and
		 * the context menu do.
		 */
		public long getItemId( int position ) {
			return 0;
		}

		public View getView( int position, View convertView, ViewGroup parent ) {
			View v = convertView;
			// A recycled row view is reused as is, so the branches below set both image and
			// visibility of each icon to clear what the previous contact left there.
			if( v == null ) {
				LayoutInflater vi = (LayoutInflater) getSystemService( 
						Context.LAYOUT_INFLATER_SERVICE );
				v = vi.inflate( R.layout.contact_row, null );
			}
			PIMContact con = getItem( position ); 
			if ( con != null) {
				TextView contact = (TextView) v.findViewById( R.id.contact_text );
				ImageView img = (ImageView) v.findViewById( R.id.contact_origin );
				ImageView phone = (ImageView) v.findViewById( R.id.contact_phone );
				ImageView email = (ImageView) v.findViewById( R.id.contact_email );
				// availabilityIcon image 0 marks an email and image 1 a phone number; a missing
				// one is set to GONE so it takes no space in the row.
				if (con.contact_email) {
					email.setImageBitmap(availabilityIcon.getImage(0));
					email.setVisibility(View.VISIBLE);
				} else {
					email.setVisibility(View.GONE);
				}
				if (con.contact_phone) {
					phone.setImageBitmap(availabilityIcon.getImage(1));
					phone.setVisibility(View.VISIBLE);
				} else {
					phone.setVisibility(View.GONE);
				}
				String summary = con.summary;
				if (summary != null) {
					// An empty summary falls back to the contact's email; a null summary skips the
					// fallback and is passed to setText as null.
					if (con.summary.equals("")) {
						summary = con.email;
					} else {
						summary = con.summary;
					}
				}
				contact.setText(summary);
				// origin is one-based here: origin 1 selects image 0 of originIcon, origin 2 image
				// 1.
				img.setImageBitmap(originIcon.getImage(con.origin-1));
			}
			return v;
		}
	}
	
	private OrderAdapter contactAdapter;

	private BitmapTools originIcon;
	private BitmapTools availabilityIcon;

	/**
	 * contacts mirrors the items of the last loaded list; filteredContacts holds the last
	 * non-empty search result and is shown only while isSearching is true.
	 */
	private Vector<PIMContact> contacts = new Vector<PIMContact>();
	private Vector<PIMContact> filteredContacts = new Vector<PIMContact>();

	private Button addContact;
	private ImageButton btnSearch;
	private ImageButton btnClear;
	private EditText searchBox;
	private TextView contactHeader;

	private boolean isSearching;

	private ProgressDialog progressDialog;

	/**
	 * Set each time a context menu opens and read by all four context actions, including the
	 * delete dialog's later callback; it indexes whichever vector the adapter showed when it was
	 * set.
	 */
	private int highlightedPosition;

	/**
	 * Set when a delete is confirmed and cleared by the next list result.
	 */
	private boolean deletePending;

	/**
	 * The list delivered by the last 102 or 103 result; the search button searches it, and the
	 * back exit unregisters from it.
	 */
	private DataList list;

	/**
	 * Context menu item ids added in onCreateContextMenu and matched in onContextItemSelected.
	 */
	private static final int CTX_VIEW = 100;
	private static final int CTX_EDIT = (CTX_VIEW + 1);
	private static final int CTX_DELETE = (CTX_VIEW + 2);
	private static final int CTX_SEND = (CTX_VIEW + 3);

	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		if (!isServiceUp())
			return;
		CustomExceptionHandler.putMessage("---- Entering Contact List Activity ----");
		setContentView(R.layout.contact_view);
		handleAdsBanner( R.id.RootView );
		contactHeader = (TextView) findViewById( R.id.contact_header );
		contactAdapter = new OrderAdapter();
		originIcon = new BitmapTools(this, R.drawable.pim);
		availabilityIcon = new BitmapTools(this, R.drawable.pimc);
		registerForContextMenu( getListView() );
		addContact = (Button) findViewById( R.id.contact_add );
		searchBox = (EditText) findViewById( R.id.contact_search_box );
		btnSearch = (ImageButton) findViewById( R.id.contact_btn_search );
		btnClear = (ImageButton) findViewById( R.id.contact_btn_clear );
		addContact.setOnClickListener( this );
		btnSearch.setOnClickListener( this );
		btnClear.setOnClickListener( this );
		isSearching = false;
		setListAdapter(contactAdapter);
		DataService data_service = (DataService) ApplicationContext.getAttribute("service.data");
		// This reference is given back in the back-key exit path of invoke.
		data_service.add_ref( 0 );
		// Results come back through invoke rather than as a return value; handling any 90005
		// result dismisses the progress dialog shown below.
		data_service.load( 0, this );

		progressDialog = new ProgressDialog( this );
		progressDialog.setMessage(this.getString(R.string.UI_LOAD_PROGRESS_MSG));
		progressDialog.show();
	}

	protected void onResume() { 
		DataService data_service = (DataService) 
			ApplicationContext.getAttribute("service.data");
		// Runs after onCreate and again on each return to the list, so edits and deletions made in
		// the editor or detail screens show up.
		data_service.load( 0, this );
		super.onResume();
	}

	public boolean onContextItemSelected( MenuItem mi ) {
		switch (mi.getItemId()) {
			case CTX_VIEW:
				DataItem item = new DataItem();
				DataService data_service = (DataService) ApplicationContext
					.getAttribute( "service.data" );
				// get fills the new DataItem for the highlighted summary; the item and the summary
				// are then stored as temp attributes for the next screen to read.
				data_service.get( 0, contactAdapter.getItem(highlightedPosition), item );
				if ( item != null ) {
					ApplicationContext.setAttribute( "temp.dataitem", item );
					ApplicationContext.setAttribute(
							"temp.datasummary", contactAdapter.getItem(highlightedPosition) );
					Intent i = new Intent(this, ContactDetailActivity.class);
					startActivity(i);
				}
				break;
			case CTX_EDIT:
				item = new DataItem();
				data_service = (DataService) ApplicationContext
					.getAttribute( "service.data" );
				data_service.get( 0, contactAdapter.getItem(highlightedPosition), item );
				if ( item != null ) {
					ApplicationContext.setAttribute( "temp.dataitem", item );
					ApplicationContext.setAttribute(
							"temp.datasummary", contactAdapter.getItem(highlightedPosition) );
					Intent i = new Intent(this, ContactEditorActivity.class);
					// With "edit", ContactEditorActivity reads the two temp attributes instead of
					// starting a new contact.
					i.putExtra( "action", "edit" );
					startActivity(i);
				}
				break;
			case CTX_DELETE:
				DialogInterface.OnClickListener dcl = 
					new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which ) {
							switch( which ) {
								case DialogInterface.BUTTON_POSITIVE:
									DataService data_service = (DataService) ApplicationContext
										.getAttribute( "service.data" );
									// The row is looked up only when Yes is pressed, using
									// highlightedPosition and the search mode current at that
									// moment. deletePending tells the next 102 or 103 result to
									// also drop that row from filteredContacts.
									data_service.delete( 0, contactAdapter.getItem(highlightedPosition) );
									deletePending = true;
									data_service.load( 0, ContactListActivity.this );
									
									PIMSyncHandler pim_sync = (PIMSyncHandler) 
										ApplicationContext.getAttribute( "handler.sync.pim" );
									// The push is requested right after the delete; the back-key
									// exit requests another.
									pim_sync.synchronize_to_server( 0 );
									break;
								default:
									break;
							}
						}
					};

				DialogBuilder.createConfirmDialog( ContactListActivity.this,
						R.drawable.ic_dialog_info,
						getString( R.string.DIALOG_CONFIRM ),
						getString( R.string.RID_PIM_CONTACT_DELETE_SELECTED ),
						getString( R.string.DIALOG_YES ),
						getString( R.string.DIALOG_NO ),
						dcl ).show();
				break;

			case CTX_SEND:
				// send contact via the composer
				PIMContact contact = contactAdapter.getItem(highlightedPosition);
				if ( contact != null ) {
					// The composer intent carries only the action extra; the contact itself is
					// passed through this temp attribute.
					ApplicationContext.setAttribute( "temp.datacontact", contact );
					Intent input = new Intent("com.fentabex.wl.WL_COMPOSER_COMPOSE");
					input.putExtra( "action", "sendContact");
					startActivity(input);
				}
				break;

			default:
				break;
		}
		return super.onContextItemSelected (mi);
	}

	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
		super.onCreateContextMenu( menu, v, menuInfo );
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The pressed row's position is kept for the item handler and for the delete callback that
		// runs after the dialog.
		highlightedPosition = info.position;
		menu.add( 0, CTX_VIEW, 0, getString( R.string.RID_COMMON_VIEW ) );
		menu.add( 0, CTX_EDIT, 0, getString( R.string.RID_COMMON_EDIT ) );
		menu.add( 0, CTX_DELETE, 0, getString( R.string.RID_COMMON_DELETE ) );
		menu.add( 0, CTX_SEND, 0, 
				getString( R.string.RID_PIM_CONTACT_LIST_MENU_MANAGE_SEND ));
	}

	protected void onListItemClick( ListView l, View v, int position, long id ) {
		super.onListItemClick( l, v, position, id );
		DataService data_service = (DataService) 
			ApplicationContext.getAttribute( "service.data" );
		DataItem item = new DataItem();

		data_service.get( 0, contactAdapter.getItem(position), item );
		if ( item != null ) {
			ApplicationContext.setAttribute( "temp.dataitem", item );
			ApplicationContext.setAttribute(
					"temp.datasummary", contactAdapter.getItem(position) );
			Intent i = new Intent(this, ContactDetailActivity.class);
			startActivity(i);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == addContact) {
			// No extras are added, so the editor sees a null action and edits a new contact with
			// no prefilled number.
			Intent i = new Intent(this, ContactEditorActivity.class);
			startActivity(i);
		}
		if (v == btnSearch) {
			PIMLocator pim_locator = (PIMLocator) 
				ApplicationContext.getAttribute( "locator.pim" );
			// The raw box text is searched against the last loaded list; the 90005 branch treats
			// code 1002 as the search result and dismisses this dialog.
			pim_locator.search( this, 0, list, searchBox.getText().toString() );
			progressDialog = new ProgressDialog( this );
			progressDialog.setMessage("Searching contact..");
			progressDialog.show();
		}
		if (v == btnClear) {
			// isSearching is cleared before getCount is read, so the header shows the full
			// contacts count rather than the filtered one.
			isSearching = false;
			searchBox.setText("");
			contactHeader.setText("Contact ("+contactAdapter.getCount()+")");
			contactAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Override onKeyDown() method and intercept save/cancel event.
	 * 
	 * @param keyCode  key code
	 * @param event    key event
	 * @return         true if key event has been consumed
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		boolean handled = false;

		// Back goes to invoke's cancel case, which may keep the activity open; for back the method
		// returns false and never calls the superclass.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			invoke( 900000, 
					506, 0, 0, null, null, null );
		}
		else 
			handled = super.onKeyDown( keyCode, event );

		return handled;
	}
	/**
	 * Callback function. Called from non-UI threads as well as on the UI
	 * thread; callback results are forwarded to the UI thread through the
	 * handler and processed there.
	 */
	public int invoke( int hdr, int n1, int n2, int n3, 
			Object o1, Object o2, Object o3 )
	{
		Tracer.d( "ContactListActivity.invoke(): msg="+hdr +" ,n1="+n1+" ,n2="+n2+" ,n3="+n3+" ,o1="+o1+" ,o2="+o2+" ,o3="+o3 );

		switch( hdr ) {
			// results handled on the UI thread
			case 90005:
				// Every result delivered here dismisses the current progress dialog first,
				// whichever code it carries.
				this.dismissDialog(progressDialog);
				switch( n1 ) {
					case 102:
					case 103: {
						Object listObj = (DataList) o1;
						list = (DataList) listObj;

						// Only 103 registers this activity as a dispatchable of the list; the back
						// exit removes that registration.
						if (103 == n1)
							list.dispatchables.add_dispatchable(this);

						FastList items = list.items;
						// The vector is rebuilt in list order on each result; the header uses
						// getCount, which gives the filtered size while a search is shown.
						contacts.clear();
						for (int i=0; i<items.size(); i++) {
							PIMContact con = (PIMContact) items.elementAt(i);
							contacts.add(con);
						}
						contactHeader.setText("Contact ("+contactAdapter.getCount()+")");

						//remove selected item from filter item list in case of deleted
						if (deletePending && isSearching && highlightedPosition < contactAdapter.getCount()) 
							filteredContacts.removeElementAt(highlightedPosition);
						deletePending = false;

						contactAdapter.notifyDataSetChanged();
						if(isSearching) {
						}
					}
					break;

					// the data layer added, changed or deleted a contact: reload the list
					case 10200:
					// Each of these codes starts a new load through this same callback instead of
					// patching the vectors in place.
					case 10201:
					case 10202:
						((DataService) ApplicationContext.getAttribute("service.data")).load(0, this);
						break;

					// search result
					case 1002: {
						FastList list = (FastList) o1;
						// Only a non-empty result replaces filteredContacts and enters search
						// mode; an empty one shows a toast and leaves the previous rows and mode
						// on screen.
						if (list.size()>0) {
							filteredContacts.clear();
							for (int i=0; i<list.size(); i++) {
								PIMContact con = (PIMContact) list.elementAt(i);
								filteredContacts.add(con);
							}
							contactHeader.setText("Contact '"+searchBox.getText().toString()+"' ("+filteredContacts.size()+")");

							isSearching = true;
							contactAdapter.notifyDataSetChanged();
						} else {	
							Toast.makeText(this, 
									"Contact '"+searchBox.getText().toString()+"' not found.",
									Toast.LENGTH_SHORT).show();
						}
					}
					break;

					default:
						break;
				}
				break;

			// UI event
			case 900000: 
				switch(n1) {
					// cancel
					case 506:
						// Back works in two steps: while a search is shown it only returns to the
						// full list; pressed again, it unregisters from the list, requests a push,
						// releases the service reference taken in onCreate and finishes.
						if (isSearching) {
							isSearching = false;
							contactHeader.setText("Contact ("+contactAdapter.getCount()+")");
							contactAdapter.notifyDataSetChanged();
						} else {
							if ( list != null ) {
								list.dispatchables.remove_dispatchable( this );
							}
							Tracer.d("synchronize_to_server...");
							PIMSyncHandler h = (PIMSyncHandler) ApplicationContext.getAttribute( "handler.sync.pim" );
							h.synchronize_to_server( 0 );
							((DataService)ApplicationContext.getAttribute("service.data")).release(0);
							finish();
						}
						break;
					default:
						break;
				}
				break;

			case 900001:
				// Events under 900001 are re-sent with header 90005 through sendToUIThread and
				// reach the result branch above with the same codes and objects.
				sendToUIThread( 90005, n1, n2, n3, o1, o2, o3 );
				break;

			// callback from the data layer
			case 5000132:
				switch( n1 ) {
					// Code 101 gets 1 back at once and nothing is posted; every other path through
					// invoke returns 0.
					case 101:
						return 1;
					case 102:
					case 103:
					case 10200:
					case 10201:
					case 10202:
						// List and change codes are wrapped in a Message2 under header 90005, with
						// what set to 1, and posted to mHandler, so the vectors and views change
						// only when that message is handled.
						Message aMsg = new Message();
						aMsg.obj = new Message2 ( this, 90005, n1, n2, n3, o1, o2, o3 );
						aMsg.what  = 1;
						mHandler.sendMessage(aMsg);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		return 0;
	}

}
