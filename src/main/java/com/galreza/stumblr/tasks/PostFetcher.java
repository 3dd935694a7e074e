/*
 * Fetches one page of a blog's posts of a given type through JTumblr, starting at offset
 * pageNumber * pageSize. Each text or photo post gets a Valuelet of display values: a title, a
 * subtitle, an image URL and an extra image URL, taken from the post and from meta tags in its
 * HTML. Text posts with an inline image also get a single synthetic Photo. The page is cached
 * under "posts.<blog>.<page>", and moreData reports whether the page had any posts. The callback
 * gets started before the work and then finished or failed afterwards; doInForeground runs the
 * same fetch on the calling thread without either of these.
 */
package com.galreza.stumblr.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.PostsResponse;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Stats;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.util.Valuelet;
import com.galreza.stumblr.view.util.Days;

import java.io.IOException;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PostFetcher extends AsyncTask<Void, Void, Exception>
{
    private Callback<PostFetcher> callback;
    private Context context;
    private int pageNumber, pageSize;
    private String blogName;
    private Post[] posts;
    private JTumblr.PostType type;
    private boolean moreData = false;

    public PostFetcher(Context context, Callback<PostFetcher> callback, String blogName, JTumblr.PostType type, int pageNumber, int pageSize)
    {
        this.context = context;
        this.callback = callback;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.blogName = blogName;
        this.type = type;
    }
    public boolean moreData()
    { return moreData; }
    public Post[] getPosts()
    { return posts; }
    /**
     * Calls doInBackground directly, so onPreExecute and onPostExecute are not run and the
     * callback is not notified; the caller must check the returned exception itself.
     */
    public Exception doInForeground()
    {
        return doInBackground();
    }
    @Override
    protected Exception doInBackground(Void... arg0)
    {
        Exception result = null;
        try
        {
            JTumblr jt = JTumblr.instance;
            String key = "posts." + blogName + "." + pageNumber;
            posts = (Post[]) CacheHelper.NETWORK.get(key);
            // On a cache hit, moreData comes from the cached array and no network call or Stats
            // update follows.
            moreData = posts != null && posts.length > 0;
            if (posts == null)
            {
                // For page 3 with size 20 the offset is 60; 6 * 60 * 60 * 1000L is six hours in
                // milliseconds and is passed to getPosts unchanged.
                PostsResponse response = jt.getPosts(context, blogName, type, pageNumber * pageSize, pageSize, 6 * 60 * 60 * 1000L, true);
                posts = response.getPosts();
                if(posts!=null)
                {
                    Photo photo;
                    Resources res = context.getResources();
                    Valuelet valuelet;
                    Document doc;
                    // Pixel sizes of the large avatar thumbnail, used below to pick a photo URL of
                    // fitting size.
                    int w = (int) res.getDimension(R.dimen.avatar_thumbnail_large_width);
                    int h = (int) res.getDimension(R.dimen.avatar_thumbnail_large_height);
                    Elements elements;
                    Locale locale = Locale.getDefault();
                    for(Post p:posts)
                    {
                        // Every post in the page gets the blog-wide total from the response.
                        p.setTotal_posts(response.getResponse().getTotal_posts());
                        valuelet = new Valuelet();
                        // For a text post, the first img in its body becomes the image URL and is
                        // wrapped in a Photo whose only size, 1000x1000, serves as both alt and
                        // original size.
                        if (Post.POST_TYPES.text.toString().equals(p.getType()))
                        {
                            doc = Jsoup.parse(p.getBody());
                            elements = doc.getElementsByTag("img");
                            if (elements != null && elements.size() > 0)
                            {
                                Element element = elements.first();
                                valuelet.imageUrl = element.attr("src");
                                photo = new Photo();
                                photo.setCaption(p.getBody());
                                photo.setPostUrl(p.getPost_url());
                                Photo.AltSize altSize = new Photo.AltSize();
                                altSize.setHeight(1000);
                                altSize.setWidth(1000);
                                altSize.setUrl(valuelet.imageUrl);
                                photo.setAlt_sizes(new Photo.AltSize[]{altSize});
                                photo.setOriginal_size(altSize);
                                p.setPhotos(new Photo[]{photo});
                            }
                            // Title falls back from the post title, to the source title, to the
                            // untitled-text string.
                            valuelet.first = Strings.ifNull(Strings.ifNull(p.getTitle(),
                                    p.getSource_title()), res.getString(R.string.untitledtext));
                            // Post timestamps are in seconds and are multiplied by 1000 to get the
                            // milliseconds Days expects.
                            valuelet.third = Days.getDaysString(res, p.getTimestamp() * 1000L,
                                    locale);
                            p.valuelet = valuelet;
                        }
                        else if (Post.POST_TYPES.photo.toString().equals(p.getType()))
                        {
                            doc = Jsoup.parse(p.getCaption());
                            valuelet.first = Strings.ifNull(p.getSource_title(), res.getString(R.string.untitledphoto));
                            Photo[] photos = p.getPhotos();
                            if (photos != null)
                            {
                                // For photo posts, the subtitle is a formatted string holding the
                                // photo count, and the image URL is derived from the first photo
                                // at the thumbnail size.
                                valuelet.third = res.getString(R.string.untitledphoto_desc, photos.length);
                                valuelet.imageUrl = new MobilePhoto(photos[0]).getURL(w, h);
                            }
                            p.valuelet = valuelet;
                        }
                        else
                        {
                            // Posts of any other type get no Valuelet and skip the meta-tag scan,
                            // so their valuelet stays unset here.
                            continue;
                        }
                        if (doc != null)
                        {
                            // Meta tags override the values set above, and when a name repeats the
                            // later tag wins: iconurl replaces imageUrl, imageurl fills fourth,
                            // subtitle replaces third, and title replaces first and also becomes
                            // the post title if it had none.
                            elements = doc.getElementsByTag("meta");
                            if (elements != null)
                            {
                                for (Element element : elements)
                                {
                                    if (Post.META_TAGS.iconurl.toString().equals(element.attr("name")))
                                    {
                                        valuelet.imageUrl = element.attr("content");
                                    }
                                    else if (Post.META_TAGS.imageurl.toString().equals(element.attr("name")))
                                    {
                                        valuelet.fourth = element.attr("content");
                                    }
                                    else if (Post.META_TAGS.subtitle.toString().equals(element.attr("name")))
                                    {
                                        valuelet.third = element.attr("content");
                                    }
                                    else if (Post.META_TAGS.title.toString().equals(element.attr("name")))
                                    {
                                        valuelet.first = element.attr("content");
                                        if (p.getTitle() == null) p.setTitle(valuelet.first);
                                    }
                                }
                            }
                        }
                    }
                    // Counting views and caching happen only on a fresh fetch; an empty array is
                    // cached too and then gives moreData false on later hits.
                    Stats.views += posts.length;
                    CacheHelper.NETWORK.put(key, posts);
                    moreData = posts.length>0;
                }
                else
                {
                    moreData = false;
                }
            }
        }
        catch (Exception e)
        {
            result = e;
        }
        return result;
    }

    public int getPageNumber()
    {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber)
    {
        this.pageNumber = pageNumber;
    }

    @Override
    protected void onPreExecute()
    {
        callback.started(this);
    }

    @Override
    protected void onPostExecute(Exception result)
    {
        if (result == null)
        {
            callback.finished(this);
        }
        else
        {
            // The callback is told of the failure before the error message is shown.
            callback.failed(this);
            Log.e(getClass().getName(), result.getMessage(), result);
            if (result instanceof IOException) BasicActivity.showMessage(context,
                    R.string.error_network, new Object[0]);
            else BasicActivity.showMessage(context, R.string.error_unknown, new Object[0]);
        }
    }

}
