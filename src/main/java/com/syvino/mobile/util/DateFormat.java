/*
 * Turns a millisecond time into text by loading it into one static Calendar and passing day,
 * month, year, hour and minute to TextFormat patterns. The int overloads pick a pattern, with
 * unknown codes falling back to the date-time one, and route to format(String, long, TimeZone);
 * SHORTDATE instead fills a month name and day itself. The calendar, its recorded zone and the
 * patterns are static state shared by every caller with no locking.
 */
package com.syvino.mobile.util;

import com.syvino.mobile.CalendarUtil;
import com.syvino.mobile.lang.System2;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateFormat {
  public static final int DATE      = 0;
  public static final int TIME      = 1;
  public static final int DATETIME  = 2;
  public static final int SHORTDATE = 3;
  public static final int SHORTTIME = 4;

  /**
   * Placeholder numbers index the array built in format(String, long, TimeZone): 0 day, 1 month
   * counted from 1, 2 year, 3 hour of day, 4 minute.
   */
  private static String DATE_FORMAT      = "{0,z}/{1,z}/{2}";
  private static String TIME_FORMAT      = "{3,z}:{4,z}";
  private static String DATETIME_FORMAT  = "{0,z}/{1,z}/{2} {3,z}:{4,z}";
  private static String SHORTDATE_FORMAT = "{0} {1}";

  private static TimeZone current_timezone;
  private static final Calendar CALENDAR = Calendar.getInstance();

  public DateFormat() {
  }

  /**
   * Replaces three patterns for every later caller; SHORTDATE_FORMAT is not changeable here.
   */
  public static void setFormat(String date, String time, String datetime) {
    DateFormat.DATE_FORMAT = date;
    DateFormat.TIME_FORMAT = time;
    DateFormat.DATETIME_FORMAT = datetime;
  }

  public static String format(int format, long time) {
    return format(format,time,TimeZone.getDefault());
  }

  public static String format(int format, long time, TimeZone zone) {
    String fmt;
    String months[] = null;

    switch(format) {
      case DATE:
        fmt = DATE_FORMAT;
        break;
      case TIME:
        fmt = TIME_FORMAT;
        break;
      case DATETIME:
        fmt = DATETIME_FORMAT;
        break;
      case SHORTDATE:
        fmt = SHORTDATE_FORMAT;
        // Sets the zone and records it in current_timezone, so a later format(String, ...) call
        // resets it when its zone differs.
        CALENDAR.setTimeZone(zone);
        current_timezone = zone;
        CALENDAR.setTime(new Date(time));
        // Calendar.MONTH counts from 0, so this array is indexed 0 to 11 and needs a name in each
        // of those slots.
        months = (String[])System2.getAttribute("months");
        return TextFormat.format(fmt,new Object[] {
          months[CALENDAR.get(Calendar.MONTH)],new Integer(CALENDAR.get(Calendar.DAY_OF_MONTH))
        });
      default:
        fmt = DATETIME_FORMAT;
        break;
    }
    return format(fmt,time,zone);
  }

  public static String format(String fmt, long time) {
    return format(fmt,time,CalendarUtil.TIMEZONE);
  }

  public static String format(String fmt, long time, TimeZone zone) {
    // Zones are compared by reference, so the calendar is reset only when a different object is
    // passed.
    if (current_timezone != zone) {
      CALENDAR.setTimeZone(zone);
      current_timezone = zone;
    }
    CALENDAR.setTime(new Date(time));
    return TextFormat.format(fmt,new Object[] {
      new Integer(CALENDAR.get(Calendar.DAY_OF_MONTH)),
      new Integer(CALENDAR.get(Calendar.MONTH)+1),
      new Integer(CALENDAR.get(Calendar.YEAR)),
      new Integer(CALENDAR.get(Calendar.HOUR_OF_DAY)),
      new Integer(CALENDAR.get(Calendar.MINUTE))
    });
  }
}
