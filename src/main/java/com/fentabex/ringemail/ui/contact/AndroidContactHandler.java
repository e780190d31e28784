package com.fentabex.ringemail.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Vector;

/**
 * Reads the phone's contact book.
 */
public class AndroidContactHandler {

	/**
	 * The e-mail addresses of the contact the phone's picker returned in the intent's data.
	 */
	public static Vector<PhoneContactLookupItem> getContactMailItem(Context context, Intent data) {
		Vector<PhoneContactLookupItem> items = new Vector<PhoneContactLookupItem>();
		Uri contact = data.getData();
		Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA },
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { contact.getLastPathSegment() }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) items.add(new PhoneContactLookupItem(cursor.getString(0), cursor.getString(1)));
			cursor.close();
		}
		return items;
	}
}
