/*
 * Mirrors the bookmark setup for history records, giving DataClass the history labels and DAO,
 * with debug disabled and noDupes enabled.
 */
package com.galreza.stumblr.mobile.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.galreza.stumblr.mobile.db.HistoryRecord;

public class HistoryDataClass extends DataClass<HistoryRecord> {

	public HistoryDataClass(Context context, SharedPreferences settings) {
		super("History", "history", context, HistoryRecord.getDao(context), settings);
		debug = false;
		noDupes = true;
	}
	
	@Override
	public HistoryRecord newRecord() {
		return new HistoryRecord();
	}

}
