/*
 * A message stored as a DataMap of CPushMessage fields, together with a PushSummary and an
 * attachment list. writeObject stores the summary in its own DataMap and writes that before the
 * item's own fields. readObject must read them back in the same order, into a new PushSummary. The
 * attachment list is not part of the stream.
 */
package com.fentabex.pushclient.push;

import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Holds messages for scrollable list
 */
public class PushItem extends DataMap implements CPushMessage
{
	public PushSummary summary;
	public FastList attachments;

	/**
	 * Indexed by folder number; indexes 5, 6 and 7 all map to "mail".
	 */
	private final static String[] FOLDER_MAPPING =
		{
		"mail", "usr", "sys", "draft", "sent", "mail", "mail", "mail"};

	public PushItem ()
	{
	}

	public static int typeToFolder (String type)
	{
		// Any name other than the six listed, including null, gives -1.
		return "mail".equals (type) ? FOLDER_MAIL : "usr".equals (type) ? FOLDER_USR :
			"sys".equals (type) ? FOLDER_SYS : "draft".equals (type) ? FOLDER_DRAFT :
			"sent".equals (type) ? FOLDER_SENT : "outbox".equals (type) ? FOLDER_OUTBOX : -1;
	}

	/**
	 * An index outside 0 to 7 throws inside the try and yields null; for example, 8 gives null and
	 * 5 gives "mail".
	 */
	public static String folderToType (int i_type)
	{
		String s = null;
		try
		{
			s = FOLDER_MAPPING[i_type];
		}
		catch (Exception e)
		{
		}
		return s;
	}

	/**
	 * summary must be set before writing, because it is serialized first.
	 */
	public void writeObject (ObjectOutputStream out) throws IOException
	{
		DataMap _map = new DataMap ();
		summary.writeObject (_map);
		_map.writeObject (out);
		super.writeObject (out);
	}
	public void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		DataMap _map = new DataMap ();
		_map.readObject (in);
		summary = new PushSummary ();
		summary.readObject (_map);
		super.readObject (in);
	}
}
