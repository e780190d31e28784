/*
 * Edits one contact's fields in a form and saves them through the shared data service. onCreate
 * reads the intent's "action" extra. For "edit" it takes the DataItem and PIMContact summary that
 * the contact list left in ApplicationContext; otherwise it starts from new empty objects. It then
 * copies keyed values from the item into twenty text fields. Menu clicks and the back key both go
 * through invoke under header 900000: n1 505 writes the fields back, adds or updates the item,
 * flags outbound sync and requests a push, while n1 506 asks for confirmation before closing.
 */
package com.fentabex.ringemail.ui.contact;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.data.DataItem;
import com.fentabex.pushclient.data.DataService;
import com.fentabex.pushclient.pim.PIMContact;
import com.fentabex.pushclient.pim.PIMLocator;
import com.fentabex.pushclient.sync.pim.PIMSyncHandler;
import com.fentabex.ringemail.ui.laac.DialogBuilder;
import com.fentabex.ringemail.ui.laac.MenuHandler;
import com.fentabex.ringemail.ui.laac.ReActivity;
import com.fentabex.ringemail.ui.laac.Tracer;
import com.fentabex.wl.R;

public class ContactEditorActivity extends ReActivity
{
	/**
	 * The record being edited; onCreate fills the form from it, and the save branch writes the
	 * form back into this same instance before handing it to the data service.
	 */
	private DataItem	item;

	private EditText	contFirst;
	private EditText	contLast;
	private EditText	contCompany;
	private EditText	contJob;
	private EditText	contEmail;
	private EditText	contMobile;
	private EditText	contHome;
	private EditText	contOffice;
	private EditText	contOffice2;
	private EditText	contFax;
	private EditText	contStreet;
	private EditText	contCity;
	private EditText	contState;
	private EditText	contPostal;
	private EditText	contCountry;
	private EditText	contBirthday;
	private EditText	contAnniversary;
	private EditText	contHomepage;
	private EditText	contIm;
	private EditText	contNotes;

	/**
	 * Contact summary whose unique_id decides, on save, between data_service.add (null) and
	 * data_service.update (set).
	 */
	private PIMContact	summary;
	private boolean	standalone;

	// action from intent
	// "add"  - adding a new contact
	// "edit" - editing an existing contact
	String		action;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// When the service is not up, the activity sets no layout and loads no data.
		if( !isServiceUp() )
			return; 

		// initialize layout
		setContentView( R.layout.contact_edit );

		// Starting from the contact list's add button passes no extras, so action stays null; that
		// case, like "add", takes the else branch below and edits a new empty contact.
		Bundle extras = getIntent().getExtras();
		if( extras != null )
			action = extras.getString( "action" );

		// ContactListActivity sets these two attributes just before starting this activity with
		// action "edit", so they hold the row chosen there.
		if( "edit".equals( action ) ) {
			// retrieve summary from previous activity
			summary = (PIMContact) ApplicationContext
				.getAttribute( "temp.datasummary" );

			// retrieve dataitem from previous activity
			item = (DataItem) ApplicationContext
				.getAttribute( "temp.dataitem" );

			standalone = true;
		} 
		else {
			summary = new PIMContact();
			item = new DataItem();
			standalone = true;
		}

		standalone = false;

		// These ids belong to the contact_edit layout, so the lookups must come after
		// setContentView.
		contFirst = (EditText) findViewById( R.id.contact_edit_first );
		contLast = (EditText) findViewById( R.id.contact_edit_last );
		contCompany = (EditText) findViewById( R.id.contact_edit_company );
		contJob = (EditText) findViewById( R.id.contact_edit_job );
		contEmail = (EditText) findViewById( R.id.contact_edit_email );
		contMobile = (EditText) findViewById( R.id.contact_edit_mobile );
		contHome = (EditText) findViewById( R.id.contact_edit_home );
		contOffice = (EditText) findViewById( R.id.contact_edit_office );
		contOffice2 = (EditText) findViewById( R.id.contact_edit_office2 );
		contFax = (EditText) findViewById( R.id.contact_edit_fax );
		contStreet = (EditText) findViewById( R.id.contact_edit_street );
		contCity = (EditText) findViewById( R.id.contact_edit_city );
		contState = (EditText) findViewById( R.id.contact_edit_state );
		contPostal = (EditText) findViewById( R.id.contact_edit_postal );
		contCountry = (EditText) findViewById( R.id.contact_edit_country );
		contBirthday = (EditText) findViewById( R.id.contact_edit_birthday );
		contAnniversary = (EditText) findViewById( R.id.contact_edit_anniversary );
		contHomepage = (EditText) findViewById( R.id.contact_edit_homepage );
		contIm = (EditText) findViewById( R.id.contact_edit_im );
		contNotes = (EditText) findViewById( R.id.contact_edit_notes );

