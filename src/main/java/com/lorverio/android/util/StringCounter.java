package com.lorverio.android.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts listed words in a text. Each word has a number of occurrences it is allowed; the
 * overage is the sum of the counts above those allowances, so any nonzero overage means a listed
 * word occurred too often.
 */
public class StringCounter {

	private static class Entry {
		String word;
		int allowed;
		boolean wholeWord;
		int count;
	}

	private final List<Entry> entries = new ArrayList<Entry>();

	/**
	 * wholeWord: the word counts only where it stands alone (not inside a longer word), even when
	 * inspect is asked to look inside words.
	 */
	public void add(String word, int allowed, boolean wholeWord) {
		Entry e = new Entry();
		e.word = word;
		e.allowed = allowed;
		e.wholeWord = wholeWord;
		entries.add(e);
	}

	public void resetRegisters() {
		for (Entry e : entries) {
			e.count = 0;
		}
	}

	/**
	 * Adds the occurrences in text to the registers. With insideWords the words that are not
	 * whole-word-only are also counted inside longer words (host names run words together);
	 * otherwise every word counts only where it stands alone.
	 */
	public StringCounter inspect(String text, boolean insideWords) {
		if (text != null) {
			for (Entry e : entries) {
				if (e.word == null || e.word.length() == 0) {
					continue;
				}
				boolean anywhere = insideWords && !e.wholeWord;
				int from = 0;
				int at;
				while ((at = text.indexOf(e.word, from)) >= 0) {
					int end = at + e.word.length();
					if (anywhere || (isBoundary(text, at - 1) && isBoundary(text, end))) {
						e.count++;
					}
					from = at + 1;
				}
			}
		}
		return this;
	}

	private static boolean isBoundary(String text, int i) {
		return i < 0 || i >= text.length() || !Character.isLetterOrDigit(text.charAt(i));
	}

	public double getOverage() {
		double overage = 0;
		for (Entry e : entries) {
			overage += Math.max(0, e.count - e.allowed);
		}
		return overage;
	}
}
