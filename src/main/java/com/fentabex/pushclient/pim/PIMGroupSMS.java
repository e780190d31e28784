/*
 * Persists a list of group SMS recipients as an int count followed by each PIMGroupSMSEntry in
 * order.
 */
package com.fentabex.pushclient.pim;

import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.Persistable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PIMGroupSMS implements Persistable {
	protected FastList members = new FastList();

	public void readObject(DataInputStream input) throws IOException {
		int count = input.readInt();
		// Existing members are cleared first, so a read replaces the list instead of appending to
		// it; capacity is reserved for the count just read.
		members.removeAllElements();
		members.ensureCapacity(count);
		for (int i = 0; i < count; i ++) {
			PIMGroupSMSEntry object = new PIMGroupSMSEntry();
			object.readObject(input);
			members.addElement(object);
		}
	}

	public void writeObject(DataOutputStream output) throws IOException {
		int count = members.size();
		output.writeInt(count);
		for (int i = 0; i < count; i ++) {
			PIMGroupSMSEntry object = (PIMGroupSMSEntry) members.elementAt(i);
			object.writeObject(output);
		}
	}
}
