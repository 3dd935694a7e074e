package com.galroto.px;

import android.content.Context;

import com.lorverio.android.util.Tuple;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Client for the 500px API v1: photo streams by feature and category, search, a user's photos,
 * favourites, profile and friends. Pages are counted from 0 by the callers and from 1 by the API.
 * A failed request throws an IOException; the mapper also reads and writes the beans for the
 * screens (parseString, toString).
 */
public class Service500 {
	public static final String SERVER = "http://api.500px.com/v1";

	/**
	 * The feature streams by category code: id is the code, first the API feature name, second
	 * the label that starts a "<label>, <only or All>, <exclude or None>" term.
	 */
	public static final Map<Integer, Tuple<Integer, String, String>> FEATURES;

	private static final Map<Integer, String> CATEGORIES;

	public static final Service500 instance = new Service500("YOUR_500PX_CONSUMER_KEY");

	static {
		Map<Integer, Tuple<Integer, String, String>> features = new HashMap<Integer, Tuple<Integer, String, String>>();
		String[][] names = { { "popular", "Popular" }, { "upcoming", "Upcoming" }, { "editors", "Editors" },
				{ "fresh_today", "Fresh" } };
		for (int i = 0; i < names.length; i++) {
			features.put(i + 1, new Tuple<Integer, String, String>(i + 1, names[i][0], names[i][1]));
		}
		FEATURES = Collections.unmodifiableMap(features);

		Map<Integer, String> categories = new LinkedHashMap<Integer, String>();
		categories.put(10, "Abstract");
		categories.put(11, "Animals");
		categories.put(5, "Black and White");
		categories.put(1, "Celebrities");
		categories.put(9, "City and Architecture");
		categories.put(15, "Commercial");
		categories.put(16, "Concert");
		categories.put(20, "Family");
		categories.put(14, "Fashion");
		categories.put(2, "Film");
		categories.put(24, "Fine Art");
		categories.put(23, "Food");
		categories.put(3, "Journalism");
		categories.put(8, "Landscapes");
		categories.put(12, "Macro");
		categories.put(18, "Nature");
		categories.put(7, "People");
		categories.put(19, "Performing Arts");
		categories.put(17, "Sport");
		categories.put(6, "Still Life");
		categories.put(21, "Street");
		categories.put(26, "Transportation");
		categories.put(13, "Travel");
		categories.put(22, "Underwater");
		categories.put(27, "Urban Exploration");
		categories.put(25, "Wedding");
		categories.put(0, "Uncategorized");
		CATEGORIES = Collections.unmodifiableMap(categories);
	}

	private String consumerKey;
	private ObjectMapper mapper;

	public Service500(String consumerKey) {
		this.consumerKey = consumerKey;
		mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/** The photo categories by their API id; the names are the values of the only parameter. */
	public static Map<Integer, String> getCategories() {
		return CATEGORIES;
	}

	/** Popular photos of one category. */
	public StreamResponse getCategory(String category, int page, int rpp, int imageSize, String sort) throws IOException {
		return getStream("popular", category, null, page, rpp, imageSize, sort);
	}

	public StreamResponse getCategory(Context context, String category, int page, int rpp, int imageSize, String sort) throws IOException {
		return getCategory(category, page, rpp, imageSize, sort);
	}

	public SearchResponse find(String term, int page, int rpp, int imageSize, String sort) throws IOException {
		String url = SERVER + "/photos/search?term=" + encode(term) + paging(page, rpp, imageSize, sort);
		return get(url, SearchResponse.class);
	}

	public SearchResponse find(Context context, String term, int page, int rpp, int imageSize, String sort) throws IOException {
		return find(term, page, rpp, imageSize, sort);
	}

	public StreamResponse getStream(String feature, int page, int rpp, int imageSize, String sort) throws IOException {
		return getStream(feature, null, null, page, rpp, imageSize, sort);
	}

	public StreamResponse getStream(Context context, String feature, int page, int rpp, int imageSize, String sort) throws IOException {
		return getStream(feature, page, rpp, imageSize, sort);
	}

	/** A feature stream limited to one category (only) and without another (exclude); null leaves either out. */
	public StreamResponse getStream(String feature, String only, String exclude, int page, int rpp, int imageSize, String sort) throws IOException {
		StringBuilder url = new StringBuilder(SERVER).append("/photos?feature=").append(encode(feature));
		if (only != null) {
			url.append("&only=").append(encode(only));
		}
		if (exclude != null) {
			url.append("&exclude=").append(encode(exclude));
		}
		url.append(paging(page, rpp, imageSize, sort));
		return get(url.toString(), StreamResponse.class);
	}

	public StreamResponse getStream(Context context, String feature, String only, String exclude, int page, int rpp, int imageSize, String sort) throws IOException {
		return getStream(feature, only, exclude, page, rpp, imageSize, sort);
	}

	/** A per-user feature stream, e.g. "user_favorites". */
	public StreamResponse getStream(String feature, int userId, int page, int rpp, int imageSize, String sort) throws IOException {
		String url = SERVER + "/photos?feature=" + encode(feature) + "&user_id=" + userId + paging(page, rpp, imageSize, sort);
		return get(url, StreamResponse.class);
	}

	public StreamResponse getUserStream(int userId, int page, int rpp, int imageSize, String sort) throws IOException {
		return getStream("user", userId, page, rpp, imageSize, sort);
	}

	/** The full profile; users/show wraps it in a "user" field. */
	public User getUser(int id) throws IOException {
		JsonNode node = get(SERVER + "/users/show?id=" + id, JsonNode.class);
		return mapper.readValue(node.get("user"), User.class);
	}

	public FriendsResponse getUserFriends(int id, int page, int rpp) throws IOException {
		String url = SERVER + "/users/" + id + "/friends?page=" + (page + 1) + "&rpp=" + rpp;
		return get(url, FriendsResponse.class);
	}

	public <T> T parseString(String json, Class<T> type) throws IOException {
		return mapper.readValue(json, type);
	}

	public String toString(Object value) throws IOException {
		return mapper.writeValueAsString(value);
	}

	private String paging(int page, int rpp, int imageSize, String sort) throws IOException {
		StringBuilder b = new StringBuilder();
		b.append("&page=").append(page + 1).append("&rpp=").append(rpp).append("&image_size=").append(imageSize);
		if (sort != null) {
			b.append("&sort=").append(encode(sort));
		}
		return b.toString();
	}

	private static String encode(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** A GET with the consumer key; any answer but 200 is an IOException. */
	private <T> T get(String url, Class<T> type) throws IOException {
		HttpGet get = new HttpGet(url + "&consumer_key=" + consumerKey);
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse response = httpclient.execute(get);
			int status = response.getStatusLine().getStatusCode();
			if (status != 200) {
				response.getEntity().consumeContent();
				throw new IOException("500px " + status + " " + response.getStatusLine().getReasonPhrase());
			}
			return mapper.readValue(response.getEntity().getContent(), type);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
