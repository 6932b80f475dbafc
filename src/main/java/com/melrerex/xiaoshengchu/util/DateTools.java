package com.melrerex.xiaoshengchu.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Times are in milliseconds, days and years in the device's time zone. */
public class DateTools {

	public static String timestampToStr(long time, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	public static boolean isToday(long time) {
		return isNDaysAgo(time, 0);
	}

	/** True when time falls on the calendar day n days before today. */
	public static boolean isNDaysAgo(long time, int n) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, -n);
		Calendar other = Calendar.getInstance();
		other.setTimeInMillis(time);
		return day.get(Calendar.YEAR) == other.get(Calendar.YEAR)
				&& day.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isThisYear(long time) {
		Calendar other = Calendar.getInstance();
		other.setTimeInMillis(time);
		return Calendar.getInstance().get(Calendar.YEAR) == other.get(Calendar.YEAR);
	}
}
