package com.galroto.search;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Client for Yahoo BOSS v2 search (web, images and blogs), signed with two-legged OAuth. The
 * answer carries the query it was made for. A failed request throws an IOException.
 */
public class YahooSearch {
	public static final String SERVER = "http://yboss.yahooapis.com/ysearch";

	private CommonsHttpOAuthConsumer consumer;
	private ObjectMapper mapper;

	public YahooSearch() {
		consumer = new CommonsHttpOAuthConsumer("YOUR_BOSS_CONSUMER_KEY", "YOUR_BOSS_CONSUMER_SECRET");
		mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/** Searches the query's service. */
	public SearchResponse execute(Query query) throws IOException {
		return execute(query, query.service());
	}

	public SearchResponse execute(Context context, Query query) throws IOException {
		return execute(query);
	}

	/** Searches blogs only, on the query's sites. */
	public SearchResponse findBlogs(Context context, Query query) throws IOException {
		return execute(query, "blogs");
	}

	/**
	 * For example service "web", term "red cats", sites "tumblr.com", filter on, count 50 gives
	 * SERVER + "/web?q=red%20cats&format=json&start=0&count=50&sites=tumblr.com&filter=-porn".
	 * Images filter with "yes" or "no".
	 */
	public String build(Query query, String service) throws IOException {
		StringBuilder url = new StringBuilder(SERVER).append('/').append(service);
		url.append("?q=").append(encode(query.getTerm()));
		url.append("&format=json&start=").append(query.getStart()).append("&count=").append(query.getCount());
		if (query.sites() != null) {
			url.append("&sites=").append(encode(query.sites()));
		}
		if ("images".equals(service)) {
			url.append("&filter=").append(query.isFilter() ? "yes" : "no");
		} else if (query.isFilter()) {
			url.append("&filter=-porn");
		}
		return url.toString();
	}

	private SearchResponse execute(Query query, String service) throws IOException {
		String signedURL;
		try {
			signedURL = consumer.sign(build(query, service));
		} catch (OAuthException e) {
			throw new IOException(e);
		}
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse response = httpclient.execute(new HttpGet(signedURL));
			int status = response.getStatusLine().getStatusCode();
			if (status != 200) {
				response.getEntity().consumeContent();
				throw new IOException("BOSS " + status + " " + response.getStatusLine().getReasonPhrase());
			}
			SearchResponse result = mapper.readValue(response.getEntity().getContent(), SearchResponse.class);
			result.setQuery(query);
			return result;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/** Percent-encoding: a space becomes "%20", as OAuth signing expects. */
	private static String encode(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}
}
