/*
 * Checks that Dates.parse reads text with quoted-literal separators and returns null for
 * unparsable or null input instead of throwing. It also checks that Dates.format writes the same
 * instant as month, day, year, hour, minute, second.
 */
package com.lorverio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DatesTest {

	@Test
	public void parseGivesNullInsteadOfThrowing() {
		String pattern = "yyyy-MM-dd'T'HH':'mm':'ss";
		Date d = Dates.parse("2013-04-05T06:07:08", pattern);
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		assertEquals(2013, c.get(Calendar.YEAR));
		assertEquals(7, c.get(Calendar.MINUTE));
		assertNull(Dates.parse("yesterday", pattern));
		assertNull(Dates.parse(null, pattern));
		assertEquals("04052013060708", Dates.format(d, "MMddyyyyHHmmss"));
	}
}
