package com.galreza.stumblr.tasks;

/**
 * Told when a job or task of type T starts, finishes or fails.
 */
public interface Callback<T> {
	void started(T item);

	void finished(T item);

	void failed(T item);
}
