/*
 * One recipient written as three UTF strings, name, email and mobile; readObject must read them in
 * that same order.
 */
package com.fentabex.pushclient.pim;

import com.syvino.mobile.util.Persistable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PIMGroupSMSEntry implements Persistable {
	/**
	 * Fields default to empty strings because writeUTF cannot write null.
	 */
	public String name = "";
	public String email = "";
	public String mobile = "";

	public void readObject(DataInputStream input) throws IOException {
		name = input.readUTF();
		email = input.readUTF();
		mobile = input.readUTF();
	}

	public void writeObject(DataOutputStream output) throws IOException {
		output.writeUTF(name);
		output.writeUTF(email);
		output.writeUTF(mobile);
	}
}
