/*
 * Presents the results of a web image search as a pseudo blog, so the same views that show blogs
 * can show them. setSearchResponse turns each search result into a Photo with a thumbnail and a
 * full-size variant, packs every photo into one synthetic Post, and picks a random photo's
 * thumbnail as the avatar. The other getters read the state it leaves behind, so they return null
 * until it has been called.
 */
package com.galreza.stumblr.net;

import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.Post;
import com.galroto.search.SearchResponse;
import com.galroto.search.SearchResult;
import com.galreza.stumblr.view.util.PageList;

import java.io.IOException;
import java.util.HashSet;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class CloudMobileBlog extends MobileBlog {

	private SearchResponse	searchResponse;
	private Post			post;
	private String			avatarUrl;

	public CloudMobileBlog() {
		super("CloudSearch");
	}

	public SearchResponse getSearchResponse() {
		return searchResponse;
	}

	public void setSearchResponse(SearchResponse rsp) {
		// The display name comes from the query term, so a search for "cats" is titled "Web:
		// cats".
		name = "Web: " + rsp.getQuery().getTerm();
		this.searchResponse = rsp;
		post = new Post();

		post.setReblog_key(null);
		PageList<Photo> photos = new PageList<Photo>();
		
		for (SearchResult r : rsp.getBossresponse().getSearchResults().getResults()) {
			Photo.AltSize large = new Photo.AltSize();
			Photo.AltSize small = new Photo.AltSize();

			large.setUrl(r.getUrl());
			large.setHeight(r.getHeight());
			large.setWidth(r.getWidth());

			small.setUrl(r.getThumbnailurl());
			small.setHeight(r.getThumbnailheight());
			small.setWidth(r.getThumbnailwidth());

			Photo p = new Photo();
			// The thumbnail goes first because the avatar below reads index 0.
			p.setAlt_sizes(new Photo.AltSize[] { small, large });
			p.setOriginal_size(large);
			// The abstract falls back to the referer click URL. trim drops the leading newline
			// when the title is empty, and drops the whole caption to "" when both parts are
			// empty.
			p.setCaption((Strings.ifNull(r.getTitle(), "") + "\n" + Strings.ifNull(r.getAbstract(),
					r.getRefererclickurl())).trim());
			p.setPostUrl(r.getClickurl());
			p.setPostUrl(r.getUrl());

			photos.add(p);
		}
		
		Photo randomAvatar = photos.random();
		// A null pick leaves avatarUrl null, and all three avatar getters then return null.
		avatarUrl = randomAvatar == null ? null : randomAvatar.getAlt_sizes()[0].getUrl();

		post.setPhotos(photos.toArray(new Photo[0]));
	}

	@Override
	public String getTitle() {
		return name;
	}

	@Override
	public String getLongName() {
		return name;
	}

	@Override
	public String getAvatarUrl() {
		return avatarUrl;
	}

	@Override
	public String getSmallAvatarUrl() {
		return avatarUrl;
	}

	@Override
	public String getTinyAvatarUrl() {
		return avatarUrl;
	}

	@Override
	public Post[] getImagePosts(int max) throws JsonParseException, JsonMappingException, IOException {
		return getImagePosts(0, max);
	}

	@Override
	public Post[] getImagePosts(int pageNumber, int max) throws JsonParseException, JsonMappingException, IOException {
		// Every page number and limit yields the same single post holding all result photos.
		return new Post[] { post };
	}

	@Override
	public HashSet<String> getFollowing() throws IOException {
		return new HashSet<String>();
	}

	@Override
	public int getPosts() {
		// One post, matching what getImagePosts returns.
		return 1;
	}

}
