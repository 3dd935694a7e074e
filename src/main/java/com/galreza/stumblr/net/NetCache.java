/*
 * Fetches JSON from a URL through the shared JTumblr ObjectMapper and keeps the decoded result as
 * a file in the app's cache directory. A cached file younger than three minutes is read instead of
 * the network; otherwise the URL is fetched and the file rewritten. The two methods differ only in
 * what names the cache file.
 */
package com.galreza.stumblr.net;

import android.content.Context;

import com.lorverio.jtumblr.JTumblr;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class NetCache {
	/**
	 * 1000*60*3 = 180000 ms, that is three minutes.
	 */
	private static final long cacheTime = 1000*60*3;

	public static <T> T getObject(Context context, String url, Class<T> cls) throws JsonParseException, JsonMappingException, IOException {
		T result;
		ObjectMapper mapper = JTumblr.instance.getObjectMapper();
		// The file name depends only on the URL's hash code, as "f" + hashCode + ".net.json".
		final File file = new File(context.getCacheDir(), "f" + url.hashCode() + ".net.json");
		if(file.exists() && file.lastModified() > System.currentTimeMillis() - cacheTime) {
			result = mapper.readValue(file, cls);
		}
		else {
			result = mapper.readValue(new URL(url), cls);
			// Writing the file also renews its modification time, which starts the next
			// three-minute window. Fetch or parse failures propagate and leave any older file in
			// place.
			mapper.writeValue(file, result);
		}
		return result;
	}

	public static <T> T getObject(Context context, String key, String url, Class<T> cls) throws JsonParseException, JsonMappingException, IOException {
		T result;
		ObjectMapper mapper = JTumblr.instance.getObjectMapper();
		// Named from a caller-chosen key rather than the URL, with its own suffix, so these
		// entries never share a file with the URL-keyed ones above.
		final File file = new File(context.getCacheDir(), "f" + key.hashCode() + ".knet.json");
		if(file.exists() && file.lastModified() > System.currentTimeMillis() - cacheTime) {
			result = mapper.readValue(file, cls);
		}
		else {
			result = mapper.readValue(new URL(url), cls);
			mapper.writeValue(file, result);
		}
		return result;
	}
}
