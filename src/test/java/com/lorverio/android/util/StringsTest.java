/*
 * Checks the Strings helpers: blank text counted as null, join with an inclusive end index capped
 * at the last element, fixed-width split, and file and safe names derived from URLs and titles.
 */
package com.lorverio.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringsTest {

	@Test
	public void blankCountsAsNull() {
		assertTrue(Strings.isNull(null));
		assertTrue(Strings.isNull("  "));
		assertFalse(Strings.isNull(" a "));
		assertEquals("name", Strings.ifNull(" ", "name"));
		assertEquals("title", Strings.ifNull("title", "name"));
	}

	@Test
	public void joinTakesAnInclusiveEndAndCapsIt() {
		String[] words = { "red", "fox", "cub" };
		// An end of words.length still gives all three words, because the end is inclusive and a
		// value past the last index is cut back to it. End 1 gives two words and end 0 gives one.
		assertEquals("red, fox, cub", Strings.join(words, 0, words.length, ", "));
		// the shortened-tag retries of PhotoFetcher
		assertEquals("red fox", Strings.join(words, 0, 1, " "));
		assertEquals("red", Strings.join(words, 0, 0, " "));
		assertEquals("fox cub", Strings.join(words, 1, 9, " "));
		assertEquals("", Strings.join(null, 0, 3, " "));
		// Split cuts every two characters and leaves the remainder as a shorter last piece: five
		// characters give "ab", "cd", "e".
		assertArrayEquals(new String[] { "ab", "cd", "e" }, Strings.split("abcde", 2));
		assertEquals("a.b.c", Strings.join(Strings.split("abc", 1), 0, 3, "."));
	}

	@Test
	public void fileNamesAreSafeAndTheSameForTheSameUrl() {
		String url = "http://media.example/a/b/photo_1280.png?x=1";
		String name = Strings.getFileName(url, true, ".jpg");
		assertEquals(name, Strings.getFileName(url, true, ".jpg"));
		assertTrue(name, name.endsWith("photo_1280.png"));
		assertNotEquals(name, Strings.getFileName("http://other.example/photo_1280.png", true, ".jpg"));
		assertEquals("photo.jpg", Strings.getFileName("http://media.example/x/photo", ".jpg"));
		// The replace drops a leading hex run and its underscore, leaving the bare last path
		// segment, with no extension added because it is null.
		assertEquals("photo", Strings.getFileName("http://media.example/x/photo", true, null).replaceFirst("^[0-9a-f]+_", ""));
		assertFalse(Strings.getFileName("http://media.example/", ".jpg").contains("/"));
		assertEquals("My_Blog__a_b", Strings.safeName("My Blog: a/b"));
		assertEquals("My Blog_ a_b", Strings.safeName("My Blog: a/b", true));
	}
}
