/*
 * Runs a search for a term on a background thread and feeds blogs to the main activity one at a
 * time as they are found. A web query restricted to Tumblr pages collects distinct blog host names
 * as seeds, which are then shuffled. An optional cloud file search is wrapped into a synthetic
 * search response and delivered as a single result. When the term is one word, it becomes a host
 * name placed at the head of the seeds. Each seed is then fetched through a one-day file cache,
 * optionally screened by word counters, and passed on until the configured limit; outer failures
 * are returned and reported once the task completes.
 */
package com.galreza.stumblr.tasks;

import android.util.Log;

import com.lorverio.android.util.StringCounter;
import com.lorverio.android.util.Strings;
import com.lorverio.cloudsearch.net.MSNCommand;
import com.lorverio.cloudsearch.net.MobileFile;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.galroto.search.BOSSResponse;
import com.galroto.search.Query;
import com.galroto.search.SearchResponse;
import com.galroto.search.SearchResult;
import com.galroto.search.SearchResults;
import com.galroto.search.TumblrWebQuery;
import com.galroto.search.YahooSearch;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.CloudMobileBlog;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.MainActivity;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SearchTask extends TodayTask {

	/**
	 * Search term as given; a one-word term is rewritten into a host name further down, so the
	 * analytics event then records the rewritten form.
	 */
	private String term;

	public SearchTask(MainActivity main, String term) {
		super(main);
		this.term = term;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		try {
			// Both cloud search and filtering are on unless the user turned them off.
			boolean cloudSearch = Session.getSettings(main).getBoolean(
					"search.cloudsearch", true);
			boolean filter = Session.getSettings(main).getBoolean(
					"search.cloudfilter", true);
			// Stored as a string preference; a non-numeric value throws here and ends the task
			// through the outer catch as a generic error.
			int maxresults = Integer.parseInt(Session.getSettings(main)
					.getString("search.maxresults", "100"));
			YahooSearch search = new YahooSearch();
			List<String> seedBlogs = new ArrayList<String>();
			SearchResults searchResults;
			Query query = new TumblrWebQuery(term);
			query.setFilter(filter);
			// Asks for at most 50 web results in one query.
			query.setCount(50);
			BOSSResponse bossResponse = search.execute(query).getBossresponse();
			// Only a 200 response contributes seeds; otherwise the list starts empty and only a
			// one-word term can add a seed.
			if (bossResponse.getResponsecode() == 200) {
				searchResults = bossResponse.getSearchResults();
				if (searchResults != null) {
					SearchResult[] results = searchResults.getResults();
					if (results != null) {
						for (SearchResult result : results) {
							// Cheap substring test before parsing; a malformed URL throws
							// MalformedURLException, an IOException, which ends the whole task and
							// is reported as a network error.
							if (result.getUrl().indexOf(".tumblr.com") > -1) {
								URL url = new URL(result.getUrl());
								if (url.getHost().endsWith(".tumblr.com")
										&& !url.getHost().equalsIgnoreCase(
												"www.tumblr.com")
										&& !seedBlogs.contains(url.getHost())) {
									seedBlogs.add(url.getHost());
								}
							}
						}
					}
				}
			}
			// Shuffling makes the seed order, and so which blogs fill the result limit, vary
			// between runs.
			Collections.shuffle(seedBlogs);
			// Counts only blogs delivered from the seed loop; the cloud result below is not
			// counted against maxresults.
			int count = 0;
			if (cloudSearch) {
				try {
					MSNCommand command = new MSNCommand();
					command.setPageNumber(0);
					// Adult files are requested only when filtering is off.
					command.setAllowAdult(!filter);
					command.setPageSize(100);
					command.setKeyword(term);
					command.execute();
					List<MobileFile> files = command.getResponse().getModel();
					if (files != null) {
						ArrayList<SearchResult> searchResults2 = new ArrayList<SearchResult>();
						// Each cloud file becomes a result with fixed 800x800 size, 200x200
						// thumbnail, JPEG format and the current time as date; the download URL
						// fills every URL field.
						for (MobileFile file : files) {
							SearchResult searchResult = new SearchResult();
							searchResult.setAbstract(null);
							searchResult.setClickurl(file.getDownloadURL());
							searchResult.setDate(new Date().toString());
							searchResult.setDispurl(file.getDownloadURL());
							searchResult.setFormat("image/jpeg");
							searchResult.setHeight(800);
							searchResult.setRefererclickurl(file
									.getDownloadURL());
							searchResult.setRefererurl(file.getDownloadURL());
							searchResult.setSize(Strings.getSizeString(file
									.getSize()));
							searchResult.setThumbnailheight(200);
							searchResult.setThumbnailurl(file.getThumbnailURL());
							searchResult.setThumbnailwidth(200);
							searchResult.setTitle(file.getName());
							searchResult.setUrl(file.getDownloadURL());
							searchResult.setWidth(800);
							searchResults2.add(searchResult);
						}
						// Packs the list as one page starting at 0, with count and total both
						// equal to the list size.
						SearchResults results = new SearchResults();
						results.setCount(searchResults2.size());
						results.setStart(0);
						results.setTotalresults(searchResults2.size());
						results.setResults(searchResults2
								.toArray(new SearchResult[0]));
						
						// A synthetic 200 response carrying the original web query, so the cloud
						// result has the same shape as a web search response.
						BOSSResponse bossResponse2 = new BOSSResponse();
						bossResponse2.setResponsecode(200);
						bossResponse2.setSearchResults(results);
						SearchResponse response = new SearchResponse();
						response.setQuery(query);
						response.setBossresponse(bossResponse2);
						
						CloudMobileBlog cloudMobileBlog = new CloudMobileBlog();
						cloudMobileBlog.setSearchResponse(response);
						
						// Delivered as one combined result, ahead of any blog from the seed loop.
						main.addResult(this, cloudMobileBlog);
					}
				} catch (Throwable e) {
					Log.e(getClass().getName(), "cloudsearch", e);
				}
			}
			// A term with no space after trimming is taken as a blog name; e.g. " cats " becomes
			// "cats.tumblr.com", while "cats.tumblr.com" is kept as is.
			if (term.trim().indexOf(' ') == -1) {
				try {
					term = term.trim();
					if (!term.endsWith(".tumblr.com")) {
						term += ".tumblr.com";
					}
					// Removing before inserting at index 0 leaves the term exactly once, at the
					// head of the list.
					if (seedBlogs.contains(term)) {
						seedBlogs.remove(term);
					}
					seedBlogs.add(0, term);
				} catch (Exception ex) {
					// ignore
				}
			}
			// Fresh counters are built on each run and reused across every seed; when filtering is
			// on, a nonzero overage from any of them makes the seed be skipped.
			StringCounter domainCounter = new StringCounter();
			domainCounter.add("naked", 0, false);
			domainCounter.add("sexy", 0, false);
			domainCounter.add("boobs", 0, false);
			domainCounter.add("fuck", 0, false);
			domainCounter.add("shit", 0, false);
			domainCounter.add("tits", 0, false);
			domainCounter.add("pussy", 0, true);
			domainCounter.add("gay", 0, true);
			domainCounter.add("cum", 0, false);
			domainCounter.add("anus", 0, false);
			domainCounter.add("dick", 0, false);
			domainCounter.add("hotwives", 0, false);
			domainCounter.add("penis", 0, false);
			domainCounter.add("breasts", 0, false);
			domainCounter.add("in-car", 0, false);
			domainCounter.add("women.tumblr.com", 0, false);
			domainCounter.add("girls.tumblr.com", 0, false);
			domainCounter.add("softgirls.tumblr.com", 0, false);
			domainCounter.add("girlsongirls.tumblr.com", 0, false);
			domainCounter.add("women.tumblr.com", 0, false);
			domainCounter.add("nsfw", 0, false);
			domainCounter.add("milf", 0, false);
			domainCounter.add("strapon", 0, false);
			domainCounter.add("shemale", 0, false);
			domainCounter.add("tranny", 0, false);
			domainCounter.add("mature", 0, false);
			domainCounter.add("adult", 0, false);
			domainCounter.add("bdsm", 0, false);
			domainCounter.add("femdom", 0, false);

			StringCounter titleCounter = new StringCounter();
			titleCounter.add("naked", 0, false);
			titleCounter.add("sexy", 0, false);
			titleCounter.add("boobs", 0, false);
			titleCounter.add("fuck", 0, false);
			titleCounter.add("shit", 0, false);
			titleCounter.add("ass", 0, false);
			titleCounter.add("tits", 0, false);
			titleCounter.add("pussy", 0, true);
			titleCounter.add("gay", 0, true);
			titleCounter.add("naked", 0, true);
			titleCounter.add("cum", 0, false);
			titleCounter.add("semen", 0, false);
			titleCounter.add("anus", 0, false);
			titleCounter.add("dick", 0, false);
			titleCounter.add("weed", 0, true);
			titleCounter.add("drugs", 0, false);
			titleCounter.add("public", 0, false);
			titleCounter.add("breasts", 0, false);
			titleCounter.add("nsfw", 0, false);
			titleCounter.add("milf", 0, false);
			titleCounter.add("strapon", 0, false);
			titleCounter.add("shemale", 0, false);
			titleCounter.add("tranny", 0, false);
			titleCounter.add("mature", 0, false);
			titleCounter.add("adult", 0, false);
			titleCounter.add("bdsm", 0, false);
			titleCounter.add("femdom", 0, false);
			titleCounter.add("penis", 0, false);
			titleCounter.add("sex", 0, false);

			StringCounter descriptionCounter = new StringCounter();
			descriptionCounter.add("naked", 0, false);
			descriptionCounter.add("sexy", 0, false);
			descriptionCounter.add("boobs", 0, false);
			descriptionCounter.add("hotwives", 0, false);
			descriptionCounter.add("fuck", 0, false);
			descriptionCounter.add("shit", 0, false);
			descriptionCounter.add("tits", 0, false);
			descriptionCounter.add("pussy", 0, true);
			descriptionCounter.add("gay", 0, true);
			descriptionCounter.add("naked", 0, true);
			descriptionCounter.add("cum", 0, false);
			descriptionCounter.add("semen", 0, false);
			descriptionCounter.add("anus", 0, false);
			descriptionCounter.add("dick", 0, false);
			descriptionCounter.add("weed", 0, true);
			descriptionCounter.add("drugs", 0, false);
			descriptionCounter.add("breasts", 0, false);
			descriptionCounter.add("pubic", 0, false);
			descriptionCounter.add("nsfw", 0, false);
			descriptionCounter.add("milf", 0, false);
			descriptionCounter.add("strapon", 0, false);
			descriptionCounter.add("shemale", 0, false);
			descriptionCounter.add("tranny", 0, false);
			descriptionCounter.add("mature", 0, false);
			descriptionCounter.add("adult", 0, false);
			descriptionCounter.add("bdsm", 0, false);
			descriptionCounter.add("femdom", 0, false);
			descriptionCounter.add("penis", 0, false);
			descriptionCounter.add("penis", 0, false);
			File file;
			File cacheDir = main.getCacheDir();
			MobileBlog mobileBlog;
			// One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
			long maxAge = 24 * 60L * 60L * 1000L;
			for (String seed : seedBlogs) {
				// Blogs already bookmarked are skipped and do not count toward the limit.
				if (Session.getBookmarks(main).contains(seed)) {
					continue;
				}

				try {
					// Screens the host name before any fetch, so a rejected host costs no request.
					if (filter) {
						// Registers are reset before each inspect because the same counter is
						// reused for every seed.
						domainCounter.resetRegisters();
						if (domainCounter.inspect(seed.toLowerCase(), true)
								.getOverage() > 0.0) {
							continue;
						}
					}
					// Each seed gets its own cache file, named by the seed's hash code, in the app
					// cache directory.
					file = new File(cacheDir, seed.hashCode() + ".blog.json");
					Blog blog = JTumblr.instance.getBlog(seed, file, maxAge);
					// Only blogs with more than three posts are delivered.
					if (blog.getPosts() > 3) {
						if (filter) {
							domainCounter.resetRegisters();
							if (domainCounter.inspect(seed.toLowerCase(), true)
									.getOverage() != 0.0) {
								continue;
							}

							// The title is inspected with false as the second argument, unlike the
							// host and description checks.
							titleCounter.resetRegisters();
							if (titleCounter.inspect(
									blog.getTitle().toLowerCase(), false)
									.getOverage() != 0.0) {
								continue;
							}

							descriptionCounter.resetRegisters();
							if (descriptionCounter
									.inspect(blog.getDescription()
											.toLowerCase(), true).getOverage() != 0.0) {
								continue;
							}
						}
						mobileBlog = new MobileBlog(blog);
						main.addResult(this, mobileBlog);
						count++;
						// Stops once the configured number of blogs has been delivered, 100 by
						// default.
						if (count >= maxresults) {
							break;
						}
					}
				} catch (Exception e) {
					// A failure on one seed is logged and the loop moves on to the next.
					Log.e(getClass().getName(), "findblogs", e);
				}
			}
			// Recorded only when the outer flow finished without an exception.
			AnalyticsUtils.getInstance(main).trackEvent("Search", "Search",
					term, 1L);
		} catch (Exception e) {
			// Returned rather than thrown so onPostExecute can show a message on the UI thread.
			return e;
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before the background work starts, marking the activity busy.
		main.setBackgroundActivity(true);
	}

	@Override
	protected void onPostExecute(Exception result) {
		main.setBackgroundActivity(false);
		if (result != null) {
			Log.e(getClass().getName(), result.getMessage(), result);
			// IOException subclasses, including malformed URLs, get the network message;
			// everything else gets the generic one.
			if (result instanceof IOException) {
				main.showMessage(R.string.error_network);
			} else {
				main.showMessage(R.string.error_unknown);
			}
		}
	}
}
