/*
 * Condenses a PIM item into a few fields for quick listing. create reads the origin, unique id, a
 * first-line summary and a start time from a DataItem, and for type 2 it also turns a priority
 * letter into a digit string in extra. writeObject and readObject store these fields under keys 1
 * to 6, with the UUID split into two longs that are rebuilt on read. copy takes the fields from
 * another PIMSummary.
 */
package com.fentabex.pushclient.pim;

import com.fentabex.pushclient.data.DataItem;
import com.fentabex.pushclient.data.DataSummary;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.UUID;

import java.io.IOException;

/**
 * Summary of a PIM item for fast retrieval.
 */
public class PIMSummary extends DataSummary
{
	public int id;
	public int origin;
	public String summary;
	public long date_start;
	public String extra;

	/**
	 * readObject must look up the same numbers that writeObject used, so these keys must stay
	 * fixed; the UUID takes two keys, one for its high half and one for its low half.
	 */
	private static final int STOREKEY_ORIGIN = 1;
	private static final int STOREKEY_SUMMARY = 2;
	private static final int STOREKEY_DATE_START = 3;
	private static final int STOREKEY_EXTRA = 4;
	private static final int STOREKEY_UUID_HI = 5;
	private static final int STOREKEY_UUID_LOW = 6;

  public void create (int type, DataItem data)
  {
    origin = data.get (3, 0);
    unique_id = (UUID)data.get (990099002);
    
    // Only types 3 and 2 are handled; for any other type only origin and unique_id are set, and
    // summary, date_start and extra stay as they were.
    switch (type)
    {
      case 3:
        String s = data.get (40001, "");
        // Keeps the first line after leading blanks. For "  Lunch\r\nRoom 5", start becomes 2, end
        // finds the newline at 8, and the CR is dropped to give 7, so the result is "Lunch". With
        // no newline, end stays -1, the substring is skipped and s goes on whole, leading blanks
        // included.
        int start = 0;
        int end = s.length ();
        for (; start < end && s.charAt (start) <= ' '; start++);
        end = s.indexOf ('\n', start);
        for (; start < end && s.charAt (end - 1) < ' '; end--);
        end = (end > start)? end: s.indexOf ('\n', start);
        if (end != -1)
          s = s.substring (start, end);
        this.setSummary (s);
        date_start = data.get (40003, 0l);
        break;
      case 2:
        String priority = data.get (30004, "");
        // Any value other than the five letters, including a missing one, gives "0".
        if ("N".equals (priority))
          extra = "1";
        else if ("I".equals (priority))
          extra = "2";
        else if ("W".equals (priority))
          extra = "3";
        else if ("D".equals (priority))
          extra = "4";
        else if ("C".equals (priority))
          extra = "5";
        else
          extra = "0";
        // Reuses s, start and end from case 3, because a switch body is one scope; all three are
        // reassigned before they are used.
        s = data.get (30000, "");
        start = 0;
        end = s.length ();
        for (; start < end && s.charAt (start) <= ' '; start++);
        end = s.indexOf ('\n', start);
        for (; start < end && s.charAt (end - 1) < ' '; end--);
        end = (end > start)? end: s.indexOf ('\n', start);
        if (end != -1)
          s = s.substring (start, end);
        this.setSummary (s);
        date_start = data.get (30001, 0l);
        break;
    }
  }

  void setSummary (String s)
  {
    char[] c = s.toCharArray ();
    int index = c.length;
    for (int i = 0; i < c.length; i++)
      if (c[i] == 0x0A || c[i] == 0x0D || c[i] == 0x2029) // also stop at the Unicode paragraph separator
      {
        index = i;
        break;
      }
    summary = s.substring (0, index);
  }
	public String getSummary ()
	{
		return summary;
	}

	/**
	 * Always returns false, whatever the input.
	 */
	public boolean matches (String inputString)
	{
		return false;
	}

	public void readObject (DataMap storeMap) throws IOException
	{
		super.readObject (storeMap);
		origin = storeMap.get (STOREKEY_ORIGIN, 0);
		// Trimming here removes any leading blanks that create kept when the text had no newline;
		// missing keys read as 0 or "".
		summary = storeMap.get (STOREKEY_SUMMARY, "").trim ();
		date_start = storeMap.get (STOREKEY_DATE_START, 0l);
		extra = storeMap.get (STOREKEY_EXTRA, "");
    long hi = storeMap.get (STOREKEY_UUID_HI, 0l);
    long low = storeMap.get (STOREKEY_UUID_LOW, 0l);
    unique_id = new UUID (hi, low);
	}
	public void writeObject (DataMap storeMap) throws IOException
	{
		super.writeObject (storeMap);
		storeMap.set (STOREKEY_ORIGIN, origin);
		storeMap.set (STOREKEY_SUMMARY, summary);
		storeMap.set (STOREKEY_DATE_START, date_start);
		storeMap.set (STOREKEY_EXTRA, extra);
    storeMap.set (STOREKEY_UUID_HI, ((UUID)unique_id).mostSigBits);
    storeMap.set (STOREKEY_UUID_LOW, ((UUID)unique_id).leastSigBits);
	}

	/**
	 * Casts source, so a source that is not a PIMSummary throws ClassCastException.
	 */
	public void copy (DataSummary source)
	{
		PIMSummary s = (PIMSummary)source;
		id = s.id;
		origin = s.origin;
		summary = s.summary;
		date_start = s.date_start;
		extra = s.extra;
	}
}
