/*
 * One image size; Jackson fills the public height, url and width fields directly.
 */
package com.galroto.search;

public class InstagramThumb {
	public int height;
	public String url;
	public int width;
}
