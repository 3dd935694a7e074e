package com.galreza.stumblr.prime;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list whose value is stored as an int, for the keys the app reads with getInt.
 */
public class IntListPreference extends ListPreference {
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
