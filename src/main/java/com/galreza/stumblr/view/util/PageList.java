package com.galreza.stumblr.view.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

/**
 * A list read a page at a time: items(page, size) reads a page and makes it the current one,
 * next() reads the page after the current one.
 */
public class PageList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;
	private static final Random RANDOM = new Random();

	private int page = -1;
	private int pageSize = 20;

	public PageList() {
		super();
	}

	public PageList(Collection<? extends T> items) {
		super(items);
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * True when items lie beyond the current page at this page size.
	 */
	public boolean hasMorePages(int pageSize) {
		return (page + 1) * pageSize < size();
	}

	/**
	 * The items of page (from 0), which becomes the current page; empty beyond the end.
	 */
	public List<T> items(int page, int pageSize) {
		this.page = page;
		int from = Math.min(size(), Math.max(0, page) * pageSize);
		int to = Math.min(size(), from + pageSize);
		return new ArrayList<T>(subList(from, to));
	}

	/**
	 * The page after the current one, at the size set by setPageSize.
	 */
	public List<T> next() {
		return items(page + 1, pageSize);
	}

	/**
	 * Any one item, or null when there are none.
	 */
	public T random() {
		return isEmpty() ? null : get(RANDOM.nextInt(size()));
	}
}
