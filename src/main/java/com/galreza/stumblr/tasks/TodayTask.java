/*
 * Builds the list of blogs for the main screen from up to three sources: saved bookmarks, blogs
 * the user follows, and a seed list. Followed blogs come from following.json while that file is
 * under three days old. Seeds come from seeds.json or, failing that, a built-in list. The combined
 * list is optionally shuffled and stripped of repeated names, and up to 100 entries are passed to
 * MainActivity.addResult from the background thread. onPreExecute marks the screen busy and clears
 * it; onPostExecute clears the flag and then shows the user's name or an error message. Each
 * source's own failure is logged and skipped; only exceptions outside those blocks fail the task.
 */
package com.galreza.stumblr.tasks;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class TodayTask extends AsyncTask<Void, Void, Exception>
{
	/**
	 * Receives the results and serves as the Context for preferences, database and files.
	 */
	protected MainActivity main;
	/**
	 * Set at the end of doInBackground and read in onPostExecute to update the title bar.
	 */
	User user;

	public TodayTask(MainActivity main)
	{
		super();
		this.main = main;
	}

	protected Exception doInBackground(Void... arg0)
    {    
    	try
    	{
    		SharedPreferences prefs = Session.getSettings(main); 
			// Default 12, raised on tablets to at least 24: a setting of 12 becomes 24, and a
			// setting of 30 stays 30.
			int limit = prefs.getInt("today.maxblogs", 12);
			if(Session.isTablet)
			{
				limit = Math.max(24, limit);
			}
			// Bookmarks are off unless enabled.
			boolean bookmarks = prefs.getBoolean("today.listbookmarks", false);
			List<Blog> available = new ArrayList<Blog>();
			
			if(bookmarks)
			{
				SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(main);
	    		Cursor cursor = null;
	    		try
	    		{
	    			// Most recently modified bookmarks come first; that order survives only when
	    			// today.shuffle is off.
	    			cursor = dao.find("modified desc");
	    			if(cursor != null && cursor.getCount() > 0)
	    			{
	    				int namePos = cursor.getColumnIndex("name");
	    				int titlePos = cursor.getColumnIndex("title");
	
	    				cursor.moveToFirst();
	    				while(!cursor.isAfterLast())
	    				{
	    					Blog blog = new Blog(cursor.getString(namePos), cursor.getString(titlePos));
	    					available.add(blog);
	    					cursor.moveToNext();
	    				}
	    			}
	    		}
	    		catch(Exception ex)
	    		{
	    			Log.e(getClass().getName(), ex.getMessage());
	    		}
	    		finally
	    		{
	    			if(cursor != null)
	    				cursor.close();
	    		}
			}

			// Followed blogs are on by default but also require a logged-in session.
			boolean following = prefs.getBoolean("today.listfollowing", true);
			if(following && Session.loggedIn(main))
			{
		    	try
		    	{
		    		
		    		User user = Session.getUser(main);
		    		File followingCache = new File(main.getFilesDir(), "following.json");
		    		Blog[] blogs = null;
		            // The cache is fresh while modified within 86400 * 3 * 1000 = 259,200,000 ms.
		            // A file written two days ago is used; one written four days ago is fetched
		            // again.
		            if(followingCache.exists() && System.currentTimeMillis() - (86400 * 3 * 1000) < followingCache.lastModified())
		            {
		            	try
		            	{
		            		// A parse failure leaves blogs null, which falls through to the
		            		// network fetch below.
		            		blogs = JTumblr.instance.parseFile(followingCache, Blog[].class);
		            	}
		            	catch(Exception ex)
		            	{
	            			Log.e(getClass().getName(), ex.getMessage());
		            	}
		            }
		            // A missing, stale, unreadable or empty cache all lead to a fetch. Only a
		            // non-empty result is written back, which also renews the file's modification
		            // time for the three-day check.
		            if(blogs == null || blogs.length == 0)
		            {
			            blogs = JTumblr.instance.getFollowing(user, 0, 20);
			            if(blogs.length > 0)
			            {
			            	JTumblr.instance.toFile(followingCache, blogs);
			            }
		            }
		            for(Blog b : blogs)
		            {
		            	available.add(b);
		            }
		    	}
		    	catch(Exception ex)
		    	{
	    			Log.e(getClass().getName(), ex.getMessage());
		    	}
			}
			// Seed blogs are on by default.
			boolean default_ = prefs.getBoolean("today.showdefault", true);
			
			if(default_)
			{
				// Stays true, selecting the built-in list, unless seeds.json is parsed into a
				// non-empty list.
				boolean migrate = true;
	        	try
	        	{
		        	File filesDir = main.getFilesDir();
		        	File objectsFile = new File(filesDir, "seeds.json");
		        	// A missing or zero-length file is turned into an exception so that control
		        	// reaches the catch and falls back to the built-in list.
		        	if(!objectsFile.exists() || objectsFile.length() == 0)
		        	{
		        		throw new FileNotFoundException(objectsFile.getPath());
		        	}
		        	ObjectMapper mapper = Session.getObjectMapper();
		        	TypeFactory typeFactory = mapper.getTypeFactory();
		            ArrayList<Blog> fromFile;
					fromFile = (ArrayList<Blog>)mapper.readValue(objectsFile, 
					        	typeFactory.constructCollectionType(ArrayList.class, Blog.class));
		        	// A file that parses to an empty list is deleted before the fallback.
		        	if(fromFile.isEmpty())
		        	{
		        		objectsFile.delete();
		        		throw new FileNotFoundException(objectsFile.getPath() + " " + objectsFile.length());
		        	}
					// Seeds are shuffled among themselves before being appended after the
					// bookmarks and followed blogs.
					Collections.shuffle(fromFile);
		        	available.addAll(fromFile);
		        	migrate = false;
	        	}
	        	catch(Exception ex)
	        	{
	        		Log.e("migrate", ex.getMessage());
	        	}
	        	// built-in seed list when seeds.json is missing or unreadable
	        	if(migrate)
	        	{
		        	List<Blog> fromFile = new ArrayList<Blog>();
		        	fromFile.add(new Blog("allthingseurope.tumblr.com", "All Things Europe"));
		        	fromFile.add(new Blog("automotivated.tumblr.com", "Automotivated"));
		        	fromFile.add(new Blog("prettyfoods.tumblr.com", "Pretty Foods and Pretty Drinks"));
		        	fromFile.add(new Blog("scanwiches.tumblr.com", "Scanwiches"));
		        	fromFile.add(new Blog("couturesweets.tumblr.com", "Couture Sweets"));
		        	fromFile.add(new Blog("ryochin.tumblr.com", "water::days memo"));
		        	fromFile.add(new Blog("ilovedessert.tumblr.com", "Delicious Desserts"));
		
		        	fromFile.add(new Blog("modelsofcolor.tumblr.com", "Models of Color"));
		        	fromFile.add(new Blog("fordmodels.tumblr.com", "Ford Models"));
		        	fromFile.add(new Blog("altamiranyc.tumblr.com", "ALTAMIRA"));
		        	fromFile.add(new Blog("lovingmalemodels.tumblr.com", "LMM - Loving Male Models"));
		        	fromFile.add(new Blog("sample-studio.example", "Sam Example Photography"));
		        	fromFile.add(new Blog("bakanphotography.tumblr.com", "BAKAN Photography"));
		        	fromFile.add(new Blog("jdoe-photo.example", "Jordan Doe"));
		        	fromFile.add(new Blog("wedding-sample.example", "Wedding Photography by A.Sample"));
	        		fromFile.add(new Blog("iqfashion.tumblr.com", "Menswear"));
		        	fromFile.add(new Blog("besttravelphotos.tumblr.com", "The Best Travel Photos"));		        	
		        	fromFile.add(new Blog("theblackwoman.tumblr.com", "The Black Woman"));
		        	fromFile.add(new Blog("materialkillers.tumblr.com", "MaterialKillers"));
		        	fromFile.add(new Blog("womenandsports.tumblr.com", "We Love Womens Sports"));
	        		fromFile.add(new Blog("totalfilm.tumblr.com", "Total Film"));
		        	fromFile.add(new Blog("pixarmovies.tumblr.com", "Pixar Films"));
		        	fromFile.add(new Blog("animegifs.tumblr.com", "Anime Gifs"));
		        	fromFile.add(new Blog("cutfromadiffcloth.tumblr.com", "Cut From a Different Cloth"));
	        		fromFile.add(new Blog("awesomepeoplehangingouttogether.tumblr.com", "Awesome People Hanging Out Together"));
	        		fromFile.add(new Blog("imickeyd.tumblr.com", "History Receipts Itself"));
	        		fromFile.add(new Blog("thebeautifulgameblog.tumblr.com", "The Beautiful Game"));
		        	fromFile.add(new Blog("nfloffseason.tumblr.com", "NFL-Offseason"));
		        	fromFile.add(new Blog("ohyeahadorablepuppies.tumblr.com", "Oh Yeah Adorable Puppies"));	        		
		        	fromFile.add(new Blog("rroe-photo.example", "Riley Roe Photography"));
		        	fromFile.add(new Blog("modernlifestyle.tumblr.com", "Obsessions & Architectural Designs"));
		        	fromFile.add(new Blog("glamour.tumblr.com", "Glamour"));
		        	fromFile.add(new Blog("musesofdesign.tumblr.com", "Muses of Design"));
	        		fromFile.add(new Blog("montereybayaquarium.tumblr.com", "Monterey Bay Aquarium"));
		        	fromFile.add(new Blog("homeandinteriors.tumblr.com", "Home & Interiors"));
		        	fromFile.add(new Blog("vogue.tumblr.com", "Vogue"));
		        	fromFile.add(new Blog("terre-a-terre.tumblr.com", "Terre à Terre"));
		        	fromFile.add(new Blog("cityscapes.tumblr.com", "Cityscapes and Skylines "));
		        	fromFile.add(new Blog("urbanehood.tumblr.com", "URBANEHOOD"));
		        	fromFile.add(new Blog("ummhello.tumblr.com", "Umm Hello?"));
		        	fromFile.add(new Blog("thislittlerock.tumblr.com", "Future Travels."));
		        	fromFile.add(new Blog("medformat.tumblr.com", "Medium Format"));
		        	fromFile.add(new Blog("aegiyongioppa.tumblr.com", "NaiMii Land"));		        	
		        	fromFile.add(new Blog("misternonki.tumblr.com", "misternonki"));
		        	fromFile.add(new Blog("hyperform.tumblr.com", "hyperform"));
		        	fromFile.add(new Blog("cjwho.tumblr.com", "CJWHO"));
		        	fromFile.add(new Blog("pat-q.example", "Pat-Q."));
		        	fromFile.add(new Blog("handa.tumblr.com", ":: H & A :: tumblr"));
		        	fromFile.add(new Blog("black-and-white.tumblr.com", "BLACK AND WHITE"));
		        	fromFile.add(new Blog("shuttersandlenses.tumblr.com", "Shutters & Lenses"));
		        	fromFile.add(new Blog("tomatopotato-taeil.tumblr.com", "☆彡"));
		        	fromFile.add(new Blog("southebutterfly.tumblr.com", "Pieces of Butterfly"));
		        	fromFile.add(new Blog("maisem.tumblr.com", "ヽ(*´∀`)ﾉ ~ ♥"));
		        	fromFile.add(new Blog("thefashionparoxysm.tumblr.com", "Fashion Paroxysm"));
		        	fromFile.add(new Blog("justxpeachyx.tumblr.com", "A peek into my life... (;"));
		        	fromFile.add(new Blog("k-drama.tumblr.com", "KOREAN DRAMA"));
		        	Collections.shuffle(fromFile);
		        	available.addAll(fromFile);
	        	}
			}
			// On by default; when off, the order stays bookmarks, then followed blogs, then seeds.
			boolean shuffle = prefs.getBoolean("today.shuffle", true);
			if(shuffle)
			{
				Collections.shuffle(available);
			}
			Iterator<Blog> blogs = available.iterator();
			int index = 0;
			// Holds names already passed on, so the first occurrence wins. If a bookmark and a
			// followed blog share a name, only the one earlier in the list is shown.
			Set<String> check = new HashSet<String>();
			while(blogs.hasNext())
			{
				Blog blog = blogs.next();
				if(!check.contains(blog.getName()))
				{
					check.add(blog.getName());
					MobileBlog f = new MobileBlog(blog);
					// Called from the background thread once per unique name. Duplicates do not
					// advance index, so the cap counts only distinct blogs.
					main.addResult(this, f);
					index++;
					// Stops after 100 distinct blogs, whatever the configured limit.
					if(index >= 100)
					{
						break;
					}
				}
			}
			// Fetched again into the field so onPostExecute can show the name.
			user = Session.getUser(main);
		}
		catch(Exception ex)
		{
			// Reached only by exceptions outside the per-source catch blocks, for example from
			// reading preferences or from addResult.
			return ex;
		}	
		
    	return null;    
    }

	protected void onPreExecute()
	{
		// Marks the screen busy and empties it before any results are added.
		main.setBackgroundActivity(true);
		main.clear();
	}

	protected void onPostExecute(Exception ex)
	{
		// The busy flag is cleared on both success and failure.
		main.setBackgroundActivity(false);
    	if(ex == null)
    	{
    		try
    		{
	    		if(user != null)
	    		{
		    		TextView title = (TextView) main.findViewById(R.id.apptitle);
		    		// The title, click listener and icon tag change only when the displayed text
		    		// differs from the user's name.
		    		if(!user.getName().equals(title.getText()))
		    		{
			    		title.setText(user.getName());
						title.setOnClickListener(main);
			    		ImageView mainicon = (ImageView) main.findViewById(R.id.mainicon);
			    		mainicon.setTag(user.getSmallAvatarUrl());
		    		}
	    		}
    		}
        	catch(Exception ex2)
        	{
        		Log.e(getClass().getSimpleName(), "setuser", ex2);
        	}

        }
    	else
    	{
    		Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
    		// IOExceptions get the network error message; any other exception gets the generic
    		// one.
    		if(ex instanceof IOException)
    		{
    			main.showMessage(R.string.error_network);
    		}
    		else
    		{
    	    		main.showMessage(R.string.error_unknown);
    		}
    	}
    
	}
}
