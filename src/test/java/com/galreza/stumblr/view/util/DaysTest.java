/*
 * Checks how times are put into words relative to now: now, minutes ago, yesterday, days ago and
 * hours from now, using the app's own strings so the expected text follows the resources. With a
 * limit of 30 days and a date pattern, a time older than the limit comes out as its formatted
 * date, while 3 days ago is still words.
 */
package com.galreza.stumblr.view.util;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.galreza.stumblr.mobile.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaysTest {

	private static final long MINUTE = 60000L;
	/**
	 * One day is 24 × 60 × 60000 = 86,400,000 milliseconds.
	 */
	private static final long DAY = 24 * 60 * MINUTE;

	@Test
	public void recentTimesInWordsAndOldOnesAsDates() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		long now = System.currentTimeMillis();
		assertEquals(res.getString(R.string.now), Days.getDaysString(res, now, Locale.US));
		// The extra second keeps the time clear of the 5-minute boundary, so it still reads as 5
		// minutes ago.
		assertEquals(res.getString(R.string.minutesago, 5), Days.getDaysString(res, now - 5 * MINUTE - 1000, Locale.US));
		assertEquals(res.getString(R.string.yesterday), Days.getDaysString(res, now - DAY - MINUTE, Locale.US));
		assertEquals(res.getString(R.string.daysago, 40), Days.getDaysString(res, now - 40 * DAY - MINUTE, Locale.US));
		// Two hours and one minute ahead reads as 2 hours from now.
		assertEquals(res.getString(R.string.hoursfromnow, 2), Days.getDaysString(res, now + 2 * 60 * MINUTE + MINUTE, Locale.US));
		// beyond maxDays the date itself
		assertEquals("January 02, 2001", Days.getDaysString(res, new java.util.GregorianCalendar(2001, 0, 2).getTimeInMillis(), Locale.US, 30L, "MMMMM dd, yyyy"));
		// Three days is within the 30-day limit, so words are kept instead of the date.
		assertEquals(res.getString(R.string.daysago, 3), Days.getDaysString(res, now - 3 * DAY - MINUTE, Locale.US, 30L, "MMMMM dd, yyyy"));
	}
}
