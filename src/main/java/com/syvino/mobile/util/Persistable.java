/*
 * Contract for objects that read and write their own state through DataInputStream and
 * DataOutputStream, with Hashtable2 as one implementer.
 */
package com.syvino.mobile.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public interface Persistable extends Serializable
	{
	void readObject(DataInputStream in)
		throws
		IOException;

	void writeObject(DataOutputStream out)
		throws
		IOException;

	}
