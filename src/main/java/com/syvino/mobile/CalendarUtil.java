/*
 * Caches the default time zone and its raw UTC offset once, at class load.
 */
package com.syvino.mobile;

import java.util.TimeZone;

public class CalendarUtil 
{
	static public TimeZone TIMEZONE = TimeZone.getDefault();
	
	static public int TIMEZONE_OFFSET = TIMEZONE.getRawOffset();
	
}
