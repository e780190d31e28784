/*
 * The same read and write contract as Persistable, but through a DataMap, as String2 does with
 * slot 0.
 */
package com.syvino.mobile.util;

import java.io.IOException;
import java.io.Serializable;

public interface Persistable2 extends Serializable
	{
	void readObject (DataMap in)
		throws
			IOException;
			
	void writeObject(DataMap out)
		throws
			IOException;

	}
