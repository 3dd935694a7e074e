package com.galroto.search;

import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Client for Flickr's photo search (REST, JSON). A failed search, including one that Flickr
 * answers with stat "fail", gives null.
 */
public class Flickr {
	public static final String SERVER = "http://api.flickr.com/services/rest/";

	public static final int PAGE_SIZE = 20;

	public static final Flickr instance = new Flickr("YOUR_FLICKR_API_KEY");

	private String apiKey;
	private ObjectMapper mapper;

	public Flickr(String apiKey) {
		this.apiKey = apiKey;
		mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * Photos matching the text; page counts from 1. With filter on, safe_search=1 (safe only),
	 * else 3 (restricted too).
	 */
	public FlickrResponse search(Context context, String text, int page, boolean filter, boolean fileCache) {
		FlickrResponse result = null;
		try {
			String url = SERVER + "?method=flickr.photos.search&api_key=" + apiKey + "&text=" + URLEncoder.encode(text, "UTF-8")
					+ "&page=" + page + "&per_page=" + PAGE_SIZE + "&safe_search=" + (filter ? 1 : 3) + "&media=photos&format=json&nojsoncallback=1";
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpResponse response = httpclient.execute(new HttpGet(url));
				result = mapper.readValue(response.getEntity().getContent(), FlickrResponse.class);
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			if (!"ok".equals(result.getStat())) {
				result = null;
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "search", e);
		}
		return result;
	}
}
