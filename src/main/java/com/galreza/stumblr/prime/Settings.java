package com.galreza.stumblr.prime;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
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
        // Must be set before the XML is loaded, or the preferences bind to the default file.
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
        return super.onOptionsItemSelected(item);
    }

    /**
     * A list whose value is stored as an int, for the keys the app reads with getInt.
     */
    public static class IntListPreference extends ListPreference {
        public IntListPreference(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected boolean persistString(String value) {
            return persistInt(Integer.parseInt(value));
        }

        @Override
        protected String getPersistedString(String defaultReturnValue) {
            if (!getSharedPreferences().contains(getKey())) {
                return defaultReturnValue;
            }
            return String.valueOf(getPersistedInt(0));
        }
    }

    /**
     * A list whose value is stored as a long, for the keys the app reads with getLong.
     */
    public static class LongListPreference extends ListPreference {
        public LongListPreference(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected boolean persistString(String value) {
            return persistLong(Long.parseLong(value));
        }

        @Override
        protected String getPersistedString(String defaultReturnValue) {
            if (!getSharedPreferences().contains(getKey())) {
                return defaultReturnValue;
            }
            return String.valueOf(getPersistedLong(0L));
        }
    }
}
