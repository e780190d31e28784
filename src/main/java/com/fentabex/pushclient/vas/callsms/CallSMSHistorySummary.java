/*
 * Holds one call or SMS history entry. create fills its fields from an incoming DataItem keyed by
 * CSMSHistoryInfo, while writeObject and readObject store and restore them in a DataMap under
 * private keys of their own. Formatted time and date texts are cached. On restore they are rebuilt
 * from timestamp when the stored timezone offset differs from the current one. compareTo orders
 * entries by timestamp.
 */
package com.fentabex.pushclient.vas.callsms;

import com.fentabex.pushclient.data.DataItem;
import com.fentabex.pushclient.data.DataSummary;
import com.syvino.mobile.CalendarUtil;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.DateFormat;
import com.syvino.mobile.util.String2;

import java.io.IOException;

public class CallSMSHistorySummary extends DataSummary {
	/**
	 * Storage keys used only by readObject and writeObject; they differ from CSMSHistoryInfo, e.g.
	 * status is 100 here but 102 in incoming items.
	 */
	private static final int EKEY_STATUS=100;
	private static final int EKEY_FROM=101;
	private static final int EKEY_DEST=102;
	private static final int EKEY_REMARK=103;
	private static final int EKEY_CHARGED=104;
	private static final int EKEY_TYPE=105;
	private static final int EKEY_FROM_NUM=106;
	private static final int EKEY_DEST_NUM=107;
	private static final int EKEY_CALLER_ID=108;
	private static final int EKEY_LOCAL_COUNTRY=109;
	private static final int EKEY_TIMEZONE=201;
	private static final int EKEY_CACHE_TIME=202;
	private static final int EKEY_CACHE_DATE=203;
	private static final int EKEY_DELIVERY_TIME=200;
	private static final int EKEY_MESSAGE=307;
	private static final int EKEY_GROUP=407;
	/**
	 * unique_id is stored as its string under STOREKEY_UUID_HI and rebuilt as a String2 on read.
	 */
	private static final int STOREKEY_UUID_HI=998905;
	private static final int STOREKEY_UUID_LOW=998906;
	private static final int EKEY_RECORDING_PLAYBACK_URL = 501;
	private static final int EKEY_RECORDING_FILE_DURATION = 502;
	private static final int EKEY_RECORDING_FILE_SIZE = 503;
	private static final int EKEY_RECORDING_FILE_BITRATE = 504;
	
	public int status;
	public String from;
	public String dest;
	public String remark;
	public String charge;
	public int    type;	
	public long   timestamp; 
	public String cache_sent_time_text;
	public String cache_sent_date_text;	
	public String local_country;
	public String caller_id;

	public String from_num;
	public String dest_num;
	public String message="";
	public int group;
	
	public String call_recording_playback_url;
	public String call_recording_file_duration;
	public String call_recording_file_size;
	public String call_recording_file_bitrate;
	
	public boolean matches(String str) {
		return false;
	}
	
	public void copy(DataSummary obj) {
	}
	
	public void create(int changes, DataItem item) {
		// Read from key 990099002 and cast to String2, so a value of another type there throws
		// ClassCastException.
		unique_id=(String2)item.get(990099002);		
		
		timestamp=item.get(CSMSHistoryInfo.EKEY_START_DELIVERY_TIME,0L);
		
		// Texts are formatted only while cache_sent_time_text is null, so calling create again on
		// the same object keeps the earlier texts even if timestamp changes.
		if( cache_sent_time_text == null ) {
			cache_sent_time_text=DateFormat.format(1, timestamp);
			cache_sent_date_text=DateFormat.format(0, timestamp);
		}
		
		local_country=item.get(CSMSHistoryInfo.EKEY_LOCAL_COUNTRY, "");
		
		from_num=item.get(CSMSHistoryInfo.EKEY_ACCOUNT_A, "");
		from	=item.get(CSMSHistoryInfo.EKEY_ACCOUNT_A_NAME,"");
		dest	=item.get(CSMSHistoryInfo.EKEY_ACCOUNT_B_NAME,"");
		dest_num=item.get(CSMSHistoryInfo.EKEY_ACCOUNT_B, "");

		caller_id=item.get(CSMSHistoryInfo.EKEY_ACCOUNT_C, "");		
		// An empty value or "H" in any case becomes "Hide Caller ID": "h" maps to that text, while
		// "12345" stays as is.
		caller_id=(caller_id.equalsIgnoreCase("H") || caller_id.equals("") )?"Hide Caller ID":caller_id;
				
		type=item.get(CSMSHistoryInfo.EKEY_TYPE, 0);
		status=item.get(CSMSHistoryInfo.EKEY_STATUS, 0);
		remark=item.get(CSMSHistoryInfo.EKEY_REMARK,"");
		// Drops one leading comma only: ",a,b" becomes "a,b" and ",,x" becomes ",x".
		if( remark.startsWith(",") ) remark=remark.substring(1);
		charge=item.get(CSMSHistoryInfo.EKEY_TOTAL_CHARGE, "");
		message=item.get(CSMSHistoryInfo.EKEY_MESSAGE,"");
		group=item.get(CSMSHistoryInfo.EKEY_GROUP,0);
		
		call_recording_playback_url = item.get(CSMSHistoryInfo.EKEY_RECORDING_PLAYBACK_URL, "");
		call_recording_file_duration = item.get(CSMSHistoryInfo.EKEY_RECORDING_FILE_DURATION, "");
		call_recording_file_size = item.get(CSMSHistoryInfo.EKEY_RECORDING_FILE_SIZE, "");
		call_recording_file_bitrate = item.get(CSMSHistoryInfo.EKEY_RECORDING_FILE_BITRATE, "");
		
	}	
	
