/*
 * Shows the wallpaper's preference screen from R.xml.wallpapersettings, bound to the preferences
 * file that Wallpaper reads. After creation it posts itself to a handler, and run fills the
 * "source" list with display labels and the stored values that Wallpaper compares against. The
 * change listener is registered in onCreate, does nothing, and is unregistered in onDestroy.
 */
package com.galreza.stumblr.mobile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class WallpaperSettings extends PreferenceActivity implements Runnable, SharedPreferences.OnSharedPreferenceChangeListener {

	private Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before the preferences are loaded so they bind to the wallpaper's file.
		this.getPreferenceManager().setSharedPreferencesName(Wallpaper.SHARED_PREFS_NAME);
		this.addPreferencesFromResource(R.xml.wallpapersettings);
		this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		this.handler.post(this);
	}
	
	@Override
	public void run() {
		try{
	        ListPreference listPref = (ListPreference) findPreference("source");
	        String[] entries = new String[] {"My Blog", "Bookmarks", "Following", "Dashboard", "Likes"};
	        // Paired with the labels by index; "bookmarks" has no branch of its own in Wallpaper
	        // and uses its bookmark fallback.
	        String[] values = new String[] {"myblog", "bookmarks", "following", "dashboard", "likes"};
	        listPref.setEntryValues(values);
	        listPref.setEntries(entries); 
		} catch (Exception e){
			Log.e("Prefs","load",e);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {}
}
