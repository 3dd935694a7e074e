package com.galreza.stumblr.view.util;

import android.content.res.Resources;

import com.galreza.stumblr.mobile.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * How long ago (or from now) a time is, in words: "now", "5 minutes ago", "yesterday", "in 2
 * hours"...
 */
public class Days {

	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	public static String getDaysString(Resources res, long time, Locale locale) {
		return getDaysString(res, time, locale, Long.MAX_VALUE, null);
	}

	/**
	 * As getDaysString(res, time, locale), but a time more than maxDays days away is given as its
	 * date in datePattern.
	 */
	public static String getDaysString(Resources res, long time, Locale locale, long maxDays, String datePattern) {
		long diff = System.currentTimeMillis() - time;
		long span = Math.abs(diff);
		if (datePattern != null && span / DAY > maxDays) {
			return new SimpleDateFormat(datePattern, locale).format(new Date(time));
		}
		if (span < 10 * SECOND) {
			return res.getString(R.string.now);
		}
		if (diff > 0) {
			if (diff < MINUTE) {
				return res.getString(R.string.lessthanoneminuteago);
			} else if (diff < HOUR) {
				return res.getString(R.string.minutesago, (int) (diff / MINUTE));
			} else if (diff < DAY) {
				return res.getString(R.string.hoursago, (int) (diff / HOUR));
			} else if (diff < 2 * DAY) {
				return res.getString(R.string.yesterday);
			}
			return res.getString(R.string.daysago, (int) (diff / DAY));
		}
		if (span < HOUR) {
			return res.getString(R.string.minutesfromnow, (int) Math.max(1, span / MINUTE));
		} else if (span < DAY) {
			return res.getString(R.string.hoursfromnow, (int) (span / HOUR));
		}
		return res.getString(R.string.daysfromnow, (int) (span / DAY));
	}
}
