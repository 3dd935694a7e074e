package com.lorverio.android.util;

/**
 * An id with two values, as shown by TupleAdapter.
 */
public class Tuple<A, B, C> {
	public A id;
	public B first;
	public C second;

	public Tuple(A id, B first, C second) {
		this.id = id;
		this.first = first;
		this.second = second;
	}

	public A getId() {
		return id;
	}
}
