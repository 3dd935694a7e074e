package com.galreza.stumblr.mobile.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.galreza.stumblr.mobile.db.FavoriteRecord;

/**
 * Syncs favourites. noDupes makes incoming records match local ones through getDupe (type and
 * url) instead of by guid.
 */
public class FavoritesDataClass extends DataClass<FavoriteRecord> {

	public FavoritesDataClass(Context context, SharedPreferences settings)
	{
		super("Favorites", "favorites", context, FavoriteRecord.getDao(context), settings);
		debug = false;
		noDupes = true;
	}

	@Override
	public FavoriteRecord newRecord() {
		return new FavoriteRecord();
	}

}
