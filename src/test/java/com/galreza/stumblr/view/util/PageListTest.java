/*
 * Pages through five numbers two at a time: items gives the first page, next steps on to 3 and 4,
 * then 5, then an empty list, and hasMorePages turns false at the end. An empty list gives null
 * for random.
 */
package com.galreza.stumblr.view.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PageListTest {

	@Test
	public void pagesStepThroughTheListAsViewSeedReadsIt() {
		PageList<Integer> list = new PageList<Integer>(Arrays.asList(1, 2, 3, 4, 5));
		list.setPageSize(2);
		assertEquals(Arrays.asList(1, 2), list.items(0, 2));
		assertTrue(list.hasMorePages(2));
		assertEquals(Arrays.asList(3, 4), list.next());
		assertEquals(Arrays.asList(5), list.next());
		assertFalse(list.hasMorePages(2));
		assertTrue(list.next().isEmpty());
		assertNull(new PageList<Integer>().random());
	}
}
