/*
 * Runs a two-page form that creates or edits a mail account held in one DataMap. Page 1 picks a
 * server type from the presets in the 'service.info' map, plus auto-detect and manual entries.
 * Next leads either to a manual page with host, port and SMTP settings or to a short auto page.
 * Every button click and spinner change goes through invoke, which updates the map, redraws a page
 * or validates; updateDataMap must run before validation so typed text reaches the map. submitData
 * hands the map to the 'handler.cc' handler, and the reply comes back through invoke, which stores
 * the returned map and reports the outcome in a dialog.
 */
package com.fentabex.ringemail.ui.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.mail.handler.CCHandler;
import com.fentabex.pushclient.request.RequestInteractor;
import com.fentabex.ringemail.ui.laac.DialogBuilder;
import com.fentabex.ringemail.ui.laac.ReActivity;
import com.fentabex.ringemail.ui.laac.Tracer;
import com.fentabex.wl.R;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;

import java.util.Vector;

public class AccountEditorActivity extends ReActivity {
	/**
	 * Button ids carried as n1 of invoke type 900000, where they select page navigation or
	 * submission.
	 */
	private static final int ID_NEXT            	  = 10002;
	private static final int ID_SUBMIT_MANUAL     	= 10003;
	private static final int ID_SUBMIT_AUTO       	= 10004;
	private static final int ID_BACK_TO_PAGE1     	= 10005;

	/**
	 * Holds the object returned by the handler's update call for the submission in progress.
	 */
	private RequestInteractor       interactor;
  /**
   * Created and shown by submitData, then dismissed and set back to null when the 90005 reply is
   * handled.
   */
  private ProgressDialog          progressDialog;

	/**
	 * Account settings keyed by number, filled from the form by updateDataMap and sent whole by
	 * submitData. The keys used here are 1 name, 2 e-mail, 6 user name, 7 password, 5 and 4
	 * incoming host and port, 9 and 11 outgoing host and port, 12 and 13 SMTP credentials, and 3,
	 * 23, 14 and 10 for the spinner choices.
	 */
	private DataMap                 data;
	private DataMap                 dm;
	private String servType;

	/**
	 * True when page 2 is the manual server page; it is set on Next from server type -5.
	 */
	private boolean isManual;
	/**
	 * 1 for the server type page, 2 for the manual or auto details page.
	 */
	private int page;


	/**
	 * Server type spinner on page 1; its adapter holds 'Please select', then the presets and the
	 * fixed entries added by parseEmailService.
	 */
	private Spinner servSpinner;
	private ServerAdapter serverTypeAdapter;
	private Spinner accIncomingType;
	private ServerAdapter incomingTypeAdapter;
	private Spinner accOutgoingSecurity;
	private ServerAdapter outgoingSecurityAdapter;
	private Spinner accOutgoingAuth;
	private ServerAdapter outgoingAuthAdapter;
	private EditText accName;
	private EditText accUserName;
	private EditText accEmail;
	private EditText accPassword;
	
	private EditText accIncomingName;
	private EditText accIncomingPort;
	private EditText accOutgoingName;
	private EditText accOutgoingPort;
	private EditText accOutgoingAuthUserName;
	private EditText accOutgoingAuthPassword;

	/**
	 * Labels that show the default port of the current choice; they are rewritten on each type or
	 * security change.
	 */
	private TextView accIncomingPortText;
	private TextView accOutgoingPortText;
	private LinearLayout accOutgoingAuthPanel;

	private Button acc_Next;
	private Button acc_Back;
	
