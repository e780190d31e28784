/*
 * Holds the list-view summary of one push item. create builds it from a PushItem's numbered keys,
 * and it is saved to or restored from a DataMap under the EKEY_ numbers. The sent time and date
 * texts are formatted once and cached. The cache is stored together with the device time zone
 * offset, so readObject can tell whether the cached texts still apply. compareTo orders summaries
 * by sent time.
 */
package com.fentabex.pushclient.push;

import com.syvino.mobile.CalendarUtil;
import com.syvino.mobile.lang.Comparable2;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.DateFormat;
import com.syvino.mobile.util.Persistable2;

import java.io.IOException;

public class PushSummary implements Persistable2,Comparable2
{
	private static final int EKEY_TIMEZONE    =  1;
	private static final int EKEY_CACHE_TIME  =  2;
	private static final int EKEY_CACHE_DATE  =  3;
	 
	private static final int EKEY_ALERT_SID       = 100;
	private static final int EKEY_ALERT_LOCATION  = 101;
	
	private static final int EKEY_ALERT_ID     = 200;
	private static final int EKEY_TYPE         = 201;
	private static final int EKEY_SENT         = 202;
	private static final int EKEY_FROM         = 300;
	private static final int EKEY_EMAIL        = 301;
	private static final int EKEY_SUBJECT      = 302;
	private static final int EKEY_RECIPIENT	   = 303;
	
	private static final int EKEY_ICON         = 400;
	private static final int EKEY_ACCOUNT      = EKEY_ICON + 1;

	private static final int EKEY_PRIORITY	= 500;
	private static final int EKEY_STATE_READ	= 501;
	private static final int EKEY_STATE_ATTACHMENT	= 502;
	
	public long      alert_sid;
	/**
	 * alert_sid and alert_location are only carried through persistence here; -1 is the location
	 * until something sets it.
	 */
	public int       alert_location = -1;
	
	public String    alert_id     = "";
	public int       type;
	public long      sent;
	public String    from     	= "";
	public String    email        = "";
	public String    subject      = "";
	public String    icon         = "";
	public byte      priority;
	public byte      state_read;
	public byte		state_attachment;
	public String    account;
	
	//presentation_properties.
	public String  cache_sent_date_text;
	/**
	 * Derived from sent by init_cache or readObject; cache_sent_date_hash is the hash of the
	 * interned date text.
	 */
	public String  cache_sent_time_text;
	public int     cache_sent_date_hash;
		
	public Object  user;
	public static final byte STATE_READ_NO		 = 0;
	public static final byte STATE_READ_YES		 = 1;
	public static final byte STATE_ATTACHMENT_NO		 = 0;
	public static final byte STATE_ATTACHMENT_YES		 = 1;
		
	/**
	 * Set by setReadState when the state really changes; nothing in this class resets it.
	 */
	public boolean state_read_modified = false;
	
	/**
	 * Copies from the keys process_pushmsg writes: id 1007, folder from type 1001, name from 1009
	 * and sender 1008 via makeName, account 2009, subject 1012, sent 1010, attachment 2008, icon
	 * 3001 and priority 2001 (default 1). A summary built this way always starts unread.
	 */
	public void create(PushItem item)
	{
		alert_id = item.gets(1007);     //id 
        type     = PushItem.typeToFolder(item.gets(1001));
        	
		from     = PushMessageHelper.makeName(item.get(1009,""),item.get(1008,""));                          
        email    = item.gets(1009);
        
		account	 = item.get(2009,"");
                
        subject  = item.gets(1012);                  
        sent     = item.get(1010, 0L);
        state_read = STATE_READ_NO;
        // Any attachment text other than "0" counts as an attachment, and a missing key reads as
        // "0".
        state_attachment = !"0".equals(item.get(2008,"0"))?STATE_ATTACHMENT_YES:STATE_ATTACHMENT_NO;
        icon 	 = item.get(3001,"");
        priority = item.get(2001,(byte)1);

        init_cache();
	}
	
	public void setReadState(byte state)
	{
		// Setting the same state again leaves state_read_modified unchanged.
		if(state_read!=state) 
		{
			state_read = state;
			state_read_modified = true;
		}
	}
	
