/*
 * Holds the three renditions Instagram gives for one image, each an InstagramThumb with a url and
 * a size. The underscored setter names make Jackson's bean properties match the JSON keys
 * low_resolution, thumbnail and standard_resolution, so renaming a setter breaks the mapping.
 */
package com.galroto.search;

public class InstagramImage {
	private InstagramThumb low_resolution;
	private InstagramThumb thumbnail;
	private InstagramThumb standard_resolution;
	public InstagramThumb getLow_resolution() {
		return low_resolution;
	}
	public void setLow_resolution(InstagramThumb low_resolution) {
		this.low_resolution = low_resolution;
	}
	public InstagramThumb getThumbnail() {
		return thumbnail;
	}
	public void setThumbnail(InstagramThumb thumbnail) {
		this.thumbnail = thumbnail;
	}
	public InstagramThumb getStandard_resolution() {
		return standard_resolution;
	}
	public void setStandard_resolution(InstagramThumb standard_resolution) {
		this.standard_resolution = standard_resolution;
	}
	
}