	@Override
  protected void onCreate(Bundle savedInstanceState) {
   	super.onCreate(savedInstanceState);

   	// When isServiceUp is false, no data map is created and no page is set up.
   	if (isServiceUp()) {
    	this.data = new DataMap();
    	// defaults: no server type selected, POP 3 on port 110, plain SMTP on port 25, no SMTP auth
    	data.set(3, -2);
    	data.set(23, 0);
    	data.set(4, 110);
    	data.set(14, 0);
    	data.set(11, 25);
    	data.set(10, 0);

    	
    	// action is inherited from ReActivity; the two intent actions below choose between a fresh
    	// form and editing a stored map.
    	this.action = getIntent().getAction();

    	Tracer.d("AccountEditorActivity.onCreate() : action = " + action);
      
    	// For an add, the name field can be preset from the 'defaultname' extra.
    	if (action.equals("com.fentabex.wl.WL_ACCOUNT_ADD")) {
      	Bundle extras = getIntent().getExtras();
      	
      	if (extras != null) {
      		data.set(1, extras.getString("defaultname"));
      	}
      } 
      
      // Editing swaps in the map stored under 'temp.datamap', discarding the defaults set above.
      if (action.equals("com.fentabex.wl.WL_ACCOUNT_EDIT")) {
      	data = (DataMap) ApplicationContext.getAttribute("temp.datamap");
      }
      
     	
      this.page = 1;
      

      // The editor always starts on the server type page, also when editing.
      page_entry();
      

      handleAdsBanner(R.id.RootView);
   	}
  }
    

