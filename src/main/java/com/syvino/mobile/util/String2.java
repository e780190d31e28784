/*
 * Wraps a string id as a Persistable2 value kept in DataMap slot 0, with equality and hash taken
 * from the id.
 */
package com.syvino.mobile.util;

import java.io.IOException;

public class String2 implements Persistable2
	{
	public String id;
	
	public String2(String id)
		{
		this.id = id;
		}

	public void readObject(DataMap in)
		throws
			IOException
		{
		id = (String)in.get(0);
		}

	public void writeObject(DataMap out)
		throws
			IOException
		{
		out.set(0, id);
		}

	/**
	 * Equals id.hashCode(), since intern returns an equal string, so equal ids hash alike.
	 */
	public int hashCode()
		{
		return id.intern().hashCode();
		}		
		
	public boolean equals(Object o)
		{
		if (!(o instanceof String2))
			return false;
		String2 other = (String2)o;
		return id == null ? other.id == null : id.equals(other.id);
		}

	public String toString()
		{
		return id;
		}		
		
	}
