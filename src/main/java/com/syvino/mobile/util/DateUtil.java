/*
 * Builds day/month/year and hour:minute strings from millisecond times or Calendars, reusing
 * static shared objects: one StringBuffer, one Date and the work Calendar serve several calls, and
 * getNow hands out one shared Calendar. Only createDate(Calendar) and createDate2 are
 * synchronized, so the others can interleave on the shared buffer. Each method returns
 * sb.toString(), a separate String that later calls do not alter.
 */
package com.syvino.mobile.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {
  public static final TimeZone time_zone = TimeZone.getDefault();
  public static final Calendar work = Calendar.getInstance(time_zone);
  private static StringBuffer sb = new StringBuffer();
  private static Date date = new Date();
  private static Calendar now = Calendar.getInstance();
  private static long cal_today_ms,cal_now_ms;

  /**
   * 24-hour clock from HOUR_OF_DAY, read in time_zone through the work calendar.
   */
  public static String createTime24(long time) {
    sb.setLength(0);
    date.setTime(time);
    work.setTime(date);
    sb.setLength(0);
    int hour = work.get(Calendar.HOUR_OF_DAY);
    sb.append(TextFormat.two_d(hour));
    sb.append(":");
    sb.append(TextFormat.two_d(work.get(Calendar.MINUTE)));
    return sb.toString();
  }

  /**
   * Twelve-hour clock: Calendar.HOUR runs 0 to 11 and 0 is shown as 12, so 00:15 and 12:15 both
   * show hour 12, with no AM/PM marker. With clean false the time is appended to what sb already
   * holds.
   */
  private static String createTime(StringBuffer sb, Calendar calendar, boolean clean) {
    if (clean) sb.setLength(0);
    int hour = calendar.get(Calendar.HOUR);
    if (hour==0) hour = 12;
    sb.append(TextFormat.two_d(hour));
    sb.append(":");
    sb.append(TextFormat.two_d(calendar.get(Calendar.MINUTE)));
    return sb.toString();
  }

  public static String createDate(long time) {
    return createDate2(time);
  }

  public static synchronized String createDate(Calendar work) {
    sb.setLength(0);
    sb.append(TextFormat.two_d(work.get(Calendar.DAY_OF_MONTH)));
    sb.append("/");
    sb.append(TextFormat.two_d(work.get(Calendar.MONTH) + 1));
    sb.append("/");
    sb.append(TextFormat.two_d(work.get(Calendar.YEAR)));
    return sb.toString();
  }

  public static String createTime(Calendar calendar) {
    sb.setLength(0);
    int hour = calendar.get(Calendar.HOUR);
    if (hour==0) hour = 12;
    sb.append(TextFormat.two_d(hour));
    sb.append(":");
    sb.append(TextFormat.two_d(calendar.get(Calendar.MINUTE)));
    return sb.toString();
  }

  /**
   * Date and twelve-hour time go into the shared sb without clearing between them, giving the
   * date, a space, then the time.
   */
  public static String createDatetime2(long time) {
    date.setTime(time);
    work.setTime(date);
    sb.setLength(0);
    createDate0(sb, work, false);
    sb.append(" ");
    createTime(sb, work,false);
    return sb.toString();
  }

  /**
   * A null buffer is replaced by a new one; clean clears a passed buffer first, otherwise the date
   * is appended and the whole buffer text returned.
   */
  public static String createDate0(StringBuffer sb, Calendar calendar, boolean clean) {
    if (sb == null) {
      sb = new StringBuffer();
    }
    if (clean) sb.setLength(0);
    sb.append(TextFormat.two_d(calendar.get(Calendar.DAY_OF_MONTH)));
    sb.append("/");
    sb.append(TextFormat.two_d(calendar.get(Calendar.MONTH) + 1));
    sb.append("/");
    sb.append(TextFormat.two_d(calendar.get(Calendar.YEAR)));
    return sb.toString();
  }

  private static synchronized String createDate2(long time) {
    date.setTime(time);
    work.setTime(date);
    sb.setLength(0);
    sb.append(TextFormat.two_d(work.get(Calendar.DAY_OF_MONTH)));
    sb.append("/");
    sb.append(TextFormat.two_d(work.get(Calendar.MONTH) + 1));
    sb.append("/");
    sb.append(TextFormat.two_d(work.get(Calendar.YEAR)));
    return sb.toString();
  }

  /**
   * Recomputes only when the clock is more than 60000 ms from cal_today_ms, and always returns the
   * same shared now instance, so callers see each other's changes. now_inc modulo one_day
   * (86,400,000) is milliseconds since local midnight: 3,723,000 gives hour 1, minute 2, second 3,
   * while milliseconds stay as setTimeInMillis left them.
   */
  public static Calendar getNow() {
    final long one_day = (24 * 60 * 60 * 1000);
    long now_ms = (long)System.currentTimeMillis();
    if (Math.abs(now_ms - cal_today_ms) > 60000L) {
      // The zone offset includes daylight saving. Example: 13:30 UTC with a +1 h offset gives hour
      // 14 and minute 30. The date in now is set from the current time as well.
      now.setTimeInMillis(now_ms);
      long now_inc = now_ms + time_zone.getOffset(now_ms);
      long remain_millis = (now_inc % one_day);
      int hour = (int)(remain_millis / 3600000L);
      now.set(Calendar.HOUR_OF_DAY,hour);
      remain_millis = (remain_millis % 3600000L);
      int minute = (int)remain_millis / 60000;
      now.set(Calendar.MINUTE,minute);
      remain_millis = (remain_millis % 60000L);
      int second = (int)remain_millis / 1000;
      now.set(Calendar.SECOND,second);
      cal_now_ms = now_ms;
    }
    return now;
  }

}
