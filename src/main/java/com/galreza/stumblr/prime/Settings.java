/*
 * Shows the app's settings screen and an About menu item. onCreate names the shared preferences
 * file before it loads the preference XML, so every preference reads and writes the file that
 * Session.SETTINGS_NAME names.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;

/**
 * The settings screen over the "settings" preferences that the app reads.
 */
public class Settings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to come before addPreferencesFromResource. Otherwise the preferences would be
        // bound to the default shared preferences file instead.
        getPreferenceManager().setSharedPreferencesName(Session.SETTINGS_NAME);
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, About.class));
            return true;
        }
        // Any item other than About goes to PreferenceActivity's own handling.
        return super.onOptionsItemSelected(item);
    }
}
