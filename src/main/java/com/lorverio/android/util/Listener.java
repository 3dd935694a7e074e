package com.lorverio.android.util;

/**
 * Progress of a source S that reports values V.
 */
public interface Listener<S, V> {
	void started(S source);

	void update(S source, V value);

	void completed(S source);
}