	public void init_cache()
	{
		// Formats only while the time text is still null: format 1 supplies the time text and
		// format 3 the date text.
		if(cache_sent_time_text==null)
		{
            cache_sent_time_text = DateFormat.format(1, sent);
            cache_sent_date_text = DateFormat.format(3, sent);
            cache_sent_date_hash = cache_sent_date_text.intern().hashCode();
		}
	}

    @Override
    public void readObject(DataMap in) throws IOException
    {
        // Each key falls back to the field's current value, so keys missing from the map leave
        // fields unchanged.
        alert_sid             = in.get(EKEY_ALERT_SID     , alert_sid);
        alert_location        = in.get(EKEY_ALERT_LOCATION, alert_location);
        
        alert_id              = in.get(EKEY_ALERT_ID    , alert_id);
        type                  = in.get(EKEY_TYPE        , type);
        sent               	  = in.get(EKEY_SENT        , sent);
        
        from 				  = in.get(EKEY_FROM        , from);          
        email                 = in.get(EKEY_EMAIL       , email);                    
        subject            	  = in.get(EKEY_SUBJECT    , subject);
        icon               	  = in.get(EKEY_ICON       , icon);
        account               = in.get(EKEY_ACCOUNT    , account); 
        priority              = in.get(EKEY_PRIORITY   , priority); 
        state_read			  = in.get(EKEY_STATE_READ   , state_read); 
        state_attachment	  = in.get(EKEY_STATE_ATTACHMENT   , state_attachment); 
        
        // cached texts are only reused when written under the same time zone
        int timezone_offset = in.get(EKEY_TIMEZONE,Integer.MIN_VALUE);
        // A missing offset reads as Integer.MIN_VALUE. Any offset that differs from the current
        // one causes both texts to be reformatted from sent instead of read back.
        if(timezone_offset != CalendarUtil.TIMEZONE_OFFSET)
        {
            cache_sent_time_text = DateFormat.format(1, sent);
            cache_sent_date_text = DateFormat.format(3, sent).intern();
        }
        else
        {
            cache_sent_time_text = in.get(EKEY_CACHE_TIME, "");
            cache_sent_date_text = in.get(EKEY_CACHE_DATE, "").intern();
        }
        // The hash is recomputed on both paths, so it always matches the date text now held.
        cache_sent_date_hash = cache_sent_date_text.intern().hashCode();
        
    }	
    
    @Override
    public void writeObject(DataMap out) throws IOException
    {
        out.set(EKEY_ALERT_SID       , alert_sid);
        out.set(EKEY_ALERT_LOCATION  , alert_location);

        out.set(EKEY_ALERT_ID     , alert_id);
        out.set(EKEY_TYPE         , type);
        out.set(EKEY_SENT         , sent);
        out.set(EKEY_FROM         , from);
        out.set(EKEY_EMAIL        , email);
        out.set(EKEY_SUBJECT      , subject);
        out.set(EKEY_ICON         , icon);
        out.set(EKEY_ACCOUNT      , account);
        out.set(EKEY_PRIORITY     , priority);
        out.set(EKEY_STATE_READ   , state_read);
        out.set(EKEY_STATE_ATTACHMENT   , state_attachment);
        
        // Makes sure the cached texts exist before they are written, next to the current offset
        // that readObject compares against.
        init_cache();
        out.set(EKEY_TIMEZONE    , CalendarUtil.TIMEZONE_OFFSET);
        out.set(EKEY_CACHE_TIME  , cache_sent_time_text);
        out.set(EKEY_CACHE_DATE  , cache_sent_date_text);
    	
    }
	////////////////////////////////////////////////////////////////////////////
    @Override
    public int compareTo(Object obj)
    {
    	// Compares instead of subtracting, because the difference of two longs may not fit in an
    	// int. Earlier sent times sort first, and an argument that is not a PushSummary throws
    	// ClassCastException.
    	PushSummary summary = (PushSummary)obj;
    	return sent < summary.sent ? -1 : sent == summary.sent ? 0 : 1;
    }
}