		// populate field values
		contFirst.setText( item.get( 10000, "" ) );
		// Each field is paired with one numeric key, and the save branch in invoke writes back
		// with the same key for each field; a key changed here must change there too, or the value
		// would load from one entry and save to another.
		contLast.setText( item.get( 10001, "" ) );
		contCompany.setText( item.get( 10002, "" ) );
		contJob.setText( item.get( 10004, "" ) );
		contEmail.setText( item.get( 10003, "" ) );
		contMobile.setText( item.get( 10005, "" ) );
		contHome.setText( item.get( 10006, "" ) );
		contOffice.setText( item.get( 10007, "" ) );
		contOffice2.setText( item.get( 10008, "" ) );
		contFax.setText( item.get( 10009, "" ) );
		contStreet.setText( item.get( 10010, "" ) );
		contCity.setText( item.get( 10011, "" ) );
		contState.setText( item.get( 10012, "" ) );
		contPostal.setText( item.get( 10013, "" ) );
		contCountry.setText( item.get( 10014, "" ) );
		contBirthday.setText( item.get( 10018, "" ) );
		contAnniversary.setText( item.get( 10019, "" ) );
		contHomepage.setText( item.get( 10015, "" ) );
		contIm.setText( item.get( 10016, "" ) );
		contNotes.setText( item.get( 10017, "" ) );

		// Only an explicit "add" action reads the "number" extra, and since action itself came
		// from the extras they are non-null here; a supplied number replaces whatever the new item
		// put in the mobile field.
		if( "add".equals( action ) ) {
			// prefill the mobile number passed by the caller
			String number = this.getIntent().getExtras().getString( "number" );
			if( number != null )
				contMobile.setText( number );
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// MenuHandler builds the options; their ids reach invoke as n1.
		MenuHandler.createMenu_contactEdit( menu );
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Every menu selection becomes a UI event in invoke; ids other than 505 and 506 match no
		// case there and do nothing.
		invoke( 900000, item.getItemId(), 0, 0, null, null, null );
		return super.onOptionsItemSelected( item );
	}



	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		boolean handled = false;