	public int compareTo(Object obj) {
		CallSMSHistorySummary h=(CallSMSHistorySummary)obj;
		// Ascending by timestamp: 100 against 200 gives -1, and equal timestamps give 0.
		return (timestamp < h.timestamp)? -1 : (timestamp == h.timestamp) ? 0 : 1;		
	}
	
	public void readObject(DataMap in) throws IOException {	
		// Restores the base fields first, mirroring writeObject, which also calls super before
		// writing its own keys.
		super.readObject(in);
		
		
		String hi=in.get(STOREKEY_UUID_HI,"");
		unique_id=new String2(hi);
		timestamp=in.get(EKEY_DELIVERY_TIME,0L);
		
		type=in.get(EKEY_TYPE, 0);
		status=in.get(EKEY_STATUS,0);
		local_country=in.get(EKEY_LOCAL_COUNTRY, "");		
	
		caller_id	=in.get(EKEY_CALLER_ID,"");
		from	=in.get(EKEY_FROM,"");
		from_num=in.get(EKEY_FROM_NUM, "");
		dest	=in.get(EKEY_DEST, "");
		dest_num=in.get(EKEY_DEST_NUM, "");
		remark	=in.get(EKEY_REMARK,"");
		charge=in.get(EKEY_CHARGED, "");
		message=in.get(EKEY_MESSAGE,"");
		group=in.get(EKEY_GROUP,0);
		
		// A missing key yields Integer.MIN_VALUE; unless that equals the current offset, the texts
		// are rebuilt from timestamp instead of being read back.
		int tz=in.get(EKEY_TIMEZONE, Integer.MIN_VALUE);
		if( tz != CalendarUtil.TIMEZONE_OFFSET ) {
			cache_sent_time_text=DateFormat.format(1, timestamp);
			// intern makes equal date texts share one String instance across entries.
			cache_sent_date_text=DateFormat.format(0, timestamp).intern();
		}else {
			cache_sent_time_text=in.get(EKEY_CACHE_TIME,"");
			cache_sent_date_text=in.get(EKEY_CACHE_DATE,"").intern();
		}
		
		call_recording_playback_url = in.get(EKEY_RECORDING_PLAYBACK_URL,"");
		call_recording_file_duration= in.get(EKEY_RECORDING_FILE_DURATION,"");
		call_recording_file_size= in.get(EKEY_RECORDING_FILE_SIZE,"");
		call_recording_file_bitrate= in.get(EKEY_RECORDING_FILE_BITRATE,"");
	}
	
	public void writeObject(DataMap out) throws IOException {
		super.writeObject(out);
		// unique_id must already be set by create or readObject; a null value throws
		// NullPointerException here.
		out.set(STOREKEY_UUID_HI, unique_id.toString());
		
		out.set(EKEY_DELIVERY_TIME, timestamp);
		
		out.set(EKEY_TYPE, type);
		out.set(EKEY_STATUS,status);
		out.set(EKEY_FROM, from);
		out.set(EKEY_FROM_NUM, from_num);
		out.set(EKEY_DEST, dest);
		out.set(EKEY_DEST_NUM, dest_num);
		out.set(EKEY_CALLER_ID, caller_id);
		out.set(EKEY_LOCAL_COUNTRY, local_country);
		
		out.set(EKEY_REMARK, remark);
		out.set(EKEY_CHARGED, charge);
		out.set(EKEY_MESSAGE,message);
		out.set(EKEY_GROUP,group);
		
		// Saves the current offset beside the cached texts so readObject can tell whether it has
		// changed since.
		out.set(EKEY_TIMEZONE, CalendarUtil.TIMEZONE_OFFSET);
		out.set(EKEY_CACHE_TIME, cache_sent_time_text);	
		out.set(EKEY_CACHE_DATE, cache_sent_date_text);
		
		out.set(EKEY_RECORDING_PLAYBACK_URL, call_recording_playback_url);	
		out.set(EKEY_RECORDING_FILE_DURATION, call_recording_file_duration);	
		out.set(EKEY_RECORDING_FILE_SIZE, call_recording_file_size);
		out.set(EKEY_RECORDING_FILE_BITRATE, call_recording_file_bitrate);
		
	}
}
