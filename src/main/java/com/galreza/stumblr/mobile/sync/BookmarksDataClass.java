/*
 * Specializes DataClass for bookmark records by passing two labels, the bookmark DAO and the
 * settings to it, then turning the inherited debug flag off and noDupes on.
 */
package com.galreza.stumblr.mobile.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.galreza.stumblr.mobile.db.BookmarkRecord;

public class BookmarksDataClass extends DataClass<BookmarkRecord> {

	public BookmarksDataClass(Context context, SharedPreferences settings)
	{
		super("Bookmarks", "bookmarks", context, BookmarkRecord.getDao(context), settings);
		debug = false;
		noDupes = true;
	}
	
	@Override
	public BookmarkRecord newRecord() {
		return new BookmarkRecord();
	}

}