		// Back is never passed to the superclass, so it cannot close the editor directly; it opens
		// the same confirmation as the cancel menu item, and the method returns false.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			// back key acts as cancel
			invoke( 900000, 
					506, 0, 0, null, null, null );
		}
		else 
			handled = super.onKeyDown( keyCode, event );

		return handled;
	}

	/**
	 * Dispatches editor events by header and code; only header 900000 is handled, and every path
	 * returns 0.
	 */
	@Override
	public int invoke( int hdr, int n1, int n2, int n3, 
			Object o1, Object o2, Object o3 )
	{
		String message;

		switch( hdr ) {
			// UI event
			case 900000:

				switch( n1 ) {

					// menu click save
					case 505: 

						// At least one of first or last name must be non-empty; text is compared
						// without trimming, so a single space passes. Example: first "" and last
						// "Smith" passes, while both "" shows the alert, moves focus to the
						// first-name field and returns before anything is written.
						if( contFirst.getText().toString().equals("")
								&& contLast.getText().toString().equals("") ) {
							message = this.getString( R.string.RID_PIM_CONTACT_EDIT_MINIMAL_NAME );
							DialogBuilder.createAlertDialog( ContactEditorActivity.this,
									R.drawable.ic_dialog_info,
									getString( R.string.DIALOG_TITLE_INFO ),
									message,
									getString( R.string.DIALOG_OK ) ).show();
							contFirst.requestFocus();
							return 0;
						}

						// save field values into DataItem instance
						item.set( 10000, contFirst.getText().toString() );
						item.set( 10001, contLast.getText().toString() );
						item.set( 10002, contCompany.getText().toString() );
						item.set( 10004, contJob.getText().toString() );
						item.set( 10003, contEmail.getText().toString() );
						item.set( 10005, contMobile.getText().toString() );
						item.set( 10006, contHome.getText().toString() );
						item.set( 10007, contOffice.getText().toString() );
						item.set( 10008, contOffice2.getText().toString() );
						item.set( 10009, contFax.getText().toString() );
						item.set( 10010, contStreet.getText().toString() );
						item.set( 10011, contCity.getText().toString() );
						item.set( 10012, contState.getText().toString() );
						item.set( 10013, contPostal.getText().toString() );
						item.set( 10014, contCountry.getText().toString() );
						item.set( 10018, contBirthday.getText().toString() );
						item.set( 10019, contAnniversary.getText().toString() );
						item.set( 10015, contHomepage.getText().toString() );
						item.set( 10016, contIm.getText().toString() );
						item.set( 10017, contNotes.getText().toString() );

						// retrieve data service from application context
						DataService data_service = (DataService) ApplicationContext
							.getAttribute( "service.data" );
						// The reference taken here is given back by release after the push request
						// and before finish.
						data_service.add_ref( 0 );

						// A summary whose unique_id is null is added as a new record; any other
						// summary is passed to update together with the item.
						if( summary.unique_id == null ) {
							Tracer.d( "summary.unique_id is NULL, add.." );
							// set local item type 
							item.set( 3, 2 );

							// set local operation
							item.set( 990099001, 1 );

							// Only new records get key 3 set to 2 and operation 1; the update path
							// below sets operation 2 and leaves key 3 as loaded.
							data_service.add( 0, item );
						}
						else {
							Tracer.d( "summary.unique_id is not NULL, update.." );
							// set local operation
							item.set( 990099001, 2 );

							data_service.update( 0, summary, item );
						}

						// turn on sync required
						PIMLocator pim_locator = (PIMLocator) 
							ApplicationContext.getAttribute( "locator.pim" );

						// Raising the outbound-sync flag and then asking the PIM sync handler to
						// push happens on every save, whether the record was added or updated.
						pim_locator.set_outbound_sync_required( 0, true );

						Tracer.d( "synchronize_to_server..." );
						PIMSyncHandler h = (PIMSyncHandler) 
							ApplicationContext.getAttribute( "handler.sync.pim" );
						h.synchronize_to_server( 0 );

						data_service.release( 0 );
						// The list activity calls load again in onResume, so the saved contact
						// appears when the user returns there.
						finish();
						break;

						// menu click cancel
					case 506:
						// Only "edit" gets the edit-cancel wording; "add" and a null action both
						// get the add-cancel wording.
						if( "edit".equals( action ) )
							message = getString( R.string.RID_PIM_CONTACT_CANCEL_EDIT );
						else 
							message = getString( R.string.RID_PIM_CONTACT_CANCEL_ADD );

						// Only the positive button closes the editor, dropping unsaved field text;
						// any other button just dismisses the dialog and leaves the form as it
						// was.
						DialogInterface.OnClickListener dcl = 
							new DialogInterface.OnClickListener() {
								public void onClick( DialogInterface dialog, int which ) {
									switch( which ) {
										case DialogInterface.BUTTON_POSITIVE:
											ContactEditorActivity.this.finish();
											break;
										default:
											break;
									}
								}
							};

						DialogBuilder.createConfirmDialog( ContactEditorActivity.this,
								R.drawable.ic_dialog_info,
								getString( R.string.DIALOG_CONFIRM ),
								message,
								getString( R.string.DIALOG_YES ),
								getString( R.string.DIALOG_NO ),
								dcl ).show();
						break;
				}
				break;
		}
		return 0;
	}
}
