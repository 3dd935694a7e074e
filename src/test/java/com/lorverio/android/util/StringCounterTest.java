package com.lorverio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringCounterTest {

	@Test
	public void listedWordsGiveAnOverageUntilReset() {
		StringCounter counter = new StringCounter();
		counter.add("nsfw", 0, false);
		counter.add("gay", 0, true);

		assertEquals(0.0, counter.inspect("kittens and puppies", true).getOverage(), 0.0);
		// inside a host name
		assertTrue(counter.inspect("mynsfwpics.example", true).getOverage() > 0.0);
		counter.resetRegisters();
		assertEquals(0.0, counter.getOverage(), 0.0);
		// a whole-word entry does not count inside another word, but does on its own
		assertEquals(0.0, counter.inspect("megayacht.example", true).getOverage(), 0.0);
		assertTrue(counter.inspect("gay pride", true).getOverage() > 0.0);
		counter.resetRegisters();
		// titles are read word by word
		assertEquals(0.0, counter.inspect("mynsfwpics", false).getOverage(), 0.0);
		assertTrue(counter.inspect("my nsfw pics", false).getOverage() > 0.0);
	}
}