	/**
	 * Builds page 1: fills the server type spinner, restores the saved name and selection, and
	 * wires Next. A new adapter is created on each call, so returning here with Back does not
	 * duplicate entries, and parseEmailService must fill it before setAdapter.
	 */
	private void page_entry() {
		setContentView(R.layout.account_edit1);
    servSpinner = (Spinner) findViewById(R.id.account_servtype);
    serverTypeAdapter = new ServerAdapter();
		parseEmailService();
    servSpinner.setAdapter(serverTypeAdapter);
    servSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				 // Routed through invoke so that key 3 stores the selected entry's number string,
				 // for example '-5' for the manual entry.
				 invoke(90006, 3, position, 0, null, null, null);
			}
			public void onNothingSelected(AdapterView<?> parent) {}
    });

    
    accName     = (EditText) findViewById(R.id.account_name);
    accName.setText(this.data.get(1,""));
    
    // Restores the earlier choice by comparing the key 3 value as a string with each entry's
    // number. The loop stops at the first match and leaves the spinner unchanged when none
    // matches.
    String serv =  this.data.get(3,"");
    for (int i=0; i < this.serverTypeAdapter.items.size(); i++) {
			if (serverTypeAdapter.items.get(i).num.equals(serv)) {
				servSpinner.setSelection(i);	
				break;
			}
    }
    
    
    acc_Next  = (Button) findViewById(R.id.account_next);
    acc_Next.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
      	invoke(900000, ID_NEXT, 0, 0, null, null, null);
      }
    });

	}

	/**
	 * Builds the manual server page from the map, so values typed earlier or loaded for an edit
	 * reappear. The account password field is not refilled, while the SMTP password is.
	 */
	private void page_manual() {
		setContentView(R.layout.account_edit2_manual);
    
    accName     = (EditText) findViewById(R.id.account_name);
    accName.setText(this.data.get(1,""));
    accUserName = (EditText) findViewById(R.id.account_username);
    accUserName.setText(this.data.get(6,""));
    accEmail    = (EditText) findViewById(R.id.account_email);
    accEmail.setText(this.data.get(2,""));
    accPassword = (EditText) findViewById(R.id.account_password);
    
    
		accIncomingType = (Spinner) findViewById(R.id.account_incomingType);
		accIncomingType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				invoke(90006, 23, position, 0, null, null, null);	
			}

			public void onNothingSelected(AdapterView<?> parent) {}
    });
		// Key 23 stores the position in this list, and each entry's number is that type's default
		// port.
		this.incomingTypeAdapter = new ServerAdapter();
		incomingTypeAdapter.items.add(new Serv("POP 3","110"));
		incomingTypeAdapter.items.add(new Serv("POP 3 (SSL)","995"));
		incomingTypeAdapter.items.add(new Serv("IMAP","143"));
		incomingTypeAdapter.items.add(new Serv("IMAP (SSL)","993"));
		accIncomingType.setAdapter(incomingTypeAdapter);
		// Key 23 holds a list position, so it must stay within 0..3 for setSelection and for the
		// lookups in invoke.
		accIncomingType.setSelection(this.data.get(23,0));
    
	    
    
    accIncomingName = (EditText) findViewById(R.id.account_incomingName);
    accIncomingName.setText(this.data.get(5,""));
    accIncomingPortText = (TextView) findViewById(R.id.account_incomingPortText);
    accIncomingPort = (EditText) findViewById(R.id.account_incomingPort);
    // Keeps an existing incoming port and falls back to the first entry's port, 110, only when key
    // 4 is absent.
    this.data.set(4, this.data.get(4,this.incomingTypeAdapter.items.get(0).num));
    accIncomingPort.setText(incomingTypeAdapter.items.get(0).num);
    accIncomingPort.setText(this.data.get(4,""));
    
    
    
    accOutgoingName = (EditText) findViewById(R.id.account_outgoingName);
    accOutgoingName.setText(this.data.get(9,""));
    accOutgoingPortText = (TextView) findViewById(R.id.account_outgoingPortText);

    
    
    accOutgoingSecurity = (Spinner) findViewById(R.id.account_outgoingSecurity);
    accOutgoingSecurity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				invoke(90006, 14, position, 0, null, null, null);
			}
			public void onNothingSelected(AdapterView<?> parent) {}
    });
		// Key 14 stores the position here; the first and third entries both give port 25.
		this.outgoingSecurityAdapter = new ServerAdapter();
		outgoingSecurityAdapter.items.add(new Serv("No","25"));
		outgoingSecurityAdapter.items.add(new Serv("SSL","465"));
		outgoingSecurityAdapter.items.add(new Serv("TSL","25"));
		accOutgoingSecurity.setAdapter(outgoingSecurityAdapter);
		accOutgoingSecurity.setSelection(this.data.get(14,0));
    

    accOutgoingPort = (EditText) findViewById(R.id.account_outgoingPort);
    // Same fallback as for the incoming port, using 25 from the first security entry.
    this.data.set(11, this.data.get(11,this.outgoingSecurityAdapter.items.get(0).num));
    accOutgoingPort.setText(this.data.get(11,""));

    
    
    
    accOutgoingAuthPanel = (LinearLayout) findViewById(R.id.account_outgoingAuthPanel);    
 
    
    accOutgoingAuth = (Spinner) findViewById(R.id.account_outgoingAuth);
    accOutgoingAuth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				invoke(90006, 10, position, 0, null, null, null);
			}
			public void onNothingSelected(AdapterView<?> parent) {}
    });
		// Auth mode positions 0, 1 and 2 are stored under key 10; only position 2 requires the
		// SMTP user and password on submit.
		this.outgoingAuthAdapter = new ServerAdapter();
		outgoingAuthAdapter.items.add(new Serv("No Auth Required","0"));
		outgoingAuthAdapter.items.add(new Serv("Same with POP/IMAP","1"));
		outgoingAuthAdapter.items.add(new Serv("Enter Manually","2"));
		accOutgoingAuth.setAdapter(outgoingAuthAdapter);
		accOutgoingAuth.setSelection(this.data.get(10,0));
  
		// the SMTP credentials panel is only shown for "Enter Manually"
		if (this.data.get(10,0) == 2) {
      accOutgoingAuthPanel.setVisibility(View.VISIBLE);
		} else {
      accOutgoingAuthPanel.setVisibility(View.GONE);
		}
    
    accOutgoingAuthUserName = (EditText) findViewById(R.id.account_outgoingUsername);
    accOutgoingAuthUserName.setText(this.data.get(12,""));
    
    accOutgoingAuthPassword = (EditText) findViewById(R.id.account_outgoingPassword);
    accOutgoingAuthPassword.setText(this.data.get(13,""));
  
    // Back and Next both go through invoke type 900000 with the button id as n1; Back saves the
    // fields before page 1 is rebuilt.
    acc_Back  = (Button) findViewById(R.id.account_back);
    acc_Back.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
      	invoke(900000, ID_BACK_TO_PAGE1, 0, 0, null, null, null);
      }
    });

    acc_Next  = (Button) findViewById(R.id.account_next);
    acc_Next.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
      	invoke(900000, ID_SUBMIT_MANUAL, 0, 0, null, null, null);
      }
    });

	}

	
	
	/**
	 * Builds the auto page, which asks only for name, e-mail and password; the server type chosen
	 * on page 1 stays in key 3.
	 */
	private void page_auto() {
		setContentView(R.layout.account_edit2_auto);
    
    accName     = (EditText) findViewById(R.id.account_name2);
    accName.setText(this.data.get(1,""));
    accEmail    = (EditText) findViewById(R.id.account_email2);
    accEmail.setText(this.data.get(2,""));
    accPassword = (EditText) findViewById(R.id.account_password2);
  
    acc_Back  = (Button) findViewById(R.id.account_back);
    acc_Back.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
      	invoke(900000, ID_BACK_TO_PAGE1, 0, 0, null, null, null);
      }
    });

    acc_Next  = (Button) findViewById(R.id.account_next);
    acc_Next.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
      	invoke(900000, ID_SUBMIT_AUTO, 0, 0, null, null, null);
      }
    });

	}
	
	/**
	 * Copies every widget that has been looked up into the map. The null checks skip widgets of
	 * pages never shown: on the auto path the host and port fields stay null, so their keys keep
	 * their defaults or loaded values.
	 */
	private void updateDataMap() {
		if (accName != null) {
 			this.data.set(1,accName.getText().toString());
		}
		if (accUserName != null) {
 			this.data.set(6,accUserName.getText().toString());
		}
		if (accEmail != null) {
    	this.data.set(2,accEmail.getText().toString());
    	// the e-mail address doubles as the user name when none was given
    	if (this.data.get(6, "").equals("")) {
    		this.data.set(6, this.data.get(2, ""));
    	}
		}
		// Keys 18 and 19 are set to 1 whenever the matching password is read from the form, even
		// if it is empty; the reply handler resets both to 0 and clears the passwords.
		if (accPassword != null) {
    	this.data.set(7,accPassword.getText().toString());
    	this.data.set(18,1);
		}
		if (accIncomingName != null) {
    	this.data.set(5,accIncomingName.getText().toString());
		}
		if (accIncomingPort != null) {
    	// Ports typed by the user are stored as text, replacing the numeric defaults set in
    	// onCreate.
    	this.data.set(4,accIncomingPort.getText().toString());
		}
		if (accOutgoingName != null) {
    	this.data.set(9,accOutgoingName.getText().toString());
		}
		if (accOutgoingPort != null) {
    	this.data.set(11,accOutgoingPort.getText().toString());
		}
		if (accOutgoingAuthUserName != null) {
    	this.data.set(12,accOutgoingAuthUserName.getText().toString());
		}
		if (accOutgoingAuthPassword != null) {
    	this.data.set(13,accOutgoingAuthPassword.getText().toString());
    	this.data.set(19,1);
		}
	}
	
	/**
	 * Copies the e-mail into key 1001, which is also passed as a separate argument to the handler.
	 * It then chooses add or update from key 1000 and shows a progress dialog until the reply
	 * arrives as invoke type 900002.
	 */
	private void submitData() {
		Tracer.d("AccountEditorActivity.submitData()");
		data.set(1001, data.get(2));

    // operation 1 adds a new account, 2 updates an existing one
    int operation    = 1;
    boolean isUpdate = false;
    
    // Key 1000 is set to 1 after a successful reply below, so a map saved after a success is sent
    // as an update; any other value, including a missing key read as 0, is sent as an add.
    int accountId    = data.get(1000, 0);
    
    if (accountId == 1) {
      isUpdate = true;
    }
    
    if (isUpdate) {
      operation = 2;
    }

    int what = AccountEditResponse.USER_ACCOUNT_ADDED;
    
    if (isUpdate) {
      what = AccountEditResponse.USER_ACCOUNT_UPDATED;
    }
    
    CCHandler ccHandler = (CCHandler)ApplicationContext.getAttribute("handler.cc");
    // 900002 is the invoke type that the reply branch listens for, and what is an
    // AccountEditResponse code matching the cases under 90005.
    interactor = ccHandler.update(this, 900002, what, operation, data.get(1001,""), data);
    
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.RID_ACCOUNTS_UI_UPDATE_PROGRESS));
    progressDialog.show();
	}
	
	@Override
	public int invoke(int type, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
  	Tracer.d("AccountEditorActivity.invoke(): msg=" + type +
  			" ,n1=" + n1 +
  			" ,n2=" + n2 +
  			" ,n3=" + n3 +
  			" ,o1=" + o1 +
  			" ,o2=" + o2 +
  			" ,o3=" + o3
  			);

  	switch (type) {
  	case 900002:
  		// handler callback, passed on to the UI thread
  		sendToUIThread(90005, n1, n2, n3, o1, o2, o3);
  		break;

  	case 90005:
  		// The progress dialog is closed before any result dialog is shown.
  		this.dismissDialog(progressDialog);
  		progressDialog = null;
    	switch (n1) {
    	case AccountEditResponse.USER_ACCOUNT_ADDED:
    		// A non-blank message in o2 marks the add as failed, even when a map came back in o1.
    		if (!(o2 == null || ((String)o2).trim().equals(""))) {
    			o1 = null;
    		}

    		if (o1 != null) {
          DataMap dm = (DataMap) o1;

          // The returned map is prepared for later edits: the name is copied to key
          // Integer.MAX_VALUE, key 1000 becomes 1 so the next submit is an update, and both
          // passwords and their flags are cleared. It is then stored under the response code as a
          // string.
          dm.set(Integer.MAX_VALUE,dm.get(1));
          dm.set(1000,1);
          dm.set(18,0);
          dm.set(7,"");
	        dm.set(19,0);
	        dm.set(13,"");
          ApplicationContext.setAttribute(String.valueOf(n1), dm);
          
          // Dialogs are shown only while the activity is not finishing, and any failure to show
          // one is swallowed; dismissing the success dialog closes the editor.
          if (!isFinishing()) {
	        	try {
	        		AlertDialog done = DialogBuilder.createAlertDialog(this,R.drawable.ic_dialog_info,getString(R.string.DIALOG_TITLE_INFO),getString(R.string.RID_ACCOUNTS_EDIT_NOTICE_ADDED_SUCESS),getString(R.string.DIALOG_OK));
	        		done.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface d) { finish(); } });
	        		done.show();
	        	} catch(Exception e) {}
	        }
				} else {
        	if (!isFinishing()) {
          	try {
          		DialogBuilder.createAlertDialog(this,R.drawable.ic_dialog_alert,getString(R.string.DIALOG_TITLE_ALERT),(String)o2,getString(R.string.DIALOG_OK)).show();
          	} catch(Exception e) {}
          }
				}
    		break;
  		case AccountEditResponse.USER_ACCOUNT_UPDATED:
  			{
          // A null o1 means the update failed and o2 carries the error message.
          if (o1 == null) {
          	if (!isFinishing()) {
          		try {
          			DialogBuilder.createAlertDialog(this,R.drawable.ic_dialog_alert,getString(R.string.DIALOG_TITLE_ALERT),(String)o2,getString(R.string.DIALOG_OK)).show();
          		} catch(Exception e) {}
          	}
          	break;
          }
          DataMap dm = (DataMap) o1;

          // Same preparation as after an add, stored under the update code.
          dm.set(Integer.MAX_VALUE,dm.get(1));
          dm.set(1000,1);
          dm.set(18,0);
          dm.set(7,"");
	        dm.set(19,0);
	        dm.set(13,"");
          ApplicationContext.setAttribute(String.valueOf(n1), dm);

          if (!isFinishing()) {
	        	try {
	        		AlertDialog done = DialogBuilder.createAlertDialog(this,R.drawable.ic_dialog_info,getString(R.string.DIALOG_TITLE_INFO),getString(R.string.RID_ACCOUNTS_EDIT_NOTICE_UPDATED_SUCESS),getString(R.string.DIALOG_OK));
	        		done.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface d) { finish(); } });
	        		done.show();
	        	} catch(Exception e) {}
	        }
  			}
    		break;
    	// o2 is shown as the alert's message text.
    	case AccountEditResponse.USER_REQUEST_FAILED:
    		if (!isFinishing()) {
    			try {
    				DialogBuilder.createAlertDialog(this,R.drawable.ic_dialog_alert,getString(R.string.DIALOG_TITLE_ALERT),(String)o2,getString(R.string.DIALOG_OK)).show();
    			} catch(Exception e) {}
    		}
    		break;
    	}
      break;

  	case 90006:
    	switch (n1) {
    	case 3:
    		// Key 3 gets the entry's number string, not its position, which is what page_entry
    		// matches on and what ID_NEXT compares with -2 and -5.
    		this.data.set(3,serverTypeAdapter.getItem(n2).num);
        break;
    	case 23:
    		// The previous position is read before key 23 is overwritten, because it supplies the
    		// baseline port.
    		int prev1 = this.data.get(23,0);
    		this.data.set(23,n2);
    		
    		// The port follows the new type only while the field still holds the previous type's
    		// default. Text that cannot be parsed also counts as that default, so for example an
    		// empty field becomes 143 when IMAP is picked.
    		String num1 = incomingTypeAdapter.items.get(n2).num;
    		
        int min1 = System2.parseInt(incomingTypeAdapter.items.get(prev1).num,0);
        int p1 = System2.parseInt(accIncomingPort.getText().toString(),min1);
        this.accIncomingPortText.setText("Port (Default = " + num1 + ")");
        
        Tracer.d(p1 + " : "+ min1);
        
        // For example, switching POP 3 to IMAP with 110 still in the field gives p1 == min1 ==
        // 110, so the field and key 4 become 143; with 2110 typed, both stay unchanged.
        if (p1 == min1) {
          this.data.set(4, num1);
          this.accIncomingPort.setText(num1);
	      }
        
    		
    		break;
    	case 14:
    		int prev2 = this.data.get(14,0);
    		this.data.set(14,n2);
    		
        String num2 = outgoingSecurityAdapter.items.get(n2).num;
        int min2 = System2.parseInt(outgoingSecurityAdapter.items.get(prev2).num,0);
        // Same rule as the incoming port, with the previous choice's port as the baseline, so
        // picking SSL changes 25 to 465 but leaves a custom port alone.
        int p2 = System2.parseInt(accOutgoingPort.getText().toString(),min2);
        this.accOutgoingPortText.setText("Port (Default = " + num2 + ")");
        
        Tracer.d(p2 + " : "+ min2);
        
        if (p2 == min2) {
            this.data.set(11, num2);
            this.accOutgoingPort.setText(num2);
	      }
        
        
    		break;
    	case 10:
    		// Positions 0 and 1 hide the credential panel and 2 shows it; key 10 keeps the
    		// position for the manual validation.
    		this.data.set(10,n2);
      	switch (n2) {
      	case 0:
      	case 1:
      		accOutgoingAuthPanel.setVisibility(View.GONE);
      		break;
      	case 2:
      		accOutgoingAuthPanel.setVisibility(View.VISIBLE);
      		break;
      	}
	    	break;
    	}
  		break;
  	case 900000:
    	switch (n1) {
    	case ID_SUBMIT_AUTO:
    		// The auto path requires a name, an e-mail address and a password before anything is
    		// sent.
    		this.updateDataMap();
    		if (data.get(1, "").equals("") ||
    		    data.get(2, "").equals("") ||
    		    data.get(7, "").equals("")) {
            	DialogBuilder.createAlertDialog(this,
        	            R.drawable.ic_dialog_alert,
      	        		getString(R.string.DIALOG_TITLE_ERROR),
      	        		getString(R.string.RID_FORM_VALIDATION_MISSING_FIELDS),
      	        		getString(R.string.DIALOG_OK)).show();
            	break;
      			}    		
      
      		// The second check rejects an empty e-mail, or an empty password when flag 18 is set.
      		if ("".equals(data.get(2, "")) ||
      				(1 == data.get(18, 0) &&
      				 "".equals(data.get(7, ""))	)) {
          	DialogBuilder.createAlertDialog(this,
        	            R.drawable.ic_dialog_alert,
      	        		getString(R.string.DIALOG_TITLE_ERROR),
      	        		getString(R.string.RID_FORM_VALIDATION_MISSING_FIELDS),
      	        		getString(R.string.DIALOG_OK)).show();
      	        	
            	break;
      	}
    		
		    submitData();
   			break;
    	case ID_SUBMIT_MANUAL:
    		// A manual submit needs name, e-mail and password, then both host names, and with auth
    		// mode 2 also the SMTP user and password; ports are not checked.
    		this.updateDataMap();
    		
    		if (data.get(1, "").equals("") ||
    			data.get(2, "").equals("") ||
    			data.get(7, "").equals("")) {
            	DialogBuilder.createAlertDialog(this,
        	            R.drawable.ic_dialog_alert,
      	        		getString(R.string.DIALOG_TITLE_ERROR),
      	        		getString(R.string.RID_FORM_VALIDATION_MISSING_FIELDS),
      	        		getString(R.string.DIALOG_OK)).show();
            	break;
      		}

      		
      		boolean valid = true;
      		
      		if ("".equals(data.get(5, ""))  ||   
    				"".equals(data.get(9, ""))  ||
    				"".equals(data.get(2, ""))			||
    				"".equals(data.get(7, ""))) {
      			valid = false;
      		} else if (data.get(10, 0) == 2 &&
		            		("".equals(data.get(13, "")) ||
			            	 "".equals(data.get(12, "")))) {
        	valid = false;
      		}
      	
      			
      		if (!valid) {
          	DialogBuilder.createAlertDialog(this,
      	            R.drawable.ic_dialog_alert,
    	        		getString(R.string.DIALOG_TITLE_ERROR),
    	        		getString(R.string.RID_FORM_VALIDATION_MISSING_FIELDS),
    	        		getString(R.string.DIALOG_OK)).show();
          	break;
      		}   	
      	
    		
		    submitData();

		    break;
    	case ID_BACK_TO_PAGE1:
    		// Fields are saved first, so page 1 and a later return to page 2 show what was typed.
    		this.updateDataMap();
    		this.page = 1;
      	page_entry();
    		break;
    	case ID_NEXT:
    		// Only the name is read here, since page 1 has no other text field.
    		this.data.set(1,accName.getText().toString());
    		
    		// -2 is the 'Please select' entry and also the default set in onCreate.
    		if (data.get(3, -2) == -2) {
          	DialogBuilder.createAlertDialog(this,
        	            R.drawable.ic_dialog_alert,
      	        		getString(R.string.DIALOG_TITLE_ERROR),
      	        		getString(R.string.RID_ACCOUNTS_EDIT_VALIDATION_SELECT_SERVER_TYPE),
      	        		getString(R.string.DIALOG_OK)).show();
          	break;
  			}
    		
    		if (data.get(1, "").equals("")) {
          	DialogBuilder.createAlertDialog(this,
        	            R.drawable.ic_dialog_alert,
      	        		getString(R.string.DIALOG_TITLE_ERROR),
      	        		getString(R.string.RID_ACCOUNTS_EDIT_VALIDATION_INSERT_NAME),
      	        		getString(R.string.DIALOG_OK)).show();
            	break;
      	}
    		
			
    		this.page = 2;
    		// server type -5 is the manual POP3/IMAP setup
    		this.isManual = data.get(3, -5) == -5;
      	if (this.isManual) {
      		page_manual();
      	} else {
      		page_auto();
      	}
      	break;
    	}
  		break;
  	}

  	return 0;
	}
	
	
	/**
	 * Reads the preset string at key 200 of the 'service.info' map and fills the server type
	 * adapter with 'Please select' (-2) first, then each preset, then the auto-detect and manual
	 * entries (-3, -4, -5). For example, 'A|7\tB|9' gives p2=3, p3=1 and A→7, then p1=4, p2=len=7,
	 * p3=5 and B→9, and p1=8 ends the loop.
	 */
	public void parseEmailService() {
		DataMap service_info = (DataMap) ApplicationContext.getAttribute("service.info");
		

    String esv = service_info.get(200, "");
    Tracer.d("AccountEditorActivity.parseEmailService() EKEY_SERVICE_ACCOUNT_PRESETS = " + esv); 
    // An empty preset string skips the loop and leaves only the fixed entries.
    int len = esv != null ? esv.length() : 0;
    
    FastList vnumber = new FastList();
    FastList vname   = new FastList();
    

    // presets are tab separated "name|number" entries
    for (int p1=0; p1 < len; ) {
    	int p2 = esv.indexOf("\t",p1);
    	if (p2 == -1) {
    		p2 = len;
    	}
    	
    	int p3 = esv.indexOf("|",p1);
    	
      vname.addElement(esv.substring(p1,p3));
    	
      vnumber.addElement(esv.substring(p3 + 1,p2));
    	
      p1 = p2 + 1;
    }
	  vnumber.addElement("-3");
	  vname.addElement("POP (Auto Detect)");
	  vnumber.addElement("-4");
	  vname.addElement("IMAP (Auto Detect)");
	  vnumber.addElement("-5");
	  vname.addElement("POP3/IMAP (Manually)");
	  
	  this.serverTypeAdapter.items.add(new Serv("Please select","-2"));
    for (int i=0; i < vnumber.size(); i++) {
		  this.serverTypeAdapter.items.add(new Serv((String)vname.elementAt(i),(String)vnumber.elementAt(i)));
    }
	}
	

	  /**
	   * Spinner entry pairing a label with a number string. For the type list the number is a
	   * server type, for the port lists a default port, and for the auth list a mode.
	   */
	  private class Serv {
		public String num;
		public String name;
		  
		public Serv(String name, String num) {
			this.name = name;
			this.num  = num;
		}
	  }
	  
	  /**
	   * Minimal adapter over items: each id equals its position, and getView ignores convertView
	   * and builds a fresh padded TextView each time. BaseAdapter's default drop-down view calls
	   * getView, so the open list uses the same rows.
	   */
	  private class ServerAdapter extends BaseAdapter implements SpinnerAdapter {
	        public Vector<Serv> items = new Vector<Serv>();

		  	public int getCount() {
		  		return items.size();
		  	}

		  	public Serv getItem(int position) {
		  		return items.get(position);
		  	}

		  	public long getItemId(int position) {
		  		return position;
		  	}

		  	public View getView(int position, View convertView, ViewGroup parent) {
		  		    
		  		    Serv s = getItem(position);
		  		    TextView tv = new TextView(AccountEditorActivity.this);
		  		    tv.setPadding(5, 10, 5, 10);
		  		    tv.setText(s.name);

		  		    return tv;
		  	}
	    }

}
