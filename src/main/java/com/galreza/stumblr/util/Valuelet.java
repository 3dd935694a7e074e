/*
 * Plain holder for one list row: a drawable resource id (-1 means none), an image URL, up to five
 * text lines and any attached value.
 */
package com.galreza.stumblr.util;

public class Valuelet {
	public int    imageResourceId=-1;
	public String imageUrl;
	public String first;
	public String second;
	public String third;
	public String fourth;
	public String fifth;
	public Object value;
}
